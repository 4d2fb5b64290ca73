/*
 * Exports XBRL formula value assertions as readable rule sheets. It walks a folder tree and loads
 * each .xsd file with XbrlLoader, then writes one .xlsx workbook per schema. For each generic
 * relationship set, it collects the value assertions that have children, sorts them by id, and
 * writes one row per assertion whose id starts with "GLOBAL_". Each row holds the number, name and
 * severity taken from the id, plus the test, precondition and message texts with $variables
 * replaced by concept labels. The instance fields are shared across calls: rootPath must be set
 * before scanning, and exportFile resets sheet and rowIndex for each schema.
 */
package org.dalvibex.meta.formula;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.LabelView;
import net.gbicc.xbrl.core.Relationship;
import net.gbicc.xbrl.core.RelationshipSet;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.formula.ConceptName;
import net.gbicc.xbrl.core.formula.FactVariable;
import net.gbicc.xbrl.core.formula.GeneralVariable;
import net.gbicc.xbrl.core.formula.GenericMessage;
import net.gbicc.xbrl.core.formula.Precondition;
import net.gbicc.xbrl.core.formula.ValueAssertion;
import net.gbicc.xbrl.core.formula.Variable;
import net.gbicc.xbrl.core.formula.VariableArc;
import net.gbicc.xbrl.core.formula.VariableSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dalvibex.word.common.exception.ValidateException;

import system.io.IOHelper;
import system.io.Path;
import system.qizx.api.QName;

/**
 * 导出 XBRL Formula 业务校验规则到规则解释表 (直接基于 XbrlLoader API)
 */
public class ExportFormulaRules {

    /**
     * The folder is canonicalized and a separator appended. This makes rootPath an exact prefix of
     * the canonical file paths that scanDirectory passes to exportFile, where the prefix is cut
     * off to build the output path.
     */
    public static void main(String[] args) throws ValidateException, IOException {
        String path = "D:\\Exchange\\report\\WordReport\\模板制作\\分类标准\\http\\www.exchange.example\\xbrl\\formula\\";
        ExportFormulaRules e = new ExportFormulaRules();
        e.rootPath = new File(path).getCanonicalPath() + File.separator;
        e.scanDirectory(new File(path));
    }

    private void scanDirectory(File file) throws IOException {
        // Goes depth-first through the folder tree. Every file ending in .xsd gets its own
        // workbook, and all other files are skipped.
        for (File f : file.listFiles()) {
            if (f.getName().endsWith(".xsd")) {
                exportFile(f.getCanonicalPath());
            } else if (f.isDirectory()) {
                scanDirectory(f);
            }
        }
    }

    /**
     * 构建变量名到中文科目名称的映射表
     */
    @SuppressWarnings("unchecked")
    Map<String, String> buildVariableMap(VariableSet assertion, RelationshipSet relationSet) {
        // Maps each variable name, taken from the name attribute of its VariableArc, to readable
        // text. A fact variable maps to the labels of its fixed concepts. A general variable maps
        // to its select expression with the known $names replaced. A null relationship set yields
        // an empty map, and callers then produce "" for their column.
        Map<String, String> varMap = new HashMap<>();
        if (relationSet == null)
            return varMap;
        TaxonomySet dts = relationSet.getOwnerDTS();

        // 第一轮：从 FactVariable 的 ConceptName 获取科目中文名
        for (Relationship rel : (List<Relationship>) (List) relationSet.getChildren(assertion)) {
            if (!(rel.toTarget() instanceof Variable))
                continue;
            Variable var = (Variable) rel.toTarget();
            if (!((Object) var instanceof FactVariable))
                continue;

            FactVariable fv = (FactVariable) (Object) var;
            String varName = null;
            if (rel.arc() instanceof VariableArc) {
                varName = ((VariableArc) rel.arc()).getAttributeValue("name");
            }
            if (varName == null || varName.isEmpty())
                continue;

            // 遍历 FactVariable 的子元素，找 ConceptName
            String conceptLabel = "";
            for (Relationship childRel : (List<Relationship>) (List) relationSet.getChildren(fv)) {
                if (!(childRel.toTarget() instanceof ConceptName))
                    continue;
                ConceptName cn = (ConceptName) childRel.toTarget();
                QName[] conceptNames = cn.getFixedConceptNames();
                if (conceptNames == null)
                    continue;
                String names = "";
                for (QName qn : conceptNames) {
                    XbrlConcept c = dts.getConcept(qn);
                    if (c != null) {
                        String label = XbrlHelper.getLabel(c, dts, LabelView.Label, "zh-CN");
                        // A concept without a zh-CN label falls back to its prefixed name.
                        if (label == null)
                            label = c.getPrefixedName();
                        if (names.length() == 0)
                            names = label;
                        else
                            names += "|" + label;
                    }
                }
                // Runs only when none of the QNames is found in the DTS. In that case the local
                // parts are joined instead, for example "Revenue|Cost".
                if (names == null || names.length() == 0) {
                    for (QName qn : conceptNames) {
                        if (names == null || names.length() == 0)
                            names = qn.getLocalPart();
                        else
                            names += "|" + qn.getLocalPart();
                    }
                }
                if (names == null || names.length() == 0)
                    continue;
                if (conceptLabel.length() == 0)
                    conceptLabel = names;
                else
                    conceptLabel += " " + names;
            }
            if (!StringUtils.isEmpty(conceptLabel)) {
                varMap.put(varName, conceptLabel);
            }
        }

        // 第二轮：解析 GeneralVariable 的 select 表达式
        for (Relationship rel : (List<Relationship>) (List) relationSet.getChildren(assertion)) {
            if (!(rel.toTarget() instanceof Variable))
                continue;
            Variable var = (Variable) rel.toTarget();
            if (!((Object) var instanceof GeneralVariable))
                continue;

            GeneralVariable gv = (GeneralVariable) (Object) var;
            String varName = null;
            if (rel.arc() instanceof VariableArc) {
                varName = ((VariableArc) rel.arc()).getAttributeValue("name");
            }
            if (varName == null || varName.isEmpty())
                continue;

            String selectExpr = gv.getSelectExpression();
            String resolvedExpr = resolveVariables(selectExpr, varMap);
            if (!StringUtils.isEmpty(resolvedExpr)) {
                varMap.put(varName, resolvedExpr);
            }
        }

        // 第三轮：重复解析，处理GeneralVariable之间的相互引用
        for (int pass = 0; pass < 3; pass++) {
            for (String key : new ArrayList<>(varMap.keySet())) {
                String v = varMap.get(key);
                if (v.contains("$")) {
                    varMap.put(key, resolveVariables(v, varMap));
                }
            }
        }
        return varMap;
    }

    /**
     * 将表达式中的 $var 替换为变量映射值。跳过引号内的内容。
     */
    String resolveVariables(String expr, Map<String, String> varMap) {
        // Makes a single left-to-right scan. The state is two quote flags, a flag for being inside
        // a $name, and a buffer holding that name. An empty expression, or a null or empty map, is
        // returned unchanged.
        if (StringUtils.isEmpty(expr) || varMap == null || varMap.size() == 0)
            return expr;

        StringBuilder sb = new StringBuilder(expr.length() + varMap.size() * 20);
        boolean inDollar = false;
        StringBuilder varNameBuf = new StringBuilder(0);
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        int len = expr.length();
        for (int i = 0; i < len; i++) {
            char c = expr.charAt(i);
            // 跟踪引号状态
            if (c == '\'') {
                inSingleQuote = !inSingleQuote;
                sb.append("'");
                continue;
            }
            if (c == '"') {
                inDoubleQuote = !inDoubleQuote;
                sb.append("\"");
                continue;
            }

            // 引号内的内容直接输出，不做变量替换
            if (inSingleQuote || inDoubleQuote) {
                sb.append(c);
                continue;
            }

            // The '$' itself is not copied. It is written back only if the name that follows is
            // not in the map.
            if (c == '$') {
                inDollar = true;
                varNameBuf.setLength(0);
            } else if (inDollar) {
                // A name ends at the first character that cannot be part of it (anything but a
                // letter, a digit, '_', '-', '.' or ':'), and that character is copied through.
                // For example, with a mapped to "X", "sum($a, 1)" becomes "sum(X, 1)" and "$a+1"
                // becomes "X+1".
                if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':')) {
                    // 替换变量名为中文
                    String varName = varNameBuf.toString();
                    varNameBuf.setLength(0);
                    String cn = varMap.get(varName);
                    // Unknown names keep their "$", so the repeat passes in buildVariableMap can
                    // still resolve them later.
                    if (cn != null) {
                        sb.append(cn);
                    } else {
                        sb.append("$").append(varName);
                    }
                    sb.append(c);
                    inDollar = false;
                } else {
                    varNameBuf.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        // Flushes a name that runs to the end of the input. For example, "$a" alone becomes a's
        // label.
        if (inDollar && varNameBuf.length() > 0) {
            String varName = varNameBuf.toString();
            varNameBuf.setLength(0);
            String cn = varMap.get(varName);
            if (cn != null) {
                sb.append(cn);
            } else {
                sb.append("$").append(varName);
            }
        }
        return sb.toString();
    }

    /**
     * 构建表达式摘要：替换变量
     */
    String buildTestExpression(ValueAssertion assertion, RelationshipSet relationSet) {
        // Assertions with no mapped variables get an empty summary even when they have a test. The
        // raw test is returned only when resolving produces an empty string.
        Map<String, String> varMap = buildVariableMap(assertion, relationSet);
        if (varMap == null || varMap.size() == 0)
            return "";
        String rawExpr = assertion.getTestExpression();
        String resolvedExpr = resolveVariables(rawExpr, varMap);
        if (StringUtils.isEmpty(resolvedExpr))
            return rawExpr;
        return resolvedExpr;
    }

    /**
     * 构建前提条件文本
     */
    @SuppressWarnings("unchecked")
    String buildPrecondition(ValueAssertion assertion, RelationshipSet relationSet) {
        // Each linked precondition's test attribute is resolved and joined with newlines, in
        // relationship order. The variable map is rebuilt here rather than shared with the other
        // columns.
        Map<String, String> varMap = buildVariableMap(assertion, relationSet);
        if (varMap == null || varMap.size() == 0)
            return "";
        String result = "";
        for (Relationship rel : (List<Relationship>) (List) relationSet.getChildren(assertion)) {
            if (!(rel.toTarget() instanceof Precondition))
                continue;
            String text = ((Precondition) rel.toTarget()).getAttributeValue("test");
            text = resolveVariables(text, varMap);
            if (StringUtils.isEmpty(result))
                result = text;
            else
                result += "\n" + text;
        }
        return result;
    }

    /**
     * 构建消息文本
     */
    @SuppressWarnings("unchecked")
    String buildMessage(ValueAssertion assertion, RelationshipSet relationSet) {
        Map<String, String> varMap = buildVariableMap(assertion, relationSet);
        if (varMap == null || varMap.size() == 0)
            return "";
        String result = "";
        for (Relationship rel : (List<Relationship>) (List) relationSet.getChildren(assertion)) {
            if (!(rel.toTarget() instanceof GenericMessage))
                continue;
            // The message text is trimmed before variables are replaced. Several messages are
            // joined with newlines.
            String text = ((GenericMessage) rel.toTarget()).getInnerText().trim();
            text = resolveVariables(text, varMap);
            if (StringUtils.isEmpty(result))
                result = text;
            else
                result += "\n" + text;
        }
        return result;
    }

    /**
     * Assertions whose id is missing or lacks the "GLOBAL_" prefix produce no row and do not
     * advance rowIndex.
     */
    private void writeAssertionRow(ValueAssertion assertion, RelationshipSet relationSet) {
        String aid = assertion.getId();
        if (StringUtils.isEmpty(aid) || !aid.startsWith("GLOBAL_"))
            return;

        // Pre-increment: after the reset in exportFile, the first rule lands in row 1, just under
        // the header in row 0.
        Row row = sheet.createRow(++rowIndex);
        row.createCell(0).setCellValue(getRuleNumber(assertion.getId()));
        row.createCell(1).setCellValue(getRuleName(assertion.getId()));
        row.createCell(2).setCellValue(buildTestExpression(assertion, relationSet));
        row.createCell(3).setCellValue(getSeverityLabel(aid));
        row.createCell(4).setCellValue(buildPrecondition(assertion, relationSet));
        row.createCell(5).setCellValue(buildMessage(assertion, relationSet));
        row.createCell(6).setCellValue("formula");
        // Freezes the header row. Each call sets the same one-row pane.
        sheet.createFreezePane(0, 1);
    }

    /**
     * Looks for "_" starting two characters past the prefix, which skips the underscore right
     * after it plus one character. For "GLOBAL_ERROR_01_余额校验", the search starts at index 14 and
     * finds "_" at 15, giving "GLOBAL_ERROR_01". If no such "_" exists, the whole id is returned.
     */
    private String getRuleNumber(String assertionId) {
        if (assertionId.startsWith("GLOBAL_ERROR")) {
            int idx = assertionId.indexOf("_", "GLOBAL_ERROR".length() + 2);
            if (idx == -1)
                return assertionId;
            return assertionId.substring(0, idx);
        } else if (assertionId.startsWith("GLOBAL_WARN")) {
            int idx = assertionId.indexOf("_", "GLOBAL_WARN".length() + 2);
            if (idx == -1)
                return assertionId;
            return assertionId.substring(0, idx);
        } else if (assertionId.startsWith("GLOBAL_OK")) {
            int idx = assertionId.indexOf("_", "GLOBAL_OK".length() + 2);
            if (idx == -1)
                return assertionId;
            return assertionId.substring(0, idx);
        }
        return assertionId;
    }

    /**
     * Returns the text after the underscore that ends the rule number, so "GLOBAL_ERROR_01_余额校验"
     * gives "余额校验". For ERROR and OK with no such underscore, indexOf returns -1 and the +1 makes
     * the whole id the result. For WARN, the text after the prefix is returned, so "GLOBAL_WARN_1"
     * gives "_1".
     */
    private String getRuleName(String assertionId) {
        if (assertionId.startsWith("GLOBAL_ERROR")) {
            int start = assertionId.indexOf("_", "GLOBAL_ERROR".length() + 2) + 1;
            return assertionId.substring(start);
        } else if (assertionId.startsWith("GLOBAL_WARN")) {
            int idx = assertionId.indexOf("_", "GLOBAL_WARN".length() + 2);
            if (idx == -1) {
                return assertionId.substring("GLOBAL_WARN".length());
            }
            return assertionId.substring(idx + 1);
        } else if (assertionId.startsWith("GLOBAL_OK")) {
            int start = assertionId.indexOf("_", "GLOBAL_OK".length() + 2) + 1;
            return assertionId.substring(start);
        }
        return assertionId;
    }

    /**
     * Maps ERROR to 错误, WARN to 警告 and OK to 消息. Any other id is returned as its own label.
     */
    private String getSeverityLabel(String assertionId) {
        if (assertionId.startsWith("GLOBAL_ERROR")) {
            return "错误";
        } else if (assertionId.startsWith("GLOBAL_WARN")) {
            return "警告";
        } else if (assertionId.startsWith("GLOBAL_OK")) {
            return "消息";
        }
        return assertionId;
    }

    /**
     * sheet and rowIndex belong to the workbook currently being built and are reset in exportFile.
     * rootPath is set once, before scanning.
     */
    private Sheet sheet;
    private String rootPath;
    private int rowIndex = 0;

    private void writeHeader() {
        Row row = sheet.createRow(0);
        row.createCell(0).setCellValue("规则编号");
        row.createCell(1).setCellValue("规则名称");
        row.createCell(2).setCellValue("表达式摘要");
        row.createCell(3).setCellValue("校验等级");
        row.createCell(4).setCellValue("前提条件");
        row.createCell(5).setCellValue("消息提示");
        row.createCell(6).setCellValue("校验类型");
        // POI measures widths in 1/256 of a character. So 5120 is 20 characters, 14848 is 58,
        // 12800 is 50, 2048 is 8 and 10240 is 40.
        sheet.setColumnWidth(0, 5120);
        sheet.setColumnWidth(1, 14848);
        sheet.setColumnWidth(2, 12800);
        sheet.setColumnWidth(3, 2048);
        sheet.setColumnWidth(4, 10240);
        sheet.setColumnWidth(5, 10240);
        sheet.setColumnWidth(6, 2048);
    }

    @SuppressWarnings("unchecked")
    private void exportFile(String systemId) throws IOException {
        XSSFWorkbook wb = new XSSFWorkbook();
        sheet = wb.createSheet("业务规则");
        writeHeader();
        // Resets the counter left over from the previous schema. writeHeader always uses row 0, so
        // this order is safe.
        rowIndex = 0;

        XbrlLoader loader = new XbrlLoader();
        loader.load(systemId);

        // Rules are sorted within each generic relationship set, not across sets. Rows from
        // different sets follow one another in the set iteration order.
        for (RelationshipSet rs : (Collection<RelationshipSet>) (Collection) loader.getActiveDTS()
                .getGenericRelationships()) {
            List<ValueAssertion> ruleList = new ArrayList<>();
            for (Object obj : rs.getFromTargets()) {
                if (obj instanceof ValueAssertion) {
                    // Only assertions with at least one child relationship are listed.
                    if (!rs.getChildren(obj).isEmpty()) {
                        ruleList.add((ValueAssertion) obj);
                    }
                }
            }
            // The sort compares the ids as plain strings, so "GLOBAL_ERROR_10" sorts before
            // "GLOBAL_ERROR_2".
            ruleList.sort((left, right) -> left.getId().compareTo(right.getId()));
            for (ValueAssertion assertion : ruleList) {
                writeAssertionRow(assertion, rs);
            }
        }

        // Save
        String path = Path.combine("d:/temp/formula/", systemId.substring(rootPath.length()));
        String outPath = new File(path).getParent();
        File folder = new File(outPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String xlsxFile = Path.combine(outPath, IOHelper.getFileNameNoExtension(path) + ".xlsx");
        // The workbook is closed in finally, whether or not the write succeeds.
        try (FileOutputStream fos = new FileOutputStream(xlsxFile)) {
            wb.write(fos);
            fos.flush();
        } finally {
            wb.close();
        }
    }
}
