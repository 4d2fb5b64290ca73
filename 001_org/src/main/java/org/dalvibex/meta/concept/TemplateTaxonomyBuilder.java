/*
 * Builds XBRL taxonomy files from Excel workbooks. main finds the classification-standard
 * workbooks and exactly one import-settings workbook in a working folder, then runs
 * processWorkbook on each standard workbook. processWorkbook loads the settings sheet into an
 * INI-style store, loads a DTS from files already exported to the cache folder, reads concept and
 * tuple sheets into schema elements and labels, turns presentation and calculation sheets into
 * role types and arcs, and saves the changed documents. ExportSetting caches the settings reader
 * and the DTS, so later workbooks reuse them. The fields conceptMap, labelSources, codeLabelSource
 * and missingConcepts carry state from concept loading into linkbase building, so loadConcepts
 * must run before buildLinkbases. The source workbook is written back in place because concept
 * loading stores abstract and balance values in its cells.
 */
package org.dalvibex.meta.concept;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.gbicc.xbrl.core.Arc;
import net.gbicc.xbrl.core.ArcUse;
import net.gbicc.xbrl.core.ArcroleType;
import net.gbicc.xbrl.core.BalanceType;
import net.gbicc.xbrl.core.ExtendedLink;
import net.gbicc.xbrl.core.ExtendedLinkSummary;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.Linkbase;
import net.gbicc.xbrl.core.LinkbaseRef;
import net.gbicc.xbrl.core.Loc;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.Relationship;
import net.gbicc.xbrl.core.RelationshipSet;
import net.gbicc.xbrl.core.RoleType;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlOptions;
import net.gbicc.xbrl.core.XbrlSchema;
import net.gbicc.xbrl.core.XbrlSchemaAppInfo;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.utils.XbrlExtHelper;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.NameBuffer;
import system.xml.schema.XmlSchemaAnnotation;
import system.xml.schema.XmlSchemaAttributeGroupRef;
import system.xml.schema.XmlSchemaComplexContent;
import system.xml.schema.XmlSchemaComplexContentRestriction;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaForm;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.XmlSchemaSequence;
import system.xml.schema.XmlSchemaType;

public class TemplateTaxonomyBuilder {
    /**
     * Holds the settings file path, the parsed INI settings, the export cache folder and the
     * loaded DTS; the guards in loadBuildSetting and buildDts both check it.
     */
    private ExportSetting setting;
    /**
     * Assigned by buildDts, and nearly every other method reads it, so buildDts must have run
     * before concepts or linkbases are built.
     */
    private TaxonomySet taxonomy;

    public TemplateTaxonomyBuilder(ExportSetting setting) {
        this.setting = setting;
    }

    /**
     * Command-line entry point: it scans a fixed working folder for .xlsx files, skipping Office
     * lock files whose names start with "~", and sorts them by the keyword in the name into
     * standard workbooks and settings workbooks.
     */
    public static void main(String[] args) throws IOException, EncryptedDocumentException, InvalidFormatException {
        ExportSetting setting = new ExportSetting();
        System.out.println("开始处理...");
        File dir = new File("D:\\temp\\坐标模式");
        System.out.println("查找 分类标准.xlsx 导入配置.xlsx ...");
        List<String> standardFiles = new ArrayList<>();
        List<String> settingFiles = new ArrayList<>();

        for (File file : dir.listFiles()) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(".xlsx") && !file.getName().startsWith("~") && name.contains("分类标准")) {
                standardFiles.add(file.getCanonicalPath());
                System.out.println("找到：" + file.getCanonicalPath());
            }
            if (file.isFile() && name.endsWith(".xlsx") && !file.getName().startsWith("~") && name.contains("导入配置")) {
                settingFiles.add(file.getCanonicalPath());
                System.out.println("找到：" + file.getCanonicalPath());
            }
        }

        // The export subfolder is searched only when the top folder yields no standard workbook;
        // any settings workbooks found there are added to those already found.
        if (standardFiles.size() == 0) { // 找 export 子目录
            for (File file : new File(dir, "export").listFiles()) {
                String name = file.getName();
                if (file.isFile() && name.endsWith(".xlsx") && !file.getName().startsWith("~")
                        && name.contains("分类标准")) {
                    standardFiles.add(file.getCanonicalPath());
                    System.out.println("找到：" + file.getCanonicalPath());
                }
                if (file.isFile() && name.endsWith(".xlsx") && !file.getName().startsWith("~")
                        && name.contains("导入配置")) {
                    settingFiles.add(file.getCanonicalPath());
                    System.out.println("找到：" + file.getCanonicalPath());
                }
            }

        }
        if (standardFiles.isEmpty()) {
            System.out.println("未找到 分类标准.xlsx");
            return;
        }
        if (settingFiles.isEmpty()) {
            System.out.println("未找到 导入配置.xlsx");
            return;
        }
        // The build setting holds a single file path, so more than one settings workbook stops the
        // run instead of choosing one of them.
        if (settingFiles.size() > 1) {
            System.out.println("找到多个 导入配置，请删除多余配置");
            return;
        }
        setting.setBuildSettingFile(settingFiles.get(0));
        // This cache folder is where buildDts collects earlier output and where saveDocuments
        // writes, so every run builds on the files the previous run saved; the canonical path is
        // stored because collectXdmFiles strips it as a string prefix.
        setting.setExportXbrlHome(new File(new File(dir, "export"), "cache").getCanonicalPath());

        TemplateTaxonomyBuilder builder = new TemplateTaxonomyBuilder(setting);
        // One builder serves all workbooks, and settings and DTS load once, so documents created
        // for an earlier workbook stay in the taxonomy and are saved again with the later ones.
        for (String path : standardFiles) {
            System.out.println("处理： " + path + " ...");
            builder.processWorkbook(path);
        }
        System.out.println("处理结束.");
    }

    /**
     * Returns null for column -1 or a missing row; otherwise the cell is formatted by
     * TemplateTaxonomyExportor.getText and the result trimmed, with null passed through.
     */
    private String getCellText(Row row, int colIndex) {
        if (colIndex == -1) return null;
        if (row == null) return null;
        String txt = TemplateTaxonomyExportor.getText(row.getCell(colIndex));
        return txt == null ? txt : txt.trim();
    }

    /**
     * Reads the first sheet of the settings workbook from row 1 (row 0 is a header), with column A
     * as key and column B as value. A key in brackets such as "[报告类型]" starts a new section and is
     * itself stored as a key of that section, which is why listKeys drops bracketed keys. For
     * example, rows "[报告类型]" then "年报 | ar" store the header key and then ("报告类型", "年报") = "ar".
     */
    private void loadBuildSetting() throws EncryptedDocumentException, InvalidFormatException, IOException {
        // Guarded on the shared setting, so the settings sheet is parsed once per run even though
        // processWorkbook calls this for each workbook.
        if (setting.getBuildSetting() != null) return; // 已加载
        Workbook workbook = WorkbookFactory.create(new File(setting.getBuildSettingFile()));
        try {
            IniReader ini = new IniReader();
            Sheet sheet = workbook.getSheetAt(0);
            String section = null;
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String key = CLRString.trim(getCellText(row, 0));
                String value = getCellText(row, 1);
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                if (key.startsWith("[") && key.endsWith("]")) {
                    section = key.substring(1, key.length() - 1);
                }
                // Rows that come before the first bracketed section header have no section and are
                // dropped.
                if (StringUtils.isEmpty(section)) {
                    continue;
                }
                ini.setValue(section, key, value);
            }
            setting.setBuildSetting(ini);
        } finally {
            workbook.close();
        }
    }

    /**
     * Settings must load first because buildDts, loadConcepts and buildLinkbases all read them.
     * The DTS must exist before concepts are resolved or created in it.
     */
    void processWorkbook(String path) throws EncryptedDocumentException, InvalidFormatException, IOException {
        // 初始化配置信息
        loadBuildSetting();
        // 建立入口文件并加载 DTS
        buildDts();
        // 读取 生成每个 report sheet 对应的 linkbase 并添加的entry

        Workbook workbook = WorkbookFactory.create(IOHelper.toInputStream(new File(path)));
        // loadConcepts fills conceptMap and the label sources that buildLinkbases then uses, and
        // saveDocuments writes everything both have added, so these three calls must stay in this
        // order.
        try {
            loadConcepts(workbook);
            buildLinkbases(workbook);
            saveDocuments();
        } finally {
            // The workbook is written back to its own path in the finally block, even after a
            // failure, so the abstract and balance cells filled by readConcepts persist. It is
            // written before it is closed.
            try (FileOutputStream fop = new FileOutputStream(path)) {
                workbook.write(fop);
            } finally {
                workbook.close();
            }
        }
    }

    private void saveDocuments() throws IOException {
        for (IXbrlDocument doc : taxonomy.getDocuments()) {
            String key = doc.getDocUri().toString();
            if (key.startsWith("http://www.dalvibex.org") || key.startsWith("http://dalvibex.org")) {
                continue;
            }
            String saveFile = StringUtils.replace(key, "http://", "http" + File.separator);
            saveFile = StringUtils.replace(saveFile, "/", File.separator);
            saveFile = setting.getExportXbrlHome() + File.separator + saveFile;
            System.out.println("saving " + saveFile + " ...");
            File file = new File(saveFile);
            // Creates the whole folder chain for the mapped path, since nested URI segments are
            // new folders on a first run.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs(); // 创建目录
            }
            // Tab indentation is set only on XbrlDocument instances; other document kinds are
            // saved with their own defaults.
            if (doc instanceof XbrlDocument) {
                XbrlDocument xdoc = (XbrlDocument) doc;
                xdoc.setOutputIndent(true);
                xdoc.setIndent("\t");
            }
            doc.save(saveFile);
        }

        // Writes the concepts gathered in missingConcepts as "name  label" lines, UTF-8 encoded,
        // to a fixed report file; the map covers every workbook processed so far.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> kv : missingConcepts.entrySet()) {
            sb.append(kv.getKey() + "  " + kv.getValue()).append("\r\n");
        }
        IOHelper.saveAsFile(sb.toString().getBytes(CLRString.UTF8), "D:/temp/cas-miss.txt");
    }

    /**
     * Report types and industries are the keys of their settings sections. Sheet hints are
     * '|'-separated substrings with defaults, and a sheet is kept when its name contains any hint.
     * Names are grouped by hint in workbook order, with no duplicates.
     */
    private void buildLinkbases(Workbook workbook) {
        List<String> reportTypes = listKeys("报告类型");
        List<String> industries = listKeys("行业/市场");

        String presentationHint = getSettingOrDefault("工作表", "列报关系", "列报");
        String calculationHint = getSettingOrDefault("工作表", "计算关系", "计算关系");
        String definitionHint = getSettingOrDefault("工作表", "定义关系", "定义关系");
        List<String> sheets = new ArrayList<>();
        for (String hint : StringUtils.split(presentationHint, '|')) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                String name = sheet.getSheetName();
                if (name.contains(hint) && !sheets.contains(name)) {
                    sheets.add(name);
                }
            }
        }
        List<String> calculationSheets = new ArrayList<>();
        for (String hint : StringUtils.split(calculationHint, '|')) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                String name = sheet.getSheetName();
                if (name.contains(hint) && !calculationSheets.contains(name)) {
                    calculationSheets.add(name);
                }
            }
        }
        List<String> definitionSheets = new ArrayList<>();
        for (String hint : StringUtils.split(definitionHint, '|')) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                String name = sheet.getSheetName();
                if (name.contains(hint) && !definitionSheets.contains(name)) {
                    definitionSheets.add(name);
                }
            }
        }

        List<String> tmpReportTypes = new ArrayList<>();
        List<String> tmpIndustries = new ArrayList<>();
        // Each presentation sheet must name one report type and one industry. When several keys
        // match, the longest wins. For example, in "半年报-银行-列报", both "年报" (2 chars) and "半年报" (3
        // chars) match and "半年报" is chosen.
        for (String presentationSheetName : sheets) {
            String reportType = null;
            String industry = null;
            tmpReportTypes.clear();
            tmpIndustries.clear();
            for (String type : reportTypes) {
                if (presentationSheetName.contains(type)) tmpReportTypes.add(type);
            }
            int max = -1;
            for (String type : tmpReportTypes) {
                // The test uses <=, so among equally long matches the first in key order is kept.
                if (max != -1 && type.length() <= max) continue;
                max = type.length(); // 选最长报告类型
                reportType = type;
            }

            for (String in : industries) {
                if (presentationSheetName.contains(in)) tmpIndustries.add(in);
            }
            max = -1;
            for (String indus : tmpIndustries) {
                if (max != -1 && indus.length() <= max) continue;
                max = indus.length(); // 选最长行业
                industry = indus;
            }
            // A sheet missing either key is reported and skipped, so no role types or arcs are
            // built from it.
            if (industry == null || reportType == null) {
                System.err.println("未找到行业或报告类型：" + presentationSheetName + " 行业：" + industry + " 报告类型：" + reportType);

                continue;
            }

            // 计算关系工作表
            String calculationSheetName = null;
            // The first calculation sheet whose name contains both chosen keys is paired with this
            // presentation sheet; without a match the name stays null and buildReport adds no
            // calculation arcs.
            for (String name : calculationSheets) {
                if (name.contains(reportType) && name.contains(industry)) {
                    calculationSheetName = name;
                    break;
                }
            }

            // 定义关系工作表
            String definitionSheetName = null;
            for (String name : definitionSheets) {
                if (name.contains(reportType) && name.contains(industry)) {
                    definitionSheetName = name;
                    break;
                }
            }

            buildReport(reportType, industry, workbook, presentationSheetName, calculationSheetName,
                    definitionSheetName);
        }
    }

    /**
     * Turns the report-type and industry names into codes from settings, falling back to the names
     * themselves or to defaults. It then fills the placeholders [report_type], [industry] and
     * [version_date] in the entry path, linkbase paths and role URI pattern before creating role
     * types, arcs and linkbase references for one presentation sheet.
     */
    private void buildReport(String reportType, String industry, Workbook workbook, String presentationSheetName,
                             String calculationSheetName, String definitionSheetName) {
        String reportTypeCode = getSettingOrDefault("报告类型", reportType, reportType);
        // The version date is looked up by the report-type code, not its display name, so the
        // settings must use the code as key.
        String version = getSettingOrDefault("报告版本日期", reportTypeCode, "2022-12-12");
        String industryCode = getSettingOrDefault("行业/市场", industry, "ind");
        String roleModel = getSettingOrDefault("角色定义", "独立模式文件", "内嵌");
        // Any value other than "内嵌" means role types go into a separate role schema rather than
        // into the entry schema.
        boolean isInner = "内嵌".equals(roleModel);
        String roleUriFmt = getSettingOrDefault("角色定义", "角色定义", "");
        if (StringUtils.isEmpty(roleUriFmt)) {
            System.err.println("[角色定义] 角色定义 角色URI未定义");
            return;
        }

        String entryRoot = getSetting("报告入口标准", "入口根目录");
        if (StringUtils.isEmpty(entryRoot)) {
            System.err.println("[报告入口标准]  入口根目录 未定义");
            return;
        }
        String entryDirectory = getSetting("报告入口标准", "入口相对地址");
        if (StringUtils.isEmpty(entryDirectory)) {
            System.err.println("[报告入口标准]  入口相对地址 未定义");
            return;
        }
        String entryFileName = getSetting("报告入口标准", "入口文件名");
        if (StringUtils.isEmpty(entryFileName)) {
            System.err.println("[报告入口标准]  入口文件名 未定义");
            return;
        }
        String linkbaseFmt = getSetting("报告入口标准", "链接库命名规则");
        if (StringUtils.isEmpty(linkbaseFmt)) {
            System.err.println("[报告入口标准]  链接库命名规则 未定义");
            return;
        }
        // 入口文件路径
        String entryPath = entryRoot + "/" + entryDirectory + "/" + entryFileName;
        // For example, root "root", relative path "[industry]/[version_date]" and file
        // "entry_[report_type].xsd" with codes "ar", "bank" and "2022-12-12" give
        // "root/bank/2022-12-12/entry_ar.xsd".
        entryPath = StringUtils.replace(entryPath, "[report_type]", reportTypeCode);
        entryPath = StringUtils.replace(entryPath, "[industry]", industryCode);
        entryPath = StringUtils.replace(entryPath, "[version_date]", version);

        // 链接库规则 link_type pre cal def role
        String linkbasePath = entryRoot + "/" + entryDirectory + "/" + linkbaseFmt;
        linkbasePath = StringUtils.replace(linkbasePath, "[report_type]", reportTypeCode);
        linkbasePath = StringUtils.replace(linkbasePath, "[industry]", industryCode);
        linkbasePath = StringUtils.replace(linkbasePath, "[version_date]", version);

        // The same linkbase rule yields one file per link kind by replacing [link_type] with the
        // configured code, which defaults to pre, cal, def or role.
        String presentationLinkPath = StringUtils.replace(linkbasePath, "[link_type]",
                getSettingOrDefault("链接库类型", "列报", "pre"));
        String calculationLinkPath = StringUtils.replace(linkbasePath, "[link_type]",
                getSettingOrDefault("链接库类型", "计算", "cal"));
        String definitionLinkPath = StringUtils.replace(linkbasePath, "[link_type]",
                getSettingOrDefault("链接库类型", "定义", "def"));

        // The role schema path comes from the linkbase rule with every ".xml" in it turned into
        // ".xsd", so the rule's extension decides the role file's extension.
        String roleLinkbasePath = StringUtils.replace(linkbasePath, "[link_type]",
                getSettingOrDefault("链接库类型", "角色", "role"));
        roleLinkbasePath = StringUtils.replace(roleLinkbasePath, ".xml", ".xsd");

        // getOrCreateLinkbase returns the linkbase already in the taxonomy at that path, or
        // registers a new empty one; it returns null only when that throws.
        Linkbase presentationLinkbase = getOrCreateLinkbase(presentationLinkPath, QNameConstants.presentationLink);
        Linkbase calculationLinkbase = null;
        if (!StringUtils.isEmpty(calculationLinkPath)) {
            calculationLinkbase = getOrCreateLinkbase(calculationLinkPath, QNameConstants.calculationLink);
        }
        if (presentationLinkbase == null) {
            System.err.println("[报告入口标准]  链接库命名规则 未定义");
            return;
        }

        IXbrlDocument doc = null;
        XbrlSchema roleSchema = null;
        // In separate-role mode an existing role schema at the derived path is reused. Otherwise
        // one is created whose namespace is the role URI pattern up to its last "/", with
        // placeholders filled, and whose prefix is the industry code plus "-role".
        if (!isInner) {
            doc = taxonomy.getDocument(roleLinkbasePath);
            roleSchema = (doc instanceof XbrlSchema ? (XbrlSchema) doc : null);
            if (roleSchema == null) {
                String content = roleUriFmt.substring(0, roleUriFmt.lastIndexOf("/"));
                content = StringUtils.replace(content, "[report_type]", reportTypeCode);
                content = StringUtils.replace(content, "[industry]", industryCode);
                content = StringUtils.replace(content, "[version_date]", version);
                roleSchema = createSchema(industryCode + "-role", content, roleLinkbasePath);
            }
        }

        XbrlSchema entrySchema = null;
        if (entrySchema == null) {
            // An entry schema already present at this path, from the loaded DTS or an earlier
            // sheet, is reused, so several sheets can add linkbase references to one entry.
            doc = taxonomy.getDocument(entryPath);
            entrySchema = (doc instanceof XbrlSchema ? (XbrlSchema) doc : null);
            if (entrySchema == null) {
                // 入口命名空间
                String prefix = getSettingOrDefault("报告入口标准", "入口命名空间前缀", "[report_type]_[industry]_[version_date]");

                // Without a configured namespace, the entry path's folder (everything before its
                // last "/") becomes the namespace, before placeholders are filled.
                String content = getSettingOrDefault("报告入口标准", "入口命名空间", "");
                if (StringUtils.isEmpty(content)) {
                    content = entryPath.substring(0, entryPath.lastIndexOf("/"));
                }
                content = StringUtils.replace(content, "[report_type]", reportTypeCode);
                content = StringUtils.replace(content, "[industry]", industryCode);
                content = StringUtils.replace(content, "[version_date]", version);
                prefix = StringUtils.replace(prefix, "[report_type]", reportTypeCode);
                prefix = StringUtils.replace(prefix, "[industry]", industryCode);
                prefix = StringUtils.replace(prefix, "[version_date]", version);
                entrySchema = createSchema(prefix, content, entryPath);
            }
        }
        if (entrySchema == null) {
            System.err.println("入口创建失败：" + entryPath);
            return;
        }
        // In embedded mode, or when no role schema was produced, role types are declared in the
        // entry schema itself.
        if (roleSchema == null) roleSchema = entrySchema;

        // Maps role codes from the presentation sheet to their URIs so calculation sheets can name
        // a role as "[code]..." and have it resolved.
        Map<String, String> roleUriMappers = new HashMap<>();
        // readRoleTree returns only the role rows, with the sheet's other rows nested beneath them
        // by indentation.
        List<RoleRow> roleRows = readRoleTree(workbook.getSheet(presentationSheetName));
        for (RoleRow roleRow : roleRows) {
            RoleType roleType = getOrCreateRoleType(roleUriFmt, reportTypeCode, industryCode, version, roleRow,
                    roleSchema);
            roleRow.roleType = roleType;
            if (roleType != null) {
                roleUriMappers.put(roleRow.getRoleCode(), roleType.getRoleURI());
            }
            addPresentationArcs(roleRow, roleType, presentationLinkbase);
        }

        // Calculation arcs rely on roleUriMappers, so they are added only after every presentation
        // role of this sheet exists.
        if (!StringUtils.isEmpty(calculationSheetName) && calculationLinkbase != null) {
            List<RoleRow> roleRows2 = readRoleRows(workbook.getSheet(calculationSheetName));
            for (RoleRow calcRoleRow : roleRows2) {
                addCalculationArcs(calcRoleRow, roleUriMappers, calculationLinkbase);
            }
        }

        entrySchema.addLinkbaseRef(presentationLinkbase.getOwnerDocument());
        if (calculationLinkbase != null) entrySchema.addLinkbaseRef(calculationLinkbase.getOwnerDocument());

        // Label linkbases made while loading concepts are referenced from the entry schema as
        // well; sources whose linkbase could not be created are skipped.
        if (labelSources != null) {
            List<Linkbase> added = new ArrayList<>();
            for (List<LabelSource> labelSources : labelSources.values()) {
                for (LabelSource labelSource : labelSources) {
                    if (labelSource.linkbase == null) continue;
                    if (added.contains(labelSource.linkbase)) continue;
                    entrySchema.addLinkbaseRef(labelSource.linkbase.getOwnerDocument());
                }
            }
            if (codeLabelSource != null && codeLabelSource.linkbase != null) {
                entrySchema.addLinkbaseRef(codeLabelSource.linkbase.getOwnerDocument());
            }
        }

    }

    /**
     * Builds summation-item arcs from a calculation role tree of two levels: totals under the
     * role, and summands under each total. The role text "[code]..." is looked up in
     * roleUriMappers; a missing bracket, unknown code or empty URI keeps the default link role.
     */
    private void addCalculationArcs(RoleRow calcRoleRow, Map<String, String> roleUriMappers, Linkbase calculationLinkbase) {
        if (calcRoleRow.children == null) {
            return;
        }
        String roleType = "http://www.dalvibex.org/2003/role/link";
        if (calcRoleRow.text != null && calcRoleRow.text.startsWith("[")) {
            int pos = calcRoleRow.text.indexOf("]");
            if (pos != -1) {
                String code = calcRoleRow.text.substring(1, pos);
                String uri = roleUriMappers.get(code);
                if (!StringUtils.isEmpty(uri)) {
                    roleType = uri;
                }
            }
        }

        // 角色未引入时从已有角色中查找并引入
        if (!roleType.equals("http://www.dalvibex.org/2003/role/link")) {
            // A non-default role is referenced from the calculation linkbase once, at the front,
            // and only when the taxonomy knows its role type; the default role needs no roleRef.
            if (calculationLinkbase.getRoleRef(roleType) == null) {
                RoleType rt = taxonomy.getRoleTypes().getSingle(roleType);
                if (rt != null) {
                    calculationLinkbase.prependChild(calculationLinkbase.createRoleRef(rt));
                }
            }
        }

        // Arcs for one role share a single extended link, which is created and appended the first
        // time the role appears.
        ExtendedLink extendedLink = calculationLinkbase.getExtendedLink(QNameConstants.calculationLink, roleType);
        if (extendedLink == null) {
            extendedLink = calculationLinkbase.createExtendedLink(QNameConstants.calculationLink);
            extendedLink.setRole(roleType);
            calculationLinkbase.appendChild(extendedLink);
        }

        IQName weightName = IQName.get("weight");
        ExtendedLinkSummary linkSummary = new ExtendedLinkSummary(extendedLink, taxonomy);
        // Role children without children of their own have no summands and add nothing; each
        // remaining child is the total and its children are the summed items.
        for (RoleRow r : calcRoleRow.children) {
            if (r.children == null) continue;

            XbrlConcept parent = taxonomy.getConcept(r.conceptName);
            int order = 0;
            for (RoleRow childRow : r.children) {
                XbrlConcept child = taxonomy.getConcept(childRow.conceptName);
                // Unknown concepts and pairs that already have an arc in this link are skipped, so
                // running the builder again does not duplicate calculation arcs.
                if (parent == null || child == null || hasRelationship(linkSummary, parent, child)) continue;

                Map<IQName, String> attrs = new HashMap<>();

                // The sheet weight "(-)" means -1 and anything else +1. When both concepts carry a
                // balance, it overrides the sheet: equal balances give +1, differing ones -1. For
                // example, a debit total with a credit child gets -1 even if the sheet left the
                // weight blank, and the difference is logged.
                int weight = "(-)".equals(childRow.weight) ? -1 : 1;
                if (parent.getBalance() != BalanceType.None && child.getBalance() != BalanceType.None) {
                    int w = (parent.getBalance() == child.getBalance() ? 1 : -1);
                    if (w != weight) {
                        System.err.println("错误的权重：" + childRow.weight + " " + r.text + " -- "
                                + childRow.text);
                        weight = w;
                    }

                }

                attrs.put(weightName, Integer.toString(weight));

                linkSummary.addRelationship(parent, child, QNameConstants.calculationArc,
                        "http://www.dalvibex.org/2003/arcrole/summation-item",
                        Integer.toString((1 + order) * 10), 0, ArcUse.Optional, attrs);
            }
        }

    }

    /**
     * Makes sure the presentation linkbase references the role and has an extended link for it. It
     * then links the role row's concept, if any, to its direct children with parent-child arcs and
     * recurses through addChildArcs. A role with no children still gets its roleRef and empty
     * link.
     */
    private void addPresentationArcs(RoleRow roleRow, RoleType roleType, Linkbase presentationLinkbase) {
        if (presentationLinkbase.getRoleRef(roleType.getRoleURI()) == null) {
            presentationLinkbase.prependChild(presentationLinkbase.createRoleRef(roleType));
        }

        ExtendedLink extendedLink = presentationLinkbase.getExtendedLink(QNameConstants.presentationLink,
                roleType.getRoleURI());
        if (extendedLink == null) {
            extendedLink = presentationLinkbase.createExtendedLink(QNameConstants.presentationLink);
            extendedLink.setRole(roleType.getRoleURI());
            presentationLinkbase.appendChild(extendedLink);
        }

        ExtendedLinkSummary linkSummary = new ExtendedLinkSummary(extendedLink, taxonomy);
        List<RoleRow> children = roleRow.children;
        if (children == null) return;

        // 防止循环
        Stack<XbrlConcept> parents = new Stack<>();
        // A role row that names a concept makes that concept the root of every top-level arc; if
        // the name is not in conceptMap or has no XBRL concept, the whole role is abandoned.
        XbrlConcept parent = null;
        if (!StringUtils.isEmpty(roleRow.conceptName)) {
            MetaConcept metaConcept = conceptMap.get(roleRow.conceptName);
            if (metaConcept == null || metaConcept.getXbrlConcept() == null) {
                System.out.println("stop no concept " + roleRow.conceptName + "  " + roleRow);
                return;
            }
            parent = metaConcept.getXbrlConcept();
            parents.push(parent);
        }
        // Arc order is (i + 1) * 10 over the row list, so the third child gets "30", even when
        // earlier rows were skipped.
        for (int i = 0; i < roleRow.children.size(); i++) {
            RoleRow child = roleRow.children.get(i);
            if (parent != null && !StringUtils.isEmpty(child.conceptName)) {
                // Nested role rows are not linked under another role's concept; they were already
                // returned as roles in their own right by readRoleTree.
                if (child.isRole()) continue; // 角色行跳过

                MetaConcept metaConcept = conceptMap.get(child.conceptName);
                // Concepts not resolved while loading are looked up in the taxonomy by their
                // prefixed name now, and the result is cached on the MetaConcept for later rows.
                if (metaConcept != null && metaConcept.getXbrlConcept() == null) {
                    metaConcept.setXbrlConcept(taxonomy.getConcept(child.conceptName));
                }
                // Names with these two prefixes that are listed in the concept sheet but still
                // unresolved are recorded for the missing-concept report; a repeated name keeps
                // the last row's text.
                if (metaConcept != null && metaConcept.getXbrlConcept() == null && (child.conceptName.startsWith("cas:") || child.conceptName.startsWith("ifrs-full:"))) {
                    missingConcepts.put(child.conceptName, child.text);
                }

                child.concept = (metaConcept != null ? metaConcept.getXbrlConcept() : null);
                if (child.concept == null) {
                    continue;
                }

                if (hasRelationship(linkSummary, parent, child.concept)) {
                    // 不需要再次添加
                } else {
                    linkSummary.addRelationship(parent, child.concept, QNameConstants.presentationArc,
                            "http://www.dalvibex.org/2003/arcrole/parent-child", Integer.toString((i + 1) * 10));
                }
                // Pushing before and popping after the recursion keeps the stack equal to the
                // ancestor path of the row being linked, which addChildArcs uses to stop cycles.
                parents.push(child.concept);
                addChildArcs(child, linkSummary, parents, 1);
                parents.pop();
            } else {
                // Without a root concept, or for a row with no concept name, the child itself gets
                // no incoming arc and only its descendants are linked beneath it.
                MetaConcept metaConcept = conceptMap.get(child.conceptName);
                child.concept = (metaConcept != null ? metaConcept.getXbrlConcept() : null);
                if (child.concept == null) {
                    continue;
                }
                parents.push(child.concept);
                addChildArcs(child, linkSummary, parents, 1);
                parents.pop();
            }
        }

    }

    /**
     * Filled by addPresentationArcs across all workbooks and written out by saveDocuments; the key
     * is the concept name and the value the presentation text.
     */
    private Map<String, String> missingConcepts = new HashMap<>();

    /**
     * Recursively adds parent-child arcs from a row's concept to each child's concept, depth
     * first. Children are ordered by position as (i + 1) * 10.
     */
    private void addChildArcs(RoleRow roleRow, ExtendedLinkSummary linkSummary, Stack<XbrlConcept> parents,
                              int level) {
        if (roleRow == null) return;
        if (roleRow.children == null) return;
        if (roleRow.concept == null) return;

        for (int i = 0; i < roleRow.children.size(); i++) {
            RoleRow child = roleRow.children.get(i);
            // Role rows and rows without a concept name are skipped together with their whole
            // subtree.
            if (child.isRole() || StringUtils.isEmpty(child.conceptName)) continue;
            // 无需考虑角色，默认角色处理
            MetaConcept metaConcept = conceptMap.get(child.conceptName);
            child.concept = (metaConcept != null ? metaConcept.getXbrlConcept() : null);
            if (child.concept == null) {
                continue;
            }
            // A concept already on the ancestor path is skipped with its subtree. For example,
            // sheet nesting A > B > A links A to B once and then stops, so no cycle is formed.
            if (parents.contains(child.concept)) continue;
            // 与父节点是同一个则不需要连接
            if (roleRow.concept == child.concept) continue;

            // The existing-arc check keeps repeated rows and repeated runs from adding the same
            // parent-child pair twice in this link.
            if (hasRelationship(linkSummary, roleRow.concept, child.concept)) {
                // 不需要再次添加
            } else {
                linkSummary.addRelationship(roleRow.concept, child.concept, QNameConstants.presentationArc,
                        "http://www.dalvibex.org/2003/arcrole/parent-child", Integer.toString((i + 1) * 10));
            }
            // 当前节点为角色则不需要递归
            if (!child.isRole()) {
                parents.push(child.concept);
                addChildArcs(child, linkSummary, parents, level + 1);
                parents.pop();
            }
        }
    }

    /**
     * Looks only at relationships starting from parent inside this extended link and compares
     * targets by identity, so arcs in other roles or linkbases do not count.
     */
    private boolean hasRelationship(ExtendedLinkSummary linkSummary, XbrlConcept parent, XbrlConcept child) {
        for (Relationship r : (List<Relationship>) (List) linkSummary.getRelationshipSet().getChildren(parent)) {
            if (r.toTarget() == child) return true;
        }
        return false;
    }

    /**
     * Reads column A (text), B (label), C (weight or "Role" marker) and D (concept name) from row
     * 1 on. The tree depth comes from the indentation in column A's cell style, and rows whose
     * column A cell is missing are skipped.
     */
    private List<RoleRow> readRoleTree(Sheet sheet) {
        List<RoleRow> roleRows = new ArrayList<>();
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) continue;
            Cell cell = row.getCell(0);
            if (cell == null) continue;

            String text = getCellText(row, 0); // 列报说明
            String label = getCellText(row, 1); // 中文标签
            String weight = getCellText(row, 2); // 权重，Role
            String concept = getCellText(row, 3); // 元素名称

            RoleRow roleRow = new RoleRow();
            roleRow.text = text;
            roleRow.label = label;
            roleRow.conceptName = concept;
            roleRow.sheetRow = r;
            roleRow.weight = weight;
            CellStyle style = cell.getCellStyle();
            roleRow.indent = (style != null ? (int) style.getIndention() : 0);
            roleRows.add(roleRow);

            // A row is a role when column C says "Role", ignoring case, and its text starts with
            // "["; the code is the text between the brackets, e.g. "[01]资产负债表" gives "01".
            if ("Role".equalsIgnoreCase(weight)) {
                if (text != null && text.startsWith("[")) {
                    roleRow.setRoleCode(text.substring(1, text.indexOf("]")));
                    roleRow.setRole(true);
                }
            }
        }

        List<RoleRow> roleSet = new ArrayList<>();

        // Stack of (indent, row) pairs for the rows seen so far on the current branch, searched
        // from the end by findParentRow.
        ArrayList<Pair<Integer, RoleRow>> stack = new ArrayList<>();
        for (RoleRow roleRow : roleRows) {
            if (roleRow.isRole()) {
                roleSet.add(roleRow);
            }
            // 按缩进查找父节点
            RoleRow parentRow = findParentRow(stack, roleRow);
            // Every row is pushed whether or not it found a parent, so it can become the parent of
            // the deeper rows that follow.
            if (parentRow == null) {
                stack.add(new Pair<>(roleRow.indent, roleRow));
            } else {
                parentRow.addChild(roleRow);
                stack.add(new Pair<>(roleRow.indent, roleRow));
            }
            // 移除缩进更深的节点
            for (int i = stack.size() - 1; i > -1; i--) {
                if (stack.get(i).getKey() > roleRow.indent) {
                    stack.remove(i);
                }
            }
        }
        // Only role rows are returned; non-role rows reach the caller only as descendants of a
        // role row.
        return roleSet;
    }

    /**
     * Reads a calculation sheet with three row kinds. Column A holds a role address and starts a
     * new role root. Column B title plus column F concept makes a total under the current role.
     * Column D label plus column F concept makes a summand, with column C as weight, under the
     * current total. Totals before any role and summands before any total are dropped.
     */
    private List<RoleRow> readRoleRows(Sheet sheet) {
        RoleRow roleRoot = null;
        RoleRow parent = null;
        List<RoleRow> roleSet = new ArrayList<>();
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) continue;

            String roleText = getCellText(row, 0); // 角色地址
            String title = getCellText(row, 1); // 列报说明-标签
            String weight = getCellText(row, 2); // 权重
            String label = getCellText(row, 3); // 一级标签-标签
            String concept = getCellText(row, 5); // 元素名称

            if (!StringUtils.isEmpty(roleText)) {
                roleRoot = new RoleRow();
                roleRoot.text = roleText;
                roleSet.add(roleRoot);
                roleRoot.setRole(true);
            } else if (!StringUtils.isEmpty(title) && !StringUtils.isEmpty(concept)) {
                RoleRow parentRow = new RoleRow();
                parentRow.text = title;
                parentRow.conceptName = concept;
                parent = parentRow;
                if (roleRoot != null) roleRoot.addChild(parentRow);
            } else if (!StringUtils.isEmpty(label) && !StringUtils.isEmpty(concept)) {
                RoleRow childRow = new RoleRow();
                childRow.text = label;
                childRow.conceptName = concept;
                childRow.weight = weight;
                if (parent != null) parent.addChild(childRow);
            }
        }
        return roleSet;
    }

    /**
     * Finds the nearest row whose indent is exactly one less. If a shallower entry is met first,
     * that row becomes the parent and filler entries are added for each skipped level. For
     * example, with stack [(0,R)] and a row at indent 3, entries (1,R) and (2,R) are added and R
     * is returned. Indent 0 means no parent.
     */
    private RoleRow findParentRow(ArrayList<Pair<Integer, RoleRow>> holder, RoleRow roleRow) {
        int indent = roleRow.indent;
        if (indent == 0) return null;
        int pGroup = indent - 1;
        for (int i = holder.size() - 1; i > -1; i--) {
            if (holder.get(i).getKey() == pGroup) return holder.get(i).getValue();
            if (holder.get(i).getKey() < pGroup) {
                // 最近的组
                RoleRow parent = holder.get(i).getValue();
                int minGroup = holder.get(i).getKey();
                for (int mg = minGroup + 1; mg <= pGroup; mg++) {
                    holder.add(new Pair<>(mg, parent));
                    if (mg == pGroup) {
                        return parent;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * One sheet row in a presentation or calculation tree, carrying the parsed cells plus the
     * concept and role type resolved while arcs are built.
     */
    static class RoleRow {
        /**
         * 地址
         */
        private String text;
        /**
         * 权重
         */
        private String weight;
        /**
         * conceptName is the prefixed name from the sheet, used as the key into conceptMap and
         * into the taxonomy.
         */
        private String label, conceptName;
        private String roleCode;
        /**
         * 行
         */
        int sheetRow;
        /**
         * 缩进
         */
        int indent;

        /**
         * Set while arcs are built; it stays null for rows whose name is unknown or unresolved,
         * and those rows are skipped.
         */
        private XbrlConcept concept;
        /**
         * Set by buildReport for role rows after getOrCreateRoleType.
         */
        public RoleType roleType;

        public String getRoleCode() {
            return roleCode;
        }

        public void setRoleCode(String roleCode) {
            this.roleCode = roleCode;
        }

        private boolean role;
        /**
         * Created on the first addChild, so null means no children, which callers check before
         * iterating.
         */
        private List<RoleRow> children;

        private RoleRow parent;

        @Override
        public String toString() {
            return sheetRow + ": " + text;
        }

        public boolean isRole() {
            return role;
        }

        public void setRole(boolean isRole) {
            this.role = isRole;
        }

        public void addChild(RoleRow childRow) {
            if (children == null) children = new ArrayList<>();
            childRow.parent = this;
            children.add(childRow);
        }

        /**
         * Used as the role definition text; whitespace is normalized only for non-empty text, and
         * null or empty text is returned as is.
         */
        String getNormalizedText() {
            if (!StringUtils.isEmpty(text)) {
                return XbrlHelper.normalizeWhitespace(text);
            }
            return text;
        }
    }

    /**
     * Fills the ID and role URI patterns with the codes and the row's role code. For example, the
     * default ID pattern with "ar", "2022-12-12" and "01" gives "ar_2022-12-12_01". A role type
     * already in the taxonomy is reused and only gains calculation-link use if it lacked it. A new
     * one is usable on calculation, presentation and definition links and is registered in both
     * the schema and the taxonomy, so later lookups by URI find it.
     */
    private RoleType getOrCreateRoleType(String roleUriFmt, String reportTypeCode, String industryCode,
                                         String version, RoleRow roleRow, XbrlSchema roleSchema) {
        String roleCode = roleRow.getRoleCode();
        String idFmt = getSettingOrDefault("角色定义", "ID", "[report_type]_[version_date]_[role_code]");
        String id = idFmt;
        id = StringUtils.replace(id, "[report_type]", reportTypeCode);
        id = StringUtils.replace(id, "[industry]", industryCode);
        id = StringUtils.replace(id, "[version_date]", version);
        id = StringUtils.replace(id, "[role_code]", roleCode);
        String definition = roleRow.getNormalizedText();

        String roleUri = roleUriFmt;
        roleUri = StringUtils.replace(roleUri, "[report_type]", reportTypeCode);
        roleUri = StringUtils.replace(roleUri, "[industry]", industryCode);
        roleUri = StringUtils.replace(roleUri, "[version_date]", version);
        roleUri = StringUtils.replace(roleUri, "[role_code]", roleCode);
        RoleType roleType = null;
        roleType = taxonomy.getRoleTypes().getSingle(roleUri);
        if (roleType == null) {
            roleType = roleSchema.createRoleType(roleUri, id);
            roleType.addUsedOn(QNameConstants.calculationLink);
            roleType.addUsedOn(QNameConstants.presentationLink);
            roleType.addUsedOn(QNameConstants.definitionLink);

            roleType.setDefinitionText(definition);

            roleSchema.addRoleType(roleType);
            taxonomy.getRoleTypes().add(roleType);
        } else {
            // 已有角色补充计算链接库的使用范围
            if (!roleType.canUsedOn(QNameConstants.calculationLink)) {
                roleType.addUsedOn(QNameConstants.calculationLink);
            }
        }
        return roleType;
    }

    /**
     * Concept-sheet rows keyed by prefixed name, kept across workbooks; a later row with the same
     * name replaces the earlier entry.
     */
    private Map<String, MetaConcept> conceptMap = new HashMap<>();

    /**
     * Reads every sheet whose name contains a '|'-separated concept-list hint. Tuple sheets are
     * read after the map is complete because readTuples finds both tuples and their children
     * through it.
     */
    private void loadConcepts(Workbook workbook) {
        String conceptSheetName = getSettingOrDefault("工作表", "元素清单", "元素清单");
        List<MetaConcept> metaList = new ArrayList<>();
        for (String name : StringUtils.split(conceptSheetName, '|')) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                if (!sheet.getSheetName().contains(name)) continue;
                metaList.addAll(readConcepts(workbook, sheet));
            }
        }
        for (MetaConcept concept : metaList) {
            conceptMap.put(concept.getConceptName(), concept);
        }

        // 元组
        String tupleSheetName = getSettingOrDefault("工作表", "元组模型", "元组结构");
        for (String name : StringUtils.split(tupleSheetName, '|')) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                if (!sheet.getSheetName().contains(name)) continue;
                readTuples(metaList, sheet);
            }
        }
    }

    /**
     * Removes the bracketed section-header keys that loadBuildSetting stores with each section,
     * walking backwards so removals do not shift entries not yet visited.
     */
    private List<String> listKeys(String section) {
        List<String> reportTypes = setting.getBuildSetting().getKeys(section);
        for (int i = reportTypes.size() - 1; i > -1; i--) {
            String value = reportTypes.get(i);
            if (value.startsWith("[")) {
                reportTypes.remove(i);
                continue;
            }
        }
        return reportTypes;
    }

    /**
     * One label linkbase for one language of one concept-pool prefix; the language is recognized
     * by the settings key or by the language code.
     */
    class LabelSource {
        public boolean isChinese() {
            if ("中文".equals(key) || "zh".equals(lang) || "cn".equals(lang)) return true;
            return false;
        }

        public boolean isEnglish() {
            if ("英文".equals(key) || "en".equals(lang)) return true;
            return false;
        }

        /**
         * Lazily finds or creates the default-role label link in this source's linkbase and wraps
         * it, so linkbase must be set before this is called.
         */
        public ExtendedLinkSummary getLabelSummary() {
            if (summary == null) {
                ExtendedLink link = linkbase.getExtendedLink(QNameConstants.labelLink,
                        "http://www.dalvibex.org/2003/role/link");
                if (link == null) {
                    link = linkbase.createExtendedLink(QNameConstants.labelLink);
                    linkbase.appendChild(link);
                }
                summary = new ExtendedLinkSummary(link, taxonomy);
            }
            return summary;
        }

        String lang;
        String key;
        // 标签链接库路径
        String labelPath;
        Linkbase linkbase;
        private ExtendedLinkSummary summary;
    }

    /**
     * Reset by each readConcepts call and keyed by pool prefix; each list holds one source per
     * configured language.
     */
    private Map<String, List<LabelSource>> labelSources;
    /**
     * Source for concept-code labels; readConcepts assigns it while looping over pool prefixes, so
     * the last prefix that reaches that step defines its path.
     */
    private LabelSource codeLabelSource;
    /**
     * Role of the code labels; its role type is looked up in the taxonomy rather than created.
     */
    public static final String codeLabelURI = "http://eid.csrc.gov.cn/cor/role/codeLabel";

    private List<MetaConcept> readConcepts(Workbook workbook, Sheet sheet) {
        List<MetaConcept> metaList = new ArrayList<>();
        List<HeaderCell> headerCells = new ArrayList<>();
        headerCells.add(new HeaderCell("元素编码", 0));
        headerCells.add(new HeaderCell("元素名称", 1));
        headerCells.add(new HeaderCell("数据类型", 2));
        headerCells.add(new HeaderCell("时期类型", 3));
        headerCells.add(new HeaderCell("余额方向", 4));
        headerCells.add(new HeaderCell("抽象元素", 5));
        headerCells.add(new HeaderCell("中文标签", 6));
        headerCells.add(new HeaderCell("英文标签", 7));
        headerCells.add(new HeaderCell("简洁标签", 8));

        Set<String> prefixes = new HashSet<>();
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            String conceptName = getCellText(row, 1);
            if (StringUtils.isEmpty(conceptName)) continue;
            MetaConcept metaConcept = new MetaConcept();
            metaConcept.setRowIndex(r);
            metaConcept.setConceptName(conceptName);
            metaConcept.setConceptCode(getCellText(row, 0));
            metaConcept.setConceptType(getCellText(row, 2));
            metaConcept.setPeriodType(getCellText(row, 3));
            metaConcept.setBalance(getCellText(row, 4));
            metaConcept.setConceptLabel(getCellText(row, 6));
            metaConcept.setEnglishLabel(getCellText(row, 7));
            metaConcept.setTerseLabel(getCellText(row, 8));
            metaList.add(metaConcept);
            int pos = conceptName.indexOf(":");
            if (pos != -1) prefixes.add(conceptName.substring(0, pos));
        }

        // 配置自建元素
        String localPrefix = setting.getBuildSetting().getValue("元素池", "元素池命名空间前缀");
        Map<String, String> namespaces = new HashMap<>();
        labelSources = new HashMap<>();
        for (String prefix : StringUtils.split(localPrefix, ',')) {
            String value = setting.getBuildSetting().getValue("元素池", prefix + ".命名空间");
            if (StringUtils.isEmpty(value)) {
                System.err.println(prefix + ".命名空间 未配置");
                continue;
            }

            // 标签
            String labelFmt = setting.getBuildSetting().getValue("元素池", prefix + ".标签目录");
            if (!StringUtils.isEmpty(labelFmt)) {
                for (String name : listKeys("语言")) {
                    if (name.startsWith("[")) continue;
                    // A language key without a code uses its own name as the code, e.g. "中文" with
                    // no value gives the path with [lang] replaced by "中文".
                    String langCode = getSettingOrDefault("语言", name, name); // 未定义语言 则为 语言名称
                    String labelPath = StringUtils.replace(labelFmt, "[lang]", langCode);
                    LabelSource labelSource = new LabelSource();
                    labelSource.labelPath = labelPath;
                    labelSource.lang = langCode;
                    labelSource.key = name;
                    List<LabelSource> labelSources = this.labelSources.get(prefix);
                    if (labelSources == null) {
                        labelSources = new ArrayList<>();
                        this.labelSources.put(prefix, labelSources);
                    }
                    labelSources.add(labelSource);
                }
            }
            codeLabelSource = new LabelSource();
            codeLabelSource.labelPath = StringUtils.replace(labelFmt, "[lang]", "code");
            codeLabelSource.lang = "zh-CN";
            codeLabelSource.key = "编码";

            namespaces.put(prefix, value);
            // A schema is created only when the taxonomy has no schema for this namespace. With no
            // schema file configured, the prefix is still in namespaces, but resolveConcept finds
            // no schema and returns null for its concepts.
            if (taxonomy.getSchema(value) == null) { // 配置元素
                String schemaLocation = setting.getBuildSetting().getValue("元素池", prefix + ".模式文件");
                if (StringUtils.isEmpty(schemaLocation)) {
                    System.err.println(prefix + ".模式文件 未配置");
                    continue;
                } else {
                    createSchema(prefix, value, schemaLocation);
                }
            }

        }

        Set<String> referencedPrefixes = new HashSet<>();
        // Upstream prefixes load their schema from the configured location instead of creating
        // one, and their concepts are only looked up, never created.
        String referencePrefix = setting.getBuildSetting().getValue("元素池", "引用上游标准");
        if (!StringUtils.isEmpty(referencePrefix)) {
            for (String prefix : StringUtils.split(referencePrefix, ',')) {
                referencedPrefixes.add(prefix);
                String value = setting.getBuildSetting().getValue("元素池", prefix + ".命名空间");
                if (StringUtils.isEmpty(value)) {
                    System.err.println(prefix + ".命名空间 未配置");
                } else {
                    namespaces.put(prefix, value);

                    if (taxonomy.getSchema(value) == null) { // 配置元素
                        String schemaLocation = setting.getBuildSetting().getValue("元素池", prefix + ".模式文件");
                        if (StringUtils.isEmpty(schemaLocation)) {
                            System.err.println(prefix + ".模式文件 未配置");
                        } else {
                            if (loadSchema(prefix, value, schemaLocation) == null) {
                                System.err.println(schemaLocation + " 加载失败");
                            }
                        }
                    }
                }
            }
        }

        // 补充数据
        Set<String> logPrefix = new HashSet<>();
        // Concepts under upstream prefixes get their abstract flag written to column F. Monetary
        // items whose taxonomy balance differs from column E, ignoring case, also get column E
        // overwritten with the taxonomy value, so the sheet follows the upstream standard. Names
        // without a prefix are skipped.
        for (MetaConcept metaConcept : metaList) {
            String conceptName = metaConcept.getConceptName();
            int pos = conceptName.indexOf(":");
            if (pos == -1) {
                continue;
            }
            String prefix = conceptName.substring(0, pos);
            if (referencedPrefixes.contains(prefix)) {
                // 必须引用过来的
                if (metaConcept.getXbrlConcept() == null) metaConcept.setXbrlConcept(taxonomy.getConcept(metaConcept.getConceptName()));
                // 判断余额方向
                if (metaConcept.getXbrlConcept() != null && metaConcept.getRowIndex() > 0) {
                    Row row = sheet.getRow(metaConcept.getRowIndex());
                    // With RETURN_NULL_AND_BLANK a missing cell comes back as null, so it is
                    // created before the value is written.
                    Cell cell = row.getCell(5, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK);
                    if (cell == null) {
                        cell = row.createCell(5);
                    }
                    cell.setCellValue(metaConcept.getXbrlConcept().isAbstract());

                    if (metaConcept.getXbrlConcept().isMonetaryItem() &&
                            (metaConcept.getXbrlConcept().getBalance() != BalanceType.None) &&
                            !StringUtils.equalsIgnoreCase(
                                    metaConcept.getXbrlConcept().getBalance().toString(), metaConcept.getBalance())) {
                        cell = row.getCell(4, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK);
                        if (cell == null) {
                            cell = row.createCell(4);
                        }
                        cell.setCellValue(metaConcept.getXbrlConcept().getBalance().toString());
                    }
                }

                continue;
            }
            String ns = namespaces.get(prefix);
            // A prefix with no namespace is logged once; logPrefix records every prefix seen so
            // repeated rows stay quiet.
            if (StringUtils.isEmpty(ns)) {
                if (!logPrefix.contains(prefix)) {
                    System.err.println("prefix 命名空间未找到" + prefix);
                }
                logPrefix.add(prefix);
                continue;
            }
            logPrefix.add(prefix);

            // resolveConcept finds or creates the concept, and the abstract flag is written to
            // column F for rows read from this sheet.
            XbrlConcept concept = resolveConcept(metaConcept, ns);
            if (concept != null && metaConcept.getRowIndex() > 0) {
                Row row = sheet.getRow(metaConcept.getRowIndex());
                Cell cell = row.getCell(5, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK);
                if (cell == null) {
                    cell = row.createCell(5);
                }
                cell.setCellValue(concept.isAbstract());
            }
        }

        // All label linkbases are opened or created before any label is added; a failure leaves
        // the source's linkbase null, and addLabel then skips it.
        for (List<LabelSource> labelSources : labelSources.values()) {
            for (LabelSource labelSource : labelSources) {
                Linkbase linkbase = getOrCreateLabelLinkbase(labelSource.labelPath);
                if (linkbase != null) {
                    labelSource.linkbase = linkbase;
                } else {
                    System.err.println("标签链接库创建失败：" + labelSource.labelPath);
                }
            }
        }
        // 生成标签

        boolean hasCode = false;
        // The code-label linkbase is created only when at least one row has a code, which keeps an
        // empty code file out of the taxonomy.
        for (MetaConcept metaConcept : metaList) {
            if (!StringUtils.isEmpty(metaConcept.getConceptCode())) {
                hasCode = true;
                break;
            }
        }
        if (hasCode) {
            codeLabelSource.linkbase = getOrCreateLabelLinkbase(codeLabelSource.labelPath);
            RoleType roleType = taxonomy.getRoleTypes().getSingle(codeLabelURI);
            // The roleRef is added only if the code label role type exists in the loaded taxonomy.
            if (roleType != null) codeLabelSource.linkbase.addRoleRef(roleType);
        }

        for (MetaConcept metaConcept : metaList) {
            addLabels(metaConcept, this.labelSources);
        }
        return metaList;
    }


    /**
     * Column A names a tuple that must already be in conceptMap, and that row's column B is stored
     * as its model. Following rows with empty column A list child names in column B. After an
     * unknown tuple name, tuple becomes null, so its child rows are logged or dropped rather than
     * attached to the previous tuple.
     */
    private void readTuples(List<MetaConcept> metaList, Sheet sheet) {
        List<HeaderCell> headerCells = new ArrayList<>();
        headerCells.add(new HeaderCell("元组元素", 0));
        headerCells.add(new HeaderCell("子元素", 1));
        headerCells.add(new HeaderCell("最小次数", 2));
        headerCells.add(new HeaderCell("最大次数", 3));
        headerCells.add(new HeaderCell("元素标签", 4));

        Map<String, MetaConcept> metaMap = conceptMap;
        List<MetaConcept> tuples = new ArrayList<>();
        MetaConcept tuple = null;
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            String conceptName = getCellText(row, 0);
            if (!StringUtils.isEmpty(conceptName)) {
                tuple = metaMap.get(conceptName);
                if (tuple == null) {
                    System.err.println("tuple 在元素清单未找到：" + conceptName);
                    continue;
                }
                tuple.setTupleModel(getCellText(row, 1));
                tuples.add(tuple);
            } else {
                String item = getCellText(row, 1);
                MetaConcept child = metaMap.get(item);
                if (child == null) {
                    System.err.println("tuple child 在元素清单未找到：" + item + " @" + (tuple != null ? tuple.getConceptLabel() : ""));
                } else {
                    if (tuple != null) tuple.appendChild(child);
                }
            }
        }

        // Tuples that end up with no children are reported and get no content model.
        for (MetaConcept metaConcept : tuples) {
            if (metaConcept.getChildren() == null || metaConcept.getChildren().isEmpty()) {
                System.err.println("tuple 无子项 ：" + metaConcept.getConceptName() + " " + metaConcept.getConceptLabel());
                continue;
            }
            buildTupleType(metaConcept, metaMap);
        }

    }

    private static final QName anyTypeName = IQName.getQName("anyType", "http://www.w3.org/2001/XMLSchema");
    private static final QName tupleAttrsName = IQName.getQName("tupleAttrs", "http://www.dalvibex.org/2003/instance");
    /**
     * Entry URI for the generated DTS root; buildDts maps it to an in-memory schema, so nothing is
     * fetched from it.
     */
    public static final String VERSION_XSD_SCHEMA_LOCATION = "http://www.taxonomy-tool.example/version.xsd";
    /**
     * Only tuples with a resolved concept and no schema type yet are given one, so loaded or
     * already-built tuples are left untouched and repeated calls do nothing. The built type is
     * complex content restricting anyType, carrying the tupleAttrs attribute group, with a
     * sequence of element references to the children in sheet order.
     */
    private void buildTupleType(MetaConcept tuple, Map<String, MetaConcept> metaMap) {
        if (tuple.getXbrlConcept() == null) return;
        if (tuple.getXbrlConcept().getSchemaType() != null) return;

        PrefixLocalName name = new PrefixLocalName();
        XmlHelper.split(tuple.getConceptName(), name);

        // 创建结构
        XbrlSchema schema = tuple.getXbrlConcept().getSchema();
        XmlSchemaComplexType schemaType = new XmlSchemaComplexType(schema, false);
        tuple.getXbrlConcept().setSchemaType(schemaType);
        // 限制

        XmlSchemaComplexContent contentModel = new XmlSchemaComplexContent();
        contentModel.setMixed(false);
        schemaType.setContentModel(contentModel);

        XmlSchemaComplexContentRestriction ccRestriction = new XmlSchemaComplexContentRestriction();
        ccRestriction.setBaseTypeName(anyTypeName);
        contentModel.setContent(ccRestriction);

        XmlSchemaAttributeGroupRef attributeGroupRef = new XmlSchemaAttributeGroupRef(schema);
        attributeGroupRef.setRefName(tupleAttrsName);
        ccRestriction.getAttributes().add(attributeGroupRef);

        XmlSchemaSequence sequence = new XmlSchemaSequence();
        ccRestriction.setParticle(sequence);
        // Children that are missing from conceptMap or unresolved are left out of the sequence
        // without notice.
        for (String childConceptName : tuple.getChildren()) {
            MetaConcept meta = metaMap.get(childConceptName);
            if (meta == null) continue;
            if (meta.getXbrlConcept() == null) continue;
            XbrlConcept particle = new XbrlConcept(schema, false);
            particle.getRef().setTargetQName(meta.getXbrlConcept().getQName());
            sequence.getItems().add(particle);

            // 添加前缀及对应命名空间、schema 引入
            String ns = meta.getXbrlConcept().getQName().getNamespaceURI();

            // The child's namespace prefix is declared in the tuple's schema so the element
            // reference can be written with a prefix.
            String prefix = taxonomy.getPrefixOfNamespaceURI(ns);
            if (!StringUtils.isEmpty(prefix)) {
                schema.getNamespaceContext().add(prefix, ns);
            }

            // A child declared in another schema needs that schema imported, or the element
            // reference could not be resolved.
            XbrlSchema refSchema = meta.getXbrlConcept().getSchema();
            if (refSchema != schema) {
                schema.importCoreSchema(refSchema, ns, refSchema.getSourceURI());
            }
        }
    }

    /**
     * Picks the Chinese and English sources for the concept's own prefix. If the prefix has none
     * and exactly one pool is configured, that pool's sources are used, so concepts from an
     * upstream prefix get labels in the single local pool. With several pools and no match, the
     * concept is reported and gets no labels.
     */
    private void addLabels(MetaConcept metaConcept, Map<String, List<LabelSource>> zhLabelSources) {
        // 添加标签 中文、英文、code、简洁
        if (metaConcept.getXbrlConcept() == null) return;
        String conceptName = metaConcept.getConceptName();

        LabelSource zhLs = null, enLs = null;

        int pos = conceptName.indexOf(":");
        if (pos == -1) return;
        String prefix = conceptName.substring(0, pos);
        List<LabelSource> labelSources = zhLabelSources.get(prefix);
        if (labelSources != null) {
            for (LabelSource labelSource : labelSources) {
                if (labelSource.isChinese()) {
                    zhLs = labelSource;
                } else if (labelSource.isEnglish()) {
                    enLs = labelSource;
                }
            }
        }

        // The size check limits the fallback to a single pool, so the choice between pools is
        // never guessed.
        if (zhLs == null && zhLabelSources.size() == 1) {
            for (List<LabelSource> labelSources2 : zhLabelSources.values()) {
                for (LabelSource labelSource : labelSources2) {
                    if (labelSource.isChinese()) {
                        zhLs = labelSource;
                    } else if (labelSource.isEnglish()) {
                        enLs = labelSource;
                    }
                }
            }
        }

        if (zhLs == null) {
            System.err.println("中文标签链接库未找到：" + metaConcept.getConceptName());
            return;
        }

        addLabel(metaConcept, metaConcept.getConceptLabel(), "zh-CN", zhLs, "http://www.dalvibex.org/2003/role/label");
        addLabel(metaConcept, metaConcept.getEnglishLabel(), "en", enLs, "http://www.dalvibex.org/2003/role/label");
        if (!StringUtils.isEmpty(metaConcept.getTerseLabel())) {
            addLabel(metaConcept, metaConcept.getTerseLabel(), "zh-CN", zhLs,
                    "http://www.dalvibex.org/2003/role/terseLabel");
        }
        // The code label is written with the zh-CN language into the code source's linkbase;
        // addLabel skips it when the code is empty or that linkbase was not created.
        addLabel(metaConcept, metaConcept.getConceptCode(), "zh-CN", codeLabelSource, codeLabelURI);
    }

    /**
     * Skips null concepts, empty values and sources without a linkbase. It first searches every
     * label relationship set in the taxonomy for a label of this concept with the same language
     * and role, and if one exists replaces its text instead of adding another. Reruns therefore
     * update labels wherever they live rather than duplicating them.
     */
    private void addLabel(MetaConcept metaConcept, String labelValue, String lang, LabelSource ls, String role) {
        if (metaConcept.getXbrlConcept() == null) return;
        if (StringUtils.isEmpty(labelValue)) return;
        if (ls == null) return;
        XbrlConcept concept = metaConcept.getXbrlConcept();

        if (ls.linkbase == null) return; // 未配置链接库
        // 检查标签是否存在、不存在则创建
        // 已存在相同语言和角色的标签则更新其内容
        Iterator<RelationshipSet> it = taxonomy.getLabelRelationships().iterator();
        while (it.hasNext()) {
            for (Relationship r : (List<Relationship>) (List) it.next().getChildren(concept)) {
                if (!(r.toTarget() instanceof Label)) continue;
                Label oldLab = (Label) r.toTarget();
                if (!StringUtils.equals(lang, oldLab.getLang())) continue;
                if (StringUtils.equals(role, oldLab.getRole())) {
                    // 修改
                    oldLab.setInnerText(labelValue);
                    return;
                }
            }
        }

        // New labels go into the source's own default-role link, reusing the concept's locator
        // there when one exists, found by concept id.
        ExtendedLinkSummary labelSummary = ls.getLabelSummary();
        ExtendedLink extendedLink = labelSummary.getExtendedLink();
        List<?> arcends = labelSummary.getArcEnds(concept.getId());
        Loc loc = null;
        if (arcends != null && arcends.size() > 0 && arcends.get(0) instanceof Loc) {
            loc = (Loc) arcends.get(0);
        }
        if (loc == null) {
            loc = extendedLink.createLoc(concept, concept.getId());
            extendedLink.appendChild(loc);
        }
        // Label ids are "lbl_" plus the concept id, with "_terse" or "_code" added for those
        // roles. For example, concept id "abc_Revenue" gives "lbl_abc_Revenue" and
        // "lbl_abc_Revenue_terse". Standard Chinese and English labels share the plain id but go
        // to different language linkbases.
        String labelId = "lbl_" + concept.getId();

        if ("http://www.dalvibex.org/2003/role/terseLabel".equals(role)) {
            labelId += "_terse";
        } else if (role.contains("code")) {
            labelId += "_code";
        }
        // The label's xml:lang and text are set before it is appended to the extended link.
        Label label = (Label) extendedLink.createResource(QNameConstants.label, labelId, role);
        label.setAttribute(QNameConstants.xmlLang, lang);
        label.setInnerText(labelValue);

        extendedLink.appendChild(label);

        // The concept-label arc joins the locator's xlink label to the new label's. It is
        // registered in the summary so a later label for the same concept finds the locator
        // through getArcEnds.
        Arc labelArc = extendedLink.createArc(QNameConstants.labelArc,
                "http://www.dalvibex.org/2003/arcrole/concept-label", "1.0");
        labelArc.setFrom(loc.getLabel());
        labelArc.setTo(label.getLabel());
        extendedLink.appendChild(labelArc);
        labelSummary.addRelationship(loc, label, labelArc);

    }

    /**
     * Returns the raw settings value, which callers treat as missing when it is null or empty.
     */
    private String getSetting(String section, String group) {
        return setting.getBuildSetting().getValue(section, group);
    }

    /**
     * An empty string counts as unset, so a blank settings cell also yields the default.
     */
    private String getSettingOrDefault(String section, String group, String defaultValue) {
        String rt = setting.getBuildSetting().getValue(section, group);
        if (StringUtils.isEmpty(rt)) return defaultValue;
        return rt;
    }

    /**
     * Returns the linkbase already registered at this path, or creates a document holding a
     * linkbase with one default-role label link and registers it so saveDocuments writes it. Any
     * throwable is printed and turned into null.
     */
    private Linkbase getOrCreateLabelLinkbase(String path) {
        try {
            Linkbase linkbase = XbrlHelper.getLinkbase(taxonomy.getDocument(path));
            if (linkbase != null) return linkbase;
            XbrlDocument doc = new XbrlDocument(path, taxonomy.getNameTable());
            linkbase = doc.createLinkbase();
            doc.appendChild(linkbase);
            ExtendedLink extendedLink = linkbase.createExtendedLink(QNameConstants.labelLink);
            extendedLink.setRole("http://www.dalvibex.org/2003/role/link");
            linkbase.appendChild(extendedLink);

            taxonomy.addDocument(doc);
            return linkbase;
        } catch (Throwable e) {
            System.err.println(e);
            return null;
        }
    }

    /**
     * Returns the existing linkbase at the path, or registers a new document with an empty
     * linkbase; extended links are added later, one per role, by the arc builders.
     */
    private Linkbase getOrCreateLinkbase(String path, QName linkName) {
        try {
            Linkbase linkbase = XbrlHelper.getLinkbase(taxonomy.getDocument(path));
            if (linkbase != null) return linkbase;
            XbrlDocument doc = new XbrlDocument(path, taxonomy.getNameTable());
            linkbase = doc.createLinkbase();
            doc.appendChild(linkbase);
            taxonomy.addDocument(doc);
            return linkbase;
        } catch (Throwable e) {
            System.err.println("创建失败：" + path + e);
            return null;
        }
    }

    /**
     * Resolves a prefixed name in three steps: a concept in the taxonomy by local name and
     * namespace, then an element declared in the namespace's schema, then a new concept added to
     * that schema. For example, "abc:Revenue" gets local name "Revenue" and id "abc_Revenue". Null
     * comes back only when the namespace has no schema.
     */
    private XbrlConcept resolveConcept(MetaConcept metaConcept, String ns) {
        PrefixLocalName name = new PrefixLocalName();
        XmlHelper.split(metaConcept.getConceptName(), name);
        String localName = name.localName;

        XbrlConcept concept = taxonomy.getConcept(localName, ns);
        if (concept != null) {
            metaConcept.setXbrlConcept(concept);
            return concept;
        }
        XbrlSchema schema = taxonomy.getSchema(ns);
        if (schema == null) return null;
        XmlSchemaElement xsdElm = schema.getElementByName(schema.createQName(ns, localName));
        if (xsdElm instanceof XbrlConcept) {
            XbrlConcept c = (XbrlConcept) xsdElm;
            metaConcept.setXbrlConcept(c);
            return c;
        }

        concept = new XbrlConcept(schema, true);
        concept.setName(localName);
        concept.setId(StringUtils.replace(metaConcept.getConceptName(), ":", "_"));
        concept.setSubstitutionGroup(QNameConstants.Item);
        concept.setNillable(true);

        // 设置 schemaType
        String conceptType = metaConcept.getConceptType();
        // Types are matched ignoring case. "tuple" gets no type name here, because buildTupleType
        // later attaches an anonymous complex type to it.
        boolean isItem = true;
        if ("tuple".equalsIgnoreCase(conceptType)) {
            isItem = false;
            concept.setSubstitutionGroup(QNameConstants.Tuple);
        } else if ("String".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item);
            concept.setSchemaTypeName(QNameConstants.stringItemType);
        } else if ("Abstract".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item); // 抽象类型
            concept.setSchemaTypeName(QNameConstants.stringItemType);
            concept.setAbstract(true);
        } else if ("Monetary".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item);
            concept.setSchemaTypeName(QNameConstants.monetaryItemType);
        } else if ("Decimal".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item);
            concept.setSchemaTypeName(QNameConstants.decimalItemType);
        } else if ("Date".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item);
            concept.setSchemaTypeName(QNameConstants.dateItemType);
        } else if ("DateTime".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item);
            concept.setSchemaTypeName(QNameConstants.dateTimeItemType);
        } else if ("Boolean".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item);
            concept.setSchemaTypeName(QNameConstants.booleanItemType);
        } else if ("Integer".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item);
            concept.setSchemaTypeName(QNameConstants.integerItemType);
        } else if ("Pure".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item);
            concept.setSchemaTypeName(QNameConstants.pureItemType);
        } else if ("Shares".equalsIgnoreCase(conceptType)) {
            concept.setSubstitutionGroup(QNameConstants.Item);
            concept.setSchemaTypeName(QNameConstants.sharesItemType);
        } else {
            boolean handled = false;
            // Other names are first tried as a dimension-schema item type by lower-casing the
            // first letter and adding "ItemType", e.g. "Percent" becomes "percentItemType".
            IQName type1 = IQName.get("http://dalvibex.org/2006/xbrldi",
                    StringUtils.uncapitalize(conceptType) + "ItemType");
            XbrlSchema dimSchema = XbrlLoader.getXbrlCore().getSchema("http://dalvibex.org/2006/xbrldi");
            if (dimSchema != null) {
                XmlSchemaType targetType = (XmlSchemaType) dimSchema.getSchemaTypes().get(type1);
                if (targetType != null) {
                    concept.setSchemaTypeName(type1);
                    handled = true;
                }
            }
            if (!handled && StringUtils.contains(conceptType, ":")) {
                // 按前缀查找类型
                int pos = conceptType.indexOf(":");
                // A "prefix:name" type is resolved through the taxonomy's prefix map, first in a
                // taxonomy schema and then in a core schema. The defining schema is imported so
                // the new concept's type reference resolves, and a core schema is also added to
                // the taxonomy.
                String customPrefix = conceptType.substring(0, pos);
                String nsUri = taxonomy.getNamespaceOfPrefix(customPrefix);
                if (!StringUtils.isEmpty(nsUri)) {
                    type1 = IQName.get(nsUri, conceptType.substring(pos + 1));
                    XbrlSchema schema1 = taxonomy.getSchema(nsUri);

                    if (schema1 != null) {
                        XmlSchemaType targetType = (XmlSchemaType) schema1.getSchemaTypes().get(type1);
                        if (targetType != null) {
                            concept.setSchemaTypeName(type1);
                            // 导入
                            schema.importCoreSchema(schema1, nsUri, schema1.getBaseURI());
                            handled = true;
                        }
                    }
                    if (!handled) {
                        XbrlSchema coreSchema = XbrlLoader.getXbrlCore().getSchema(nsUri);
                        if (coreSchema != null) {
                            XmlSchemaType targetType = (XmlSchemaType) coreSchema.getSchemaTypes()
                                    .get(type1);
                            if (targetType != null) {
                                concept.setSchemaTypeName(type1);
                                // 导入
                                schema.importCoreSchema(coreSchema, nsUri, coreSchema.getBaseURI());
                                handled = true;
                                taxonomy.add(coreSchema);
                            }
                        }
                    }
                }

            }
            // A type that matches nothing becomes a string item rather than leaving the concept
            // untyped.
            if (!handled) concept.setSchemaTypeName(QNameConstants.stringItemType); // 无法识别类型的默认填字符串
        }
        // Items default to duration; only "instant" in column D, ignoring case, gives instant. A
        // balance is set only for monetary items with a non-empty column E, since balance applies
        // to monetary types.
        if (isItem) {
            concept.setPeriodType(PeriodType.Duration);
            if ("instant".equalsIgnoreCase(metaConcept.getPeriodType())) {
                concept.setPeriodType(PeriodType.Instant);
            }

            if (QNameConstants.monetaryItemType.equals(concept.getSchemaTypeName())) {
                if (!StringUtils.isEmpty(metaConcept.getBalance())) {
                    concept.setBalance(metaConcept.getBalance());
                }
            }
        }
        // The containment check keeps a concept from being listed twice in the schema's items.
        if (!schema.getItems().contains(concept)) {
            schema.getItems().add(concept);
        }
        metaConcept.setXbrlConcept(concept);
        return concept;
    }

    /**
     * Loads the schema into this taxonomy with a URL resolver and registers its role and arcrole
     * types so later getSingle lookups find them; returns null when the loaded document is not a
     * schema.
     */
    private XbrlSchema loadSchema(String prefix, String ns, String schemaLocation) {
        XbrlLoader loader = XbrlLoader.create(taxonomy);
        loader.getHandlerContext().setXmlResolver(new XbrlUrlResolver());
        loader.load(schemaLocation);
        IXbrlDocument schemaDoc = loader.getDocument(schemaLocation);
        if (schemaDoc instanceof XbrlSchema) {
            XbrlSchema schema = (XbrlSchema) schemaDoc;
            taxonomy.add(schema);

            for (RoleType roleType : schema.getRoleTypes()) {
                taxonomy.getRoleTypes().add(roleType);
            }
            for (ArcroleType arcroleType : schema.getArcroleTypes()) {
                taxonomy.getArcroleTypes().add(arcroleType);
            }

            return schema;
        }
        return null;
    }

    /**
     * Creates a schema with the target namespace and prefix bindings for the namespace, xlink,
     * link and xbrli, and imports the instance and linkbase core schemas. The dimension schema is
     * imported only when the core set has it. The new schema is registered with the taxonomy so
     * saveDocuments writes it.
     */
    private XbrlSchema createSchema(String prefix, String ns, String schemaPath) {
        XbrlSchema schema = new XbrlSchema(schemaPath);

        schema.setTargetNamespace(ns);
        schema.getNamespaceContext().add(prefix, ns);
        schema.getNamespaceContext().add("xlink", "http://www.w3.org/1999/xlink");
        schema.getNamespaceContext().add("link", "http://www.dalvibex.org/2003/linkbase");
        schema.getNamespaceContext().add("xbrli", "http://www.dalvibex.org/2003/instance");

        XmlSchemaImport instanceSchema = new XmlSchemaImport(schema);
        instanceSchema.setNamespace("http://www.dalvibex.org/2003/instance");
        instanceSchema.setSchemaLocation("http://www.dalvibex.org/2003/xbrl-instance-2003-12-31.xsd");
        instanceSchema.setSchema(XbrlExtHelper.getSchema(XbrlLoader.getXbrlCore(), "http://www.dalvibex.org/2003/instance"));
        schema.getExternals().add(instanceSchema);
        taxonomy.add(instanceSchema.getSchema());

        XmlSchemaImport linkbaseSchema = new XmlSchemaImport(schema);
        linkbaseSchema.setNamespace("http://www.dalvibex.org/2003/linkbase");
        linkbaseSchema.setSchemaLocation("http://www.dalvibex.org/2003/xbrl-linkbase-2003-12-31.xsd");
        linkbaseSchema.setSchema(XbrlExtHelper.getSchema(XbrlLoader.getXbrlCore(), "http://www.dalvibex.org/2003/linkbase"));
        schema.getExternals().add(linkbaseSchema);
        taxonomy.add(linkbaseSchema.getSchema());

        XmlSchemaImport xdtSchema = new XmlSchemaImport(schema);
        xdtSchema.setNamespace("http://dalvibex.org/2005/xbrldt");
        xdtSchema.setSchemaLocation("http://www.dalvibex.org/2005/xbrldt-2005.xsd");
        xdtSchema.setSchema(XbrlExtHelper.getSchema(XbrlLoader.getXbrlCore(), "http://dalvibex.org/2005/xbrldt"));
        // 不存在则不添加
        if (xdtSchema.getSchema() != null) {
            schema.getExternals().add(xdtSchema);
        }
        taxonomy.add(xdtSchema.getSchema());

        schema.setElementFormDefault(XmlSchemaForm.QUALIFIED);
        schema.setAttributeFormDefault(XmlSchemaForm.UNQUALIFIED);

        taxonomy.add(schema);
        return schema;
    }


    private void collectXdmFiles(File dir, List<XdmFile> result) throws IOException {
        if (!dir.exists()) {
            return;
        }
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                String name = file.getName();
                if (name.endsWith(".xml")) {
                    Pair<String, String> typeUri = XbrlHelper.getLinkbaseType(file.getCanonicalPath());
                    String type = typeUri != null ? typeUri.getKey() : null;
                    if (StringUtils.isEmpty(type)) continue;

                    XdmFile xdmFile = new XdmFile();
                    xdmFile.setFileType(type);
                    String filePath = file.getCanonicalPath();
                    xdmFile.setFilePath(filePath);
                    String uri = filePath.substring(setting.getExportXbrlHome().length());
                    if (uri.startsWith("/") || uri.startsWith("\\")) uri = uri.substring(1);
                    uri = StringUtils.replace(uri, "http" + File.separator, "http://");
                    uri = StringUtils.replace(uri, File.separator, "/");
                    xdmFile.setLocation(uri);
                    xdmFile.setFilePath(file.getCanonicalPath());
                    result.add(xdmFile);
                } else if (name.endsWith(".xsd")) {
                    XdmFile xdmFile = new XdmFile();
                    xdmFile.setFileType("xsd");
                    String filePath = file.getCanonicalPath();
                    xdmFile.setFilePath(filePath);
                    String uri = filePath.substring(setting.getExportXbrlHome().length());
                    if (uri.startsWith("/") || uri.startsWith("\\")) uri = uri.substring(1);
                    uri = StringUtils.replace(uri, "http" + File.separator, "http://");
                    uri = StringUtils.replace(uri, File.separator, "/");
                    xdmFile.setLocation(uri);
                    xdmFile.setFilePath(file.getCanonicalPath());
                    result.add(xdmFile);
                }
            }
            if (file.isDirectory()) {
                collectXdmFiles(file, result);
            }
        }
    }

    /**
     * Runs once per setting. It writes an in-memory entry schema that references every exported
     * linkbase and imports every exported schema, maps it to the virtual entry URI, and loads the
     * DTS with validation off and self-cure on. Other URIs resolve through the export cache. With
     * an empty cache the entry has no references and the DTS holds only what the loader adds for
     * it.
     */
    private void buildDts() throws IOException {
        if (setting.getDts() != null) return;
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        resolver.setCacheBase(setting.getExportXbrlHome());

        // 1、构造入口
        String entryFile = VERSION_XSD_SCHEMA_LOCATION;
        // 收集已导出的 xml/xsd 文件
        List<XdmFile> valueFiles = new ArrayList<>();
        collectXdmFiles(new File(setting.getExportXbrlHome()), valueFiles);

        // 2、生成入口模式
        XbrlSchema schema = new XbrlSchema(entryFile, new NameBuffer());
        // The annotation and appinfo are created lazily, so an entry with no exported linkbases
        // has no empty annotation.
        schema.setTargetNamespace("http://www.taxonomy-tool.example/version");
        XbrlSchemaAppInfo appInfo = null;
        for (XdmFile file : valueFiles) {
            String uri = file.getLocation();
            if (!uri.endsWith(".xml")) continue;
            if (appInfo == null) {
                XmlSchemaAnnotation schemaAnnotation = new XmlSchemaAnnotation();
                schema.getItems().add(schemaAnnotation);
                appInfo = new XbrlSchemaAppInfo();
                schemaAnnotation.getItems().add(appInfo);
            }
            XdmElement linkbaseRef = createLinkbaseRef(schema, uri, file);
            appInfo.addMarkup(linkbaseRef);
        }
        // Each import's namespace is read from the exported file itself, because the file name
        // does not carry it.
        for (XdmFile file : valueFiles) {
            String uri = file.getLocation();
            if (!uri.endsWith(".xsd")) continue;
            XmlSchemaImport schemaImport = new XmlSchemaImport(schema);
            schemaImport.setSchemaLocation(file.getLocation());
            schemaImport.setNamespace(this.getSchemaTargetNamespace(file.getFilePath()));
            schema.getItems().add(schemaImport);
        }

        // The entry schema is serialized to memory and handed to the resolver, so the loader reads
        // it as if fetched from the entry URI.
        FastByteArrayOutputStream fout = new FastByteArrayOutputStream();
        schema.save(fout);
        fout.close();

        XbrlLoader loader = new XbrlLoader();
        resolver.addFileMapping(entryFile, fout.getInputStream());

        loader.getHandlerContext().setXmlResolver(resolver);
        XbrlOptions options = loader.getHandlerContext().getOptions();
        options.setValidate(false);
        options.setValidateFormula(false);
        options.setIgnoreNamespaceURI("http://xbrl.i-moss.net/edit-info");
        options.setMaybeSelfCure(true);
        options.setSelfCure(true);
        loader.load(entryFile);
        setting.setDts(loader.getActiveDTS());
        this.taxonomy = loader.getActiveDTS();
    }

    private static final Logger logger = Logger.getLogger(TemplateTaxonomyBuilder.class);

    /**
     * Streams the file and returns the targetNamespace attribute of the first element whose local
     * name is "schema", or null when absent. Missing files, parse errors and a document with no
     * such element all give null; the reader is closed in every case.
     */
    private String getSchemaTargetNamespace(String filePath) {
        XMLStreamReader reader = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                logger.warn("file not found: " + filePath);
                return null;
            }
            reader = XbrlHelper.createReader(filePath);
            if (reader != null) {
                while (reader.hasNext()) {
                    int event = reader.next();
                    switch (event) {
                        case XMLStreamConstants.START_ELEMENT: {
                            if ("schema".equals(reader.getLocalName())) {
                                return reader.getAttributeValue("", "targetNamespace");
                            }
                            continue;
                        }
                        default:
                            continue;
                    }
                }
            }
        } catch (Exception exc) {
            logger.error("getSchemaNamespaceURI", exc);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Builds a simple linkbaseRef to the given URI, with the xlink role chosen from the file's
     * linkbase type (label types matched by prefix); an unknown type gets no role. It also makes
     * sure the entry schema binds the link and xlink prefixes and, when no import of the instance
     * namespace exists yet, puts one first among its items.
     */
    private XdmElement createLinkbaseRef(XbrlSchema schema, String uri, XdmFile file) {
        LinkbaseRef markup = new LinkbaseRef("link", "linkbaseRef", "http://www.dalvibex.org/2003/linkbase",
                schema.getCompanionDocument());
        markup.setAttribute(QNameConstants.xlinkArcrole, "http://www.w3.org/1999/xlink/properties/linkbase");
        markup.setAttribute(QNameConstants.xlinkType, "simple");
        markup.setAttribute(QNameConstants.xlinkHref, uri);

        if (file != null) {
            String type = file.getFileType();
            if (StringUtils.isEmpty(type)) {
                Pair<String, String> typeUri = XbrlHelper.getLinkbaseType(file.getFilePath());
                type = typeUri != null ? typeUri.getKey() : null;
            }
            if ("presentationLink".equals(type)) {
                markup.setAttribute(QNameConstants.xlinkRole, "http://www.dalvibex.org/2003/role/presentationLinkbaseRef");
            } else if ("calculationLink".equals(type)) {
                markup.setAttribute(QNameConstants.xlinkRole, "http://www.dalvibex.org/2003/role/calculationLinkbaseRef");
            } else if ("definitionLink".equals(type)) {
                markup.setAttribute(QNameConstants.xlinkRole, "http://www.dalvibex.org/2003/role/definitionLinkbaseRef");
            } else if ("labelLink".equals(type) || StringUtils.startsWith(type, "labelLink")) {
                markup.setAttribute(QNameConstants.xlinkRole, "http://www.dalvibex.org/2003/role/labelLinkbaseRef");
            } else if ("referenceLink".equals(type)) {
                markup.setAttribute(QNameConstants.xlinkRole, "http://www.dalvibex.org/2003/role/referenceLinkbaseRef");
            }
        }
        // 添加前缀
        if (!"link".equals(schema.getPrefixOfNamespace("http://www.dalvibex.org/2003/linkbase"))) {
            schema.getNamespaceContext().add("link", "http://www.dalvibex.org/2003/linkbase");
        }
        if (!"xlink".equals(schema.getPrefixOfNamespace("http://www.w3.org/1999/xlink"))) {
            schema.getNamespaceContext().add("xlink", "http://www.w3.org/1999/xlink");
        }
        boolean instanceNsImported = false;
        for (XmlSchemaExternal header : (List<XmlSchemaExternal>) (List) schema.getExternals()) {
            if (header instanceof XmlSchemaImport) {
                if ("http://www.dalvibex.org/2003/instance".equals(((XmlSchemaImport) header).getNamespace())) {
                    instanceNsImported = true;
                    break;
                }
            }
        }

        if (!instanceNsImported) {
            XmlSchemaImport instanceSchema = new XmlSchemaImport(schema);
            instanceSchema.setNamespace("http://www.dalvibex.org/2003/instance");
            instanceSchema.setSchemaLocation("http://www.dalvibex.org/2003/xbrl-instance-2003-12-31.xsd");
            schema.getNamespaceContext().add("xbrli", "http://www.dalvibex.org/2003/instance");
            int pos = schema.getItems().indexOf(instanceSchema);
            if (pos == -1) {
                schema.getItems().add(0, instanceSchema);
            } else {
                schema.getItems().remove(pos);
                schema.getItems().add(0, instanceSchema);
            }
        }

        return markup;
    }
}
