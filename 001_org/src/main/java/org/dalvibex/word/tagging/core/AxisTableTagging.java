/*
 * Matches a Word report table against a template's logical table definition and wraps matching
 * cells and rows in anchor and tuple controls. doTagging or semiTagging resolve the section, table
 * id and template table through findLogicTable. tagWithLogicTable then builds a template grid in a
 * ConceptTagger and a document DataMatrix, marks row types, lets the tagger link the two, and runs
 * anchorCells, applySemiTuples, tuneRules and applyUnitLabels in that order. The steps share state
 * through fields (matcher, matrix, wdLogicTable, logicTable, section, tableId), so each relies on
 * earlier ones having set them; matcher and matrix are cleared after each table. In testing runs,
 * new tags are compared with an old-tag attribute, and mismatches are highlighted and counted.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.tagging.KeepColumnControlType;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicSection;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdCellControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.AxisType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.SectionStatus;
import org.dalvibex.word.template.mapping.TupleUsage;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Decimal;
import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

public class AxisTableTagging {

    private static final Logger logger = LoggerFactory.getLogger(AxisTableTagging.class);
    /**
     * The report table being tagged; tagWithLogicTable resets its underlying Word table once all
     * controls have been added.
     */
    private DataTable dataTable;
    /**
     * Template-side binding table; only its Word table is used, to look up the template table
     * definition.
     */
    private BindingTable bindingTable;
    private DocumentMapping mapping;
    private XmtTemplate template;
    /**
     * Shared with the ConceptTagger built in buildMatrixRows: template cell text passes through
     * add and normal, and document cell text through normal, so both sides go through the same
     * cache.
     */
    final StringCache stringCache = new StringCache();
    /**
     * Set at the start of tagWithLogicTable; getRowIndexMap reads its rows.
     */
    private DataTable currentDataTable;
    /**
     * Map infos referenced by the current template table, together with their ancestors below the
     * DocumentMapping, as collected by buildMatrixRows.
     */
    private List<IMapInfo> mapInfos;
    /**
     * Document table used by anchorRowGroups and the semi-tuple steps; set by the context overload
     * of doTagging and by semiTag.
     */
    private WdTable wdTable;
    /**
     * Template table id resolved by findSection; stays -1 until a cell address or a tabId
     * attribute yields one.
     */
    private int tableId = -1;
    /**
     * Section resolved by findSection; it is not cleared between calls, and the fallback lookups
     * in findSection run only while it is null.
     */
    private MapSection section;
    private MapLogicTable logicTable; // 这个是从模板找到的表格
    /**
     * Only semiTag sets this; while it is null, the testing comparisons in applySemiTuples are
     * skipped.
     */
    private TagResult tagResult;

    /**
     * Null unless supplied by the context constructor or overload; it enables auto row merging in
     * tagTable and is handed to the ConceptTagger.
     */
    private AxisTagContext context = null;

    /**
     * Set by semiTag; when true, tagWithLogicTable skips applyUnitLabels.
     */
    private boolean inSemiMode;

    /**
     * When true, every anchor wrap also adds a tagged control through wrapControl or
     * wrapContentControl, and applySemiTuples writes tuple row controls at the end of its scan;
     * when false, that scan only runs its testing comparisons for tuple rows.
     */
    private boolean keepAnchorControl = false;

    /**
     * Takes the mapping and template from the template document; the string cache is seeded with
     * one fixed phrase before any table is read.
     */
    public AxisTableTagging(WordDocument todo, WordDocument templateDoc) {
        this.sourceDocument = todo;
        this.templateDocument = templateDoc;
        this.template = this.templateDocument.getTemplate();
        this.mapping = this.templateDocument.getMapping();
        this.stringCache.add("实收资本（或股本）");
    }

    /**
     * Tags without a context, so auto row merging in tagTable stays off and keepAnchorControl
     * keeps its current value; a null argument makes the call do nothing.
     */
    public void doTagging(DataTable dataBook,
            BindingTable tplBook) {
        if (dataBook == null || tplBook == null) {
            return;
        }

        this.dataTable = dataBook;
        this.bindingTable = tplBook;
        tagDataTables();
    }

    /**
     * Context variant: fills in the data table's logic table from its Word table when missing,
     * records the Word table for the row-level steps, and turns keepAnchorControl on before
     * tagging.
     */
    public void doTagging(DataTable dataBook,
            BindingTable tplBook, AxisTagContext context) {
        if (dataBook == null || tplBook == null) {
            return;
        }

        this.context = context;
        this.dataTable = dataBook;
        this.bindingTable = tplBook;
        if (this.dataTable.getLogicTable() == null && this.dataTable.table instanceof WdTable) {
            this.dataTable.setLogicTable(this.dataTable.table.getLogicTable());
        }
        this.wdTable = dataBook.getTable();
        keepAnchorControl = true;

        tagTable(this.dataTable, this.bindingTable);
    }

    /**
     * Receives the unit and currency controls created by wrapUnitText.
     */
    private final WordDocument sourceDocument;
    /**
     * Source of the mapping and template for every lookup in this class.
     */
    private final IWordDocument templateDocument;

    /**
     * 根据模板标记数据报告
     *
     * @param todo 待标记文档
     * @param context 标记上下文
     */
    public AxisTableTagging(WordDocument todo, AxisTagContext context) {
        this.context = context;
        this.sourceDocument = todo;

        // Builds a MapLogicDocument carrying the report's own mapping and template, so the rest of
        // the class reads them as it would from a separate template document.
        MapLogicDocument document = new MapLogicDocument();
        document.setMapping(todo.getMapping());
        document.setTemplate(todo.getTemplate());
        this.templateDocument = document;
        this.template = document.getTemplate();
        this.mapping = document.getMapping();
    }

    private void tagDataTables() {
        tagTable(this.dataTable, this.bindingTable);
    }

    private void tagTable(DataTable table, BindingTable db) {
        // Nothing is tagged when the mapping has no items or no template table matches;
        // findLogicTable also sets section, tableId, logicTable and wdLogicTable as side effects.
        DocumentMapping mapping = this.mapping;
        if (mapping.getMapItems() == null || mapping.getMapItems().size() == 0) {
            return;
        }

        // 找到模板表定义
        MapLogicTable logicTable = this.findLogicTable(db.getTable());

        // Row merging runs first because it removes rows and resets the Word table, and the logic
        // table built next must see the merged layout. A failure while merging is logged, and
        // tagging goes on with the unmerged table.
        if (logicTable != null) {
            if (this.context != null && this.context.isAutoMergeTable()
                    && !StringUtils.isEmpty(table.getTable().getMergeIndex())) {
                try {
                    mergeRowsByIndex(table.getTable(), logicTable);
                } catch (Throwable ex) {
                    logger.error("auto merge table row", ex);
                }
            }

            // Replaces the logic table that findLogicTable built, so later steps use one built
            // after any merge.
            this.wdLogicTable = new WdLogicTable(table.getTable());
            WdTable wdTable = table.getTable();
            if (wdTable != null) {
                // A template table that is already attached is kept.
                if (wdTable.getMapTable() == null) {
                    wdTable.setMapTable(logicTable);
                }
            }
            this.tagWithLogicTable(table, logicTable);
        }
    }

    /**
     * Joins a row with the following one when their first-column texts together form a template
     * line item. mergeIndex lists candidate row indexes separated by '|'. For example, "5|2|5"
     * gives the sorted, de-duplicated list [2, 5], which is processed from the highest index down
     * so a removal never sits before a row still waiting to be merged.
     */
    private void mergeRowsByIndex(WdTable wdTable,
            MapLogicTable mapTable) {
        String mergeIndex = wdTable.getMergeIndex();
        String[] indexes = StringUtils.split(mergeIndex, '|');
        List<Integer> rowIndexes = new ArrayList<>();
        for (String indexStr : indexes) {
            // Entries that parse to the -1 fallback are dropped, and so are repeats.
            int rowIndex = Int32.parse(indexStr, -1);
            if (rowIndex != -1 && !rowIndexes.contains(rowIndex)) {
                rowIndexes.add(rowIndex);
            }
        }

        boolean changed = false;
        Collections.sort(rowIndexes);
        Set<String> keySet = mapTable.getLineItems().keySet();
        for (int i = rowIndexes.size() - 1; i > -1; i--) {
            int rowIndex = rowIndexes.get(i);

            int rowIndex2 = rowIndex + 1;
            // The last row has no following row to join.
            if (rowIndex2 >= wdTable.getRows().size()) {
                continue;
            }

            String text2 = CLRString.trimAll(wdTable.getCell(rowIndex2, 0).getInnerText());
            if (StringUtils.isEmpty(text2)) {
                continue;
            }

            // 判断前一行的抬头与后一行首列的抬头之和是否在表定义中
            String text1 = CLRString.trimAll(wdTable.getCell(rowIndex, 0).getInnerText());
            // Merge only when the combined text is a line-item key and the first row's own text is
            // not. For example, texts "A" and "B" merge when "AB" is a key and "A" is not.
            if (!keySet.contains(text1 + text2) || keySet.contains(text1)) {
                continue;
            }

            WdLogicRow row1 = wdTable.getLogicRows().get(rowIndex);
            WdLogicRow row2 = wdTable.getLogicRows().get(rowIndex2);
            for (int col = 0; col < row1.getCells().size(); col++) {
                WdLogicCell oriCell = row1.get(col);
                WdLogicCell cell = row2.get(col);
                // Only columns where both rows hold the primary cell of any merge are joined, so
                // spanned cells are not written twice.
                if (!oriCell.IsPrimaryCell(rowIndex, col) || !cell.IsPrimaryCell(rowIndex2, col)) {
                    continue;
                }
                String oriText = oriCell.getPrimaryCell().getInnerText();
                String text = cell.getPrimaryCell().getInnerText();
                // Text from the second row is appended to the first; an empty second cell leaves
                // the first unchanged.
                if (StringUtils.isEmpty(text) == false) {
                    oriCell.getPrimaryCell().setText(oriText + text);
                }
            }
            changed = true;
            // The second row's move-target element is detached from its parent; the table is reset
            // once, after all merges.
            XdmElement row = wdTable.getRows().get(rowIndex2).getMoveTarget();
            if (row.getParent() != null) {
                row.getParent().removeChild(row);
            }
        }

        // Reset only if something was removed.
        if (changed) {
            wdTable.reset();
        }
    }

    // 应用单位与币种
    private void applyUnitLabels(DataTable dataTable) {
        // Collects the unit and multiplier references of every mapping matched into the template
        // grid, whether a cell holds one mapping or an array of them. The sole unit and sole
        // multiplier reference are then handed to applyUnitAndCurrency, together with the header
        // paragraph found near the table. Multiplier references are gathered into the currencies
        // set.
        Set<String> units = new HashSet<String>();
        Set<String> currencies = new HashSet<String>();
        int totalRows = matcher.rows.length;
        for (int rowIndex = 0; rowIndex < totalRows; rowIndex++) {
            TableRow row = matcher.rows[rowIndex];
            int totalCols = row.cells.length;
            for (int colIndex = 0; colIndex < totalCols; colIndex++) {
                TableCell cell = row.cells[colIndex];
                if (cell == null || cell.mapInfo == null) {
                    continue;
                }
                // 找单位
                Object mapInfo = cell.mapInfo;
                if (mapInfo instanceof IMapInfo) {
                    if (mapInfo instanceof MapItemType) {
                        MapItemType item = (MapItemType) mapInfo;
                        String unitRef = item.getUnitRef();
                        if (!StringUtils.isEmpty(unitRef)) {
                            units.add(unitRef);
                        }
                        String mulRef = item.getMulRef();
                        if (!StringUtils.isEmpty(mulRef)) {
                            currencies.add(mulRef);
                        }
                    }
                } else if (mapInfo instanceof IMapInfo[]) {
                    IMapInfo[] infos = (IMapInfo[]) mapInfo;
                    for (IMapInfo obj : infos) {
                        if (obj instanceof MapItemType) {
                            MapItemType item = (MapItemType) obj;
                            String unitRef = item.getUnitRef();
                            if (!StringUtils.isEmpty(unitRef)) {
                                units.add(unitRef);
                            }
                            String mulRef = item.getMulRef();
                            if (!StringUtils.isEmpty(mulRef)) {
                                currencies.add(mulRef);
                            }
                        }
                    }
                }
            }
        }

        // Runs when either set holds exactly one reference; a set without exactly one passes null.
        if (units.size() == 1 || currencies.size() == 1) {
            // 找到选择唯一的
            WdParagraph para = findHeaderParagraph(dataTable);
            // When no header paragraph is found near the table, no labels are added.
            if (para != null) {
                String unitRef = units.size() == 1 ? units.iterator().next() : null;
                String currencyRef = currencies.size() == 1 ? currencies.iterator().next() : null;
                applyUnitAndCurrency(para, unitRef, currencyRef);
            }
        }
    }

    /**
     * Locates the 单位 and 币种 labels in the paragraph text and extracts the value after each.
     * Spaces, including full-width ones, are removed first, and colons are removed after the first
     * label. Example: "单位：元 币种：人民币" becomes "单位元币种人民币"; the unit value is the text between the
     * labels, "元", and the currency value is the text after 币种, "人民币".
     */
    private void applyUnitAndCurrency(WdParagraph item, String unitRef, String currencyRef) {
        // 获取表头内容
        String text = item.getInnerText();
        text = StringUtils.remove(text, " ");
        text = StringUtils.remove(text, "　");

        int pos1 = text.indexOf("单位");
        int pos2 = text.indexOf("币种");
        // A missing label becomes Integer.MAX_VALUE so Math.min picks whichever label exists; if
        // both are missing, the method returns.
        if (pos1 == -1) {
            pos1 = Integer.MAX_VALUE;
        }
        if (pos2 == -1) {
            pos2 = Integer.MAX_VALUE;
        }
        int pos = Math.min(pos1, pos2);

        if (pos == Integer.MAX_VALUE) {
            return;
        }

        String strUnit = null;
        String strCurrency = null;
        // Anything before the first label is dropped.
        String strRemove = text.substring(pos);
        strRemove = StringUtils.remove(strRemove, '：');
        strRemove = StringUtils.remove(strRemove, ':');

        pos1 = strRemove.indexOf("单位");
        pos2 = strRemove.indexOf("币种");
        // The +2 skips the two-character label. A value ends where the other label starts if that
        // label comes later, and otherwise runs to the end of the text.
        if (pos1 != -1) {
            if (pos2 > pos1) {
                strUnit = strRemove.substring(pos1 + 2, pos2);
            } else {
                strUnit = strRemove.substring(pos1 + 2);
            }
        }
        if (pos2 != -1) {
            if (pos1 > pos2) {
                strCurrency = strRemove.substring(pos2 + 2, pos1);
            } else {
                strCurrency = strRemove.substring(pos2 + 2);
            }
        }

        // Each wrap needs a non-empty reference argument, its label present and a non-empty
        // extracted value; otherwise nothing is wrapped.
        if (!StringUtils.isEmpty(currencyRef) && pos1 != -1 && !StringUtils.isEmpty(strUnit)) {
            wrapUnitText(item, "单位", strUnit, currencyRef);
        }

        if (!StringUtils.isEmpty(unitRef) && pos2 != -1 && !StringUtils.isEmpty(strCurrency)) {
            wrapUnitText(item, "币种", strCurrency, unitRef);
        }
    }

    /**
     * Wraps the run text equal to text inside the paragraph in a new w:sdt whose tag value is
     * sourceTag. Before splitting, a paragraph not yet marked normalized has the text of all its
     * runs merged into the first run, since the label and value may be spread over several runs.
     * The normalized attribute stops this merge from repeating.
     */
    private void wrapUnitText(WdParagraph target, final String tag,
            String text,
            String sourceTag) {
        XdmDocument document = target.getOwnerDocument();
        // If any content control in the paragraph already has exactly this text, the value was
        // wrapped before and nothing is done.
        boolean normalized = "true".equals(target.getAttributeValue("normalized"));

        List<XdmElement> cellControls = XdmHelper.getElementsByTagName(target, WordDocument.sdt);
        for (XdmElement item : cellControls) {
            if (StringUtils.equals(text, item.getInnerText())) {
                return;
            }
        }

        List<XdmElement> children = XdmHelper.getElementsByTagName(target, WordDocument.r);
        // A paragraph without runs cannot be normalized and is left untouched.
        if (normalized == false) {
            if (children == null || children.size() == 0) {
                return;
            }
            if (children.size() > 1) {
                XdmElement item1 = children.get(0);
                // The first run gets a w:t in the WordprocessingML namespace if it has none, to
                // receive the text of the others. Only the text of the later runs is carried over
                // before they are removed.
                XdmElement child1 = item1.element(WordDocument.t);
                if (child1 == null) {
                    child1 = document.createElement("w", "t",
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    item1.appendChild(child1);
                }
                for (int i = 1; i < children.size(); i++) {
                    child1.appendText(children.get(i).getInnerText());
                    target.removeChild(children.get(i));
                }
                // xml:space=preserve keeps the spaces of the joined text.
                child1.setAttribute(WordDocument.xmlSpace, "preserve");
            }
            target.setAttribute("normalized", "true");
            // Runs are read again because the list changed.
            children = XdmHelper.getElementsByTagName(target, WordDocument.r);
        }

        // A run containing both the label and the value is split into three: a copy holding the
        // text before the value, the original run holding just the value, and a copy holding the
        // rest. With run text "单位元", tag "单位" and text "元", the pieces are "单位", "元" and "".
        for (XdmElement item : children) {
            String strText = item.getInnerText();
            if (strText.contains(tag) && strText.contains(text)) {
                int pos = strText.indexOf(text);
                String preText = strText.substring(0, pos);
                String endText = strText.substring(pos + text.length());

                // 添加冗余的前
                XdmElement preRun = importElement(item);
                XdmElement t = preRun.element(WordDocument.t);
                t.setInnerText(preText);
                target.insertBefore(preRun, item);

                // 添加冗余的后
                XdmElement endRun = importElement(item);
                t = endRun.element(WordDocument.t);
                t.setInnerText(endText);
                target.insertAfter(endRun, item);

                // 包裹关键词
                XdmElement run = item;
                t = run.element(WordDocument.t);
                t.setInnerText(text);

                XdmElement sdt = document.createElement("w", "sdt",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                XdmElement sdtPr = document.createElement("w", "sdtPr",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                sdt.appendChild(sdtPr);
                XdmElement tag1 = document.createElement("w", "tag",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                tag1.setAttribute(WordDocument.val, sourceTag);
                sdtPr.appendChild(tag1);

                XdmElement sdtContent = document.createElement("w", "sdtContent",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                sdt.appendChild(sdtContent);
                // The control is inserted at the run's position before the run is moved into
                // sdtContent; appending the run first would lose that position.
                target.insertBefore(sdt, run);
                sdtContent.appendChild(run);
                // The new control is registered with the report only when the created element is a
                // WdContentControl.
                if (sdt instanceof WdContentControl) {
                    sourceDocument.addNewTagControls((WdContentControl) sdt);
                }
            }
        }
    }

    /**
     * Returns a deep copy of elem imported into its own owner document; on failure, the stack
     * trace is printed and elem itself is returned.
     */
    private XdmElement importElement(XdmElement elem) {
        try {
            XdmNode node = elem.getOwnerDocument().importNode(elem, true);
            return (XdmElement) node;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return elem;
    }

    // 找到表格前面含单位的段落
    private WdParagraph findHeaderParagraph(DataTable dataTable) {
        // Finds the paragraph above the table that mentions 单位 or 元. The paragraph of the header
        // outline node, or failing that of the top header, sets a lower bound on document order;
        // without either, the bound is 0. At most four preceding siblings are examined, and the
        // search stops at one that lies before the bound.
        OutlineNode headerNode = dataTable.getHeaderNode();
        WdParagraph para = headerNode != null
                ? (headerNode.getTag() instanceof WdParagraph ? (WdParagraph) headerNode.getTag() : null)
                : null;
        if (para == null && dataTable.getTopHeader() != null) {
            headerNode = dataTable.getTopHeader();
            para = headerNode != null
                    ? (headerNode.getTag() instanceof WdParagraph ? (WdParagraph) headerNode.getTag() : null)
                    : null;
        }
        int startOrder = para != null ? para.getDocumentOrder() : 0;
        int count = 0;
        // 往上回溯，找符合条件的内容
        WdTable t = dataTable.getTable();
        XdmNode item = t.getPreviousSibling();
        while (item != null) {
            count++;
            if (item.getDocumentOrder() < startOrder) {
                break;
            }
            if (item instanceof WdParagraph) {
                String text = item.getInnerText();
                if (text.contains("单位") || text.contains("元")) {
                    return (WdParagraph) item;
                }
            }
            // count reaches 4 on the fourth sibling, which has already been tested when the loop
            // stops.
            if (count > 3) {
                break;
            }
            item = item.getPreviousSibling();
        }
        // When the table is the first tbl inside a content control, the same bounded search runs
        // again from the control's previous siblings, since paragraphs above the control are not
        // siblings of the table.
        if (t.getParent().getLocalName().equals("sdtContent")) {
            // 表格在内容控件内
            XdmElement sdt = XdmHelper.getAncestorElement(t, "sdt");
            if (sdt != null) {
                count = 0;
                List<?> tbls = XdmHelper.GetTypedChildren(sdt, "tbl");
                if (tbls != null && tbls.size() > 0) {
                    if (tbls.get(0) == t) {
                        // 找内容控件前面的段落
                        item = sdt.getPreviousSibling();
                        while (item != null) {
                            count++;
                            if (item.getDocumentOrder() < startOrder) {
                                break;
                            }
                            if (item instanceof WdParagraph) {
                                String text = item.getInnerText();
                                if (text.contains("单位") || text.contains("元")) {
                                    return (WdParagraph) item;
                                }
                            }
                            if (count > 3) {
                                break;
                            }
                            item = item.getPreviousSibling();
                        }
                    }
                }
            }
        }
        return null;
    }

    private WdLogicTable wdLogicTable;

    /**
     * Copies the template table into the matcher grid. The grid is sized to the row count and the
     * widest row, with at least one column; a null template row leaves its grid row null. A cell
     * is kept when it has a mapping found in the document mapping or non-blank text. Returns every
     * mapping found, plus its ancestors up to the DocumentMapping, each listed once.
     */
    private List<IMapInfo> buildMatrixRows(MapLogicTable mapTable, DocumentMapping mapping) {
        List<IMapInfo> mapInfos = new ArrayList<>(); // 这里放的是表定义涉及到的对象
        int totalRows = mapTable.getRowCount(); // 行数
        int totalCols = 1;
        for (MapLogicRow row : mapTable.getRows()) {
            int size = row.getColumnCount(); // 列数
            if (totalCols < size) {
                totalCols = size;
            }
        }
        // A new ConceptTagger is made for every table; it shares the string cache and the context.
        matcher = new ConceptTagger(totalRows, totalCols, stringCache, context);
        for (int rowIndex = 0; rowIndex < totalRows; rowIndex++) {
            MapLogicRow row = mapTable.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            TableRow targetRow = new TableRow(totalCols);
            matcher.rows[rowIndex] = targetRow;
            // 表定义
            for (int colIndex = 0; colIndex < totalCols; colIndex++) {
                MapLogicCell logicCell = row.getCell(colIndex);
                if (logicCell == null) {
                    // A missing first-column template cell still gets an empty cell object with
                    // blank alias and text.
                    if (colIndex == 0) {
                        // 创建个空的TableCell
                        TableCell cell = new TableCell();
                        cell.logicCell = logicCell;
                        cell.alias = "";
                        cell.rowIndex = rowIndex;
                        cell.colIndex = colIndex;
                        cell.text = "";
                        targetRow.cells[colIndex] = cell;
                    }
                    continue;
                }
                String text = logicCell.getPureText();
                if (text != null) {
                    text = text.trim();
                }
                TableCell cell = null;
                String[] names = getCellMappingNames(logicCell);
                if (names != null && names.length != 0) {
                    for (String name : names) {
                        // 获取的表定义中的对象映射
                        IMapInfo info1 = mapping.getMapping(name);
                        if (info1 == null) {
                            continue;
                        }
                        if (cell == null) {
                            cell = new TableCell();
                            cell.logicCell = logicCell;
                        }
                        cell.addMapInfo(info1);
                        // contains keeps each map info once, in first-seen order.
                        if (mapInfos.contains(info1) == false) {
                            mapInfos.add(info1);
                        }

                        // 扫描其他相关节点
                        IMapInfo info2 = info1.getParent();
                        // Ancestors are added as well, stopping below the DocumentMapping root, so
                        // tuples that contain the cell are seen by the tuple scan in
                        // tagWithLogicTable.
                        while (info2 != null && !(info2 instanceof DocumentMapping)) {
                            if (mapInfos.contains(info2) == false) {
                                mapInfos.add(info2);
                            }
                            info2 = info2.getParent();
                        }
                    }
                }
                String data = CLRString.trimAll(text);
                boolean emptyString = StringUtils.isEmpty(data);
                if (cell != null || !emptyString) {
                    if (cell == null) {
                        cell = new TableCell();
                        cell.logicCell = logicCell;
                    }
                    // alias comes from stringCache.add even for blank text, while text stays null
                    // for blank cells.
                    cell.alias = stringCache.add(data);
                    cell.rowIndex = rowIndex;
                    cell.colIndex = colIndex;
                    cell.text = emptyString ? null : stringCache.normal(data);
                    targetRow.cells[colIndex] = cell;
                }
            }
        }
        return mapInfos;
    }

    /**
     * Builds the document-side matrix from the Word table's logic rows, reusing wdLogicTable when
     * tagTable or findLogicTable already built it. Each row array is sized to that row's own cell
     * count. Blank cells are skipped except in column 0, so every non-null row keeps a
     * first-column binding that anchorRowGroups can read. A cell already carrying a target control
     * gets the mapping of that control's source tag.
     */
    private void buildDataMatrix(DataTable dataTable) {
        if (wdLogicTable == null) {
            wdLogicTable = new WdLogicTable(dataTable.table);
        }
        List<WdLogicRow> rows = wdLogicTable.getLogicRows();

        int totalRows = rows.size();
        int totalCols = 1;

        for (int i = 0; i < totalRows; i++) {
            WdLogicRow targetRow = rows.get(i);
            if (targetRow == null) {
                continue;
            }
            int totalCells = targetRow.getCells().size();
            if (totalCells > totalCols) {
                totalCols = totalCells;
            }
        }

        matrix = new DataMatrix(totalRows, totalCols);
        // 扫描可以做为锚点的单元格
        for (int i = 0; i < totalRows; i++) {
            WdLogicRow targetRow = rows.get(i);
            if (targetRow == null) {
                continue;
            }
            int totalCells = targetRow.getCells().size();

            TagRow tagRow = new TagRow(totalCells);
            matrix.rows[i] = tagRow;

            for (int j = 0; j < totalCells; j++) {
                WdLogicCell logicCell = targetRow.get(j);
                if (logicCell == null) {
                    continue;
                }
                String text = logicCell.getPrimaryCell().getInnerText();
                if (text != null) {
                    text = CLRString.trimAll(text);
                }

                if (StringUtils.isEmpty(text) && j != 0) {
                    continue;
                }

                CellBinding binding = new CellBinding();
                binding.cell = logicCell.getPrimaryCell();
                binding.row = i;
                binding.column = j;
                // Document text goes through the same normalisation as template text in
                // buildMatrixRows.
                binding.text = stringCache.normal(text);
                IWordControl control = logicCell.getTargetControl();
                if (control != null) {
                    binding.setMapInfo(this.mapping.getMapping(control.getSourceTag()));
                }

                tagRow.cells[j] = binding;
            }
        }
    }

    private StringBuilder trimBuffer = new StringBuilder();

    /**
     * Strips leading and trailing whitespace, as CLRString.isWhitespace defines it, using one
     * shared buffer. Null gives "". When nothing is removed the original string is returned, so
     * "ab" returns the same instance while "  ab " returns "ab".
     */
    public String trim(final String data) {
        if (data == null) {
            return "";
        }
        trimBuffer.setLength(0);
        trimBuffer.append(data);

        // 去掉末尾空白字符
        for (int i = trimBuffer.length() - 1; i > -1 && CLRString.isWhitespace(trimBuffer.charAt(i)); i--) {
            trimBuffer.delete(i, i + 1);
        }

        // 去开头空白字符
        while (trimBuffer.length() > 0 && CLRString.isWhitespace(trimBuffer.charAt(0))) {
            trimBuffer.delete(0, 1);
        }

        // Equal length means no character was deleted.
        if (trimBuffer.length() == data.length()) {
            return data;
        }

        return trimBuffer.toString();
    }

    /**
     * Rows the matcher reports as filtered become headers, and every other non-null row becomes a
     * body row; anchorCells later relies on the body rows when nothing else gets anchored.
     */
    private void markRowTypes() {
        for (TableRow row : matcher.getFilteredRows()) {
            row.setRowType(RowType.Header);
        }

        for (TableRow row : matcher.getRows()) {
            if (row == null) {
                continue;
            }

            if (row.getRowType() == RowType.Header) {
                continue;
            }

            row.setRowType(RowType.Body);
        }
    }

    private ConceptTagger matcher;
    private DataMatrix matrix;
    private boolean hasTuples;
    private List<MapTuple> tupleList;

    // 表标记的细节算法
    private void tagWithLogicTable(final DataTable table, MapLogicTable logicTable) {
        // Runs the tagging steps for one table in a fixed order. Both grids come first, then row
        // types and matching; anchorCells reads the links that matchAll made, and applySemiTuples
        // and tuneRules read the anchors placed before them. Errors inside applyUnitLabels are
        // printed and swallowed, so the table is still reset and the per-table matcher and matrix
        // are released.
        this.currentDataTable = table;
        DocumentMapping mapping = this.mapping;

        // 获取了表格行数以及使用表定义中的单元格绑定映射
        List<IMapInfo> mapInfos = this.buildMatrixRows(logicTable, mapping);

        this.mapInfos = mapInfos;

        this.buildDataMatrix(table);

        // 设置各行属性
        markRowTypes();
        // 计算最佳的标签
        matcher.matchAll(this.matrix, table, this.logicTable, wdLogicTable);

        // 扫描是否有Tuple
        for (IMapInfo info : mapInfos) {
            // Any tuple mapping in the table turns hasTuples on, and MapTuple objects are also
            // collected in tupleList.
            if (info.getMapType() == MapType.Tuple) {
                this.hasTuples = true;
                if (info instanceof MapTuple) {
                    if (this.tupleList == null) {
                        this.tupleList = new ArrayList<MapTuple>();
                    }
                    this.tupleList.add((MapTuple) info);
                }
            }
        }
        // 锚点Cells
        this.anchorCells(table, logicTable, mapping);

        // 半智能行匹配
        this.applySemiTuples(this.logicTable);

        // Errors here are logged inside tuneRules and do not stop the remaining steps.
        this.tuneRules(this.logicTable);

        matcher.complete();
        try {
            if (!this.inSemiMode) {
                this.applyUnitLabels(table);
            }
        } catch (Throwable ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }

        this.dataTable.table.reset();

        // Both are rebuilt by the next tagWithLogicTable call; helpers such as matchDataType only
        // work while matcher is set.
        matcher = null;
        matrix = null;
    }

    /**
     * Catches any Throwable from rule tuning, so a failure there leaves the anchors already
     * placed.
     */
    private void tuneRules(final MapLogicTable mapTable) {
        try {
            this.tuneRulesInner(mapTable);
        } catch (Throwable ex) {
            logger.error("rule tuning", ex);
        }
    }

    /**
     * Applies only to sections with complex rules. After the current mappings are loaded into the
     * matrix, the first template row whose first cell maps to a MapInfo decides the mode. Walking
     * up at most ten parents, the first MapRegion, or the enclosing MapSection, that has a row
     * model or is a matrix gets region tuning; otherwise vertical rules are tuned.
     */
    private void tuneRulesInner(final MapLogicTable mapTable) {
        MapSection section = mapTable.getSection();
        if (!section.hasComplexRule()) {
            return;
        }

        // 填补规则时，需要知道哪些只在规则中缺失，但表格实例存在的锚点
        wdLogicTable.isRecallLostAnchor(true);

        // If preparing the axis logic table or loading the mappings fails, the error is logged and
        // no tuning happens.
        try {
            wdLogicTable.initAxisLogicTable(this.mapping);
            this.matrix.loadMappings(this.wdLogicTable, this.mapping);
        } catch (Throwable ex) {
            logger.error("fill cell info", ex);
            return;
        } finally {
            wdLogicTable.isRecallLostAnchor(true);
        }

        IMapInfo rowTitle = null;
        for (MapLogicRow row : mapTable.getRows()) {
            rowTitle = row.getCellMapping(0);
            if (rowTitle instanceof MapInfo) {
                int depth = 0;
                IMapInfo info = rowTitle.getParent();
                while (info != null && depth++ < 10) {
                    if (info instanceof MapRegion) {
                        // 表格有RowModel还是矩阵
                        MapRegion region = (MapRegion) info;
                        if (region.getRowModel() != null || region.isMatrix()) {
                            this.matrix.tuneWithRegion(mapTable, wdLogicTable, region);
                            return;
                        }
                    } else if (info instanceof MapSection) {
                        MapSection sec = (MapSection) info;
                        if (sec.getRowModel() != null || sec.isMatrix()) {
                            this.matrix.tuneWithRegion(mapTable, wdLogicTable, sec);
                            return;
                        }
                        break; // 到Section层，无需再往上找
                    }
                    info = info.getParent();
                }
                // Only the first template row with a MapInfo in its first cell is examined.
                break;
            }
        }
        this.matrix.tuneVerticalRules(mapTable, wdLogicTable);
    }

    /**
     * Returns the names of all of the cell's mappings in order, or null for a null cell or a null
     * list; each element is cast to MapInfo.
     */
    private String[] getCellMappingNames(MapLogicCell cell) {
        if (cell == null) {
            return null;
        }
        List<?> list = cell.getAllMapping();
        if (list != null) {
            String[] names = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                names[i] = ((MapInfo) list.get(i)).getName();
            }
            return names;
        }
        return null;
    }

    private StringBuilder valueBuffer = new StringBuilder();

    /**
     * Places anchors in several passes. First, the first document cell linked to each matched
     * template cell. Next, column-0 cells matching a declared content type, then rows that follow
     * a row made entirely of placeholder anchors. Finally, if nothing has been anchored and the
     * template has no tuple row, the single unmapped document row. count tracks anchors from all
     * passes and only decides whether the last pass runs; anchorRowGroups follows.
     */
    private void anchorCells(final DataTable dataBook,
            MapLogicTable mapTable, DocumentMapping mapping) {
        int count = 0;
        WdTable wdTable = dataBook.getTable();

        ConceptTagger matcher = this.matcher;
        for (int k = 0; k < matcher.rows.length; k++) {
            TableRow row = matcher.rows[k];
            // In caption rows, every link of a tuple-parent cell beyond column 0 is anchored, not
            // just the first one.
            boolean first = row.isCaptionRow();
            MapLogicRow logicRow = mapTable.getRow(k);
            for (int col = 0; col < row.cells.length; col++) {
                TableCell cell = row.cells[col];

                MapLogicCell logicCell = logicRow.getCell(col);
                if (cell != null && logicCell != null && cell.logicCell != null) {
                    IMapInfo choiceInfo = cell.logicCell.getActiveMapping();
                    // Normally only the first link is anchored; a cell with no links falls through
                    // to the first-column content-type check below.
                    if (cell.links != null && cell.links.length > 0) {
                        CellBinding bind = cell.links[0];
                        WdLogicCell wdCell = wdLogicTable.getCell(bind.row, bind.column);
                        if (wdCell != null && choiceInfo != null) {
                            MapItemType item = choiceInfo instanceof MapItemType ? (MapItemType) choiceInfo : null;
                            // A mapping is a tuple parent when it is a serial concept, or when it
                            // has a parent concept for which a virtual tuple is found.
                            boolean tupleParent = item != null
                                    && (item.isSerialConcept()
                                            || (!StringUtils.isEmpty(item.getParentConcept())
                                                    && item.lookupVirtualTuple(item.getParentConcept()) != null));

                            IWordControl targetControl = wdCell.getPrimaryCell().getTargetControl();
                            // A cell whose target control is missing or no longer rooted in the
                            // document is wrapped.
                            if (targetControl == null || !targetControl.getDom().isRooted()) {
                                WdCellControl cellControl = wdCell.getPrimaryCell().wrapCellControl(choiceInfo);
                                cellControl.setAnchor(true); // 锚点在这里就标上了
                                if (this.keepAnchorControl) {
                                    wdCell.getPrimaryCell().wrapContentControl(choiceInfo.getName(), null);
                                }
                                // matchType and matchSource record how the link was made and which
                                // template alias matched.
                                MatchType matchType = bind.getMatchType(choiceInfo);
                                if (matchType != null) {
                                    wdCell.getPrimaryCell().setAttribute("matchType", String.valueOf(matchType));
                                    wdCell.getPrimaryCell().setAttribute("matchSource", cell.alias);
                                }

                                count++;

                                // A cell that is not a tuple parent is done once its first link is
                                // anchored; a tuple parent goes on to its extra links.
                                if (!tupleParent) {
                                    continue;
                                }
                            }

                            if (tupleParent && col > 0 && first) {
                                for (int index = 1; index < cell.links.length; index++) {
                                    CellBinding binding = cell.links[index];
                                    WdLogicCell wdCell2 = wdLogicTable.getCell(binding.row, binding.column);
                                    if (wdCell2 == null) {
                                        continue;
                                    }

                                    // Extra links that already carry a target control are left as
                                    // they are.
                                    if (wdCell2.getPrimaryCell().getTargetControl() != null) {
                                        continue;
                                    }

                                    WdCellControl cellControl = wdCell2.getPrimaryCell().wrapCellControl(choiceInfo);
                                    cellControl.setAnchor(true); // 锚点在这里就标上了
                                    if (this.keepAnchorControl) {
                                        wdCell2.getPrimaryCell().wrapContentControl(choiceInfo.getName(), null);
                                    }
                                    MatchType matchType = binding.getMatchType(choiceInfo);
                                    if (matchType != null) {
                                        wdCell2.getPrimaryCell().setAttribute("matchType", String.valueOf(matchType));
                                        wdCell2.getPrimaryCell().setAttribute("matchSource", cell.alias);
                                    }
                                }

                                continue;
                            }
                        }
                    }
                }

                // A first-column template cell whose mapping carries a ContentType key code
                // anchors document rows by the form of their text instead of by label. A leading
                // "!" reverses the test, so a matchDataType result of 2 is accepted instead of 1.
                if (col < 1 && logicCell != null && logicCell.getActiveMapping() instanceof MapItemType) {
                    // 对于第一列是数据类型的
                    MapItemType item = (MapItemType) logicCell.getActiveMapping();
                    String dataType = item.getKeyCode(KeyActionType.ContentType);
                    if (dataType == null) {
                        continue; // 无数据类型标注，忽略
                    }
                    boolean reverse = dataType.startsWith("!");
                    if (reverse) {
                        dataType = dataType.substring(1);
                    }
                    // 遍历第1列的内容，按数据类型匹配
                    for (WdLogicRow LogicRow : wdLogicTable.getLogicRows()) {
                        // The scan walks down column 0 from the first document row, skips rows
                        // that are already anchored or blank, and stops at the first row that
                        // fails the test, so only an unbroken run of matching rows is anchored.
                        WdLogicCell WdLogicCell = LogicRow.getCell(0);
                        if (WdLogicCell.getTargetControl() != null) {
                            // 如果已经被锚点了，忽略
                            continue;
                        }
                        String text = WdLogicCell.getPureText();
                        text = CLRString.trimAll(text);
                        if (StringUtils.isEmpty(text)) {
                            continue;
                        }
                        if (WdLogicCell.getTargetControl() != null) {
                            continue;
                        }
                        int dt = this.matchDataType(text, dataType);
                        if ((dt == 1 && !reverse)
                                || (dt == 2 && reverse)) {
                            // 把Tuple定义和Anchor都补上
                            WdCellControl cellControl = WdLogicCell.getPrimaryCell().wrapCellControl(item);
                            cellControl.setAnchor(true);
                            count++;
                            if (this.keepAnchorControl) {
                                WdLogicCell.getPrimaryCell().wrapControl(item);
                            }
                            // When the mapping belongs to a MapTuple, the row also gets the tuple
                            // control unless it already has a move target control.
                            if (item.getParent() instanceof MapTuple) {
                                WdRow target_row = WdLogicCell.getPrimaryCell().getRow();
                                if (target_row.getMoveTargetControl() == null) {
                                    target_row.wrapControl(item.getParent());
                                }
                            }
                        } else {
                            // 判断不过，终止匹配
                            break;
                        }
                    }
                }
            }
        }

        // 首列有文字且未标注的行，若上一行全部由占位符锚定，则按模板中该占位符的下一行补锚点
        IMapInfo preInfo;
        for (int index = 1; index < wdTable.getRows().size(); index++) {
            WdLogicRow Row = wdTable.getLogicRows().get(index);
            WdLogicCell WdLogicCell = Row.getCell(0);
            String firstText = WdLogicCell.getPureText();
            if (StringUtils.isEmpty(firstText)) {
                continue;
            }
            if (WdLogicCell.getTargetControl() != null
                    || wdTable.getRow(Row.getRowIndex()).getMoveTargetControl() != null) {
                continue;
            }
            Row = wdTable.getLogicRows().get(index - 1);
            preInfo = null;
            int colIndex = -1;
            // isMergeCell stays true only if every primary cell of the previous row has a target
            // control and every top cell among them maps to a MapPlaceholder; preInfo ends as the
            // last such placeholder.
            boolean isMergeCell = true;
            for (WdLogicCell cell : Row.getCells()) {
                colIndex++;
                // 是不是主合并格
                if (!cell.IsPrimaryCell(index - 1, colIndex)) {
                    continue;
                }

                IWordControl control;
                if ((control = cell.getTargetControl()) == null) {
                    isMergeCell = false;
                    break;
                }
                if (!cell.isTopCell(index - 1, colIndex)) {
                    continue;// 只处理第一格的
                }
                String tag = control.getTag();
                IMapInfo targetMapInfo = this.mapping.getMapping(tag);
                // 必须是占位符才可以
                if (!(targetMapInfo instanceof MapPlaceholder)) {
                    isMergeCell = false;
                    break;
                }
                preInfo = this.mapping.getMapping(tag);
            }
            if (!isMergeCell || preInfo == null) {
                continue;// 跳过
            }
            // 判断字符串没有对应的组件项
            if (this.matcher.findSlotBySynonym(firstText) != null) {
                continue;// 不符合条件
            }
            // The anchor comes from the first cell of the template row right after the
            // placeholder's row. It is used only when its mapping is not a tuple child, has blank
            // word text and does not carry IgnoreContent.
            MapLogicCell con = this.logicTable.getCell(preInfo.getName());
            if (con != null) {
                int nextRow = con.getRowIndex() + 1;
                MapLogicRow preRow = this.logicTable.getRow(nextRow);
                if (preRow != null) {
                    MapLogicCell lo = preRow.getCell(0);
                    IAnchorControl info = lo != null ? (IAnchorControl) lo.getActiveMapping() : null;
                    if (info != null && !(info.getParent() instanceof MapTuple)
                            && StringUtils.isEmpty(CLRString.trimAll(info.getWordText())) && !info.hasKeyAction(KeyActionType.IgnoreContent)) {
                        WdCellControl cellControl = WdLogicCell.getPrimaryCell().wrapCellControl(info);
                        cellControl.setAnchor(true);
                        count++;
                        if (this.keepAnchorControl) {
                            WdLogicCell.getPrimaryCell().wrapControl(info);
                        }
                    }
                }
            }
        }

        // 如果完全没有锚点，且表定义中没有元组行
        if (count == 0 && !mapTable.containsTupleRow()) {
            // 所有不是表头行的都找不到，就取唯一的表体行
            int nonHeaderCount = 0;
            // Fallback for tables where nothing was anchored. If exactly one template grid row is
            // a body row and exactly one document row has no binding with a mapping, that document
            // row's first cell gets the mapping of the body row's first template cell.
            TableRow nonHeaderRow = null;
            for (TableRow row : matcher.getRows()) {
                if (row.getRowType() == RowType.Body) {
                    nonHeaderCount++;
                    nonHeaderRow = row;
                }
            }
            if (nonHeaderCount == 1) {
                int rowIndex = ArrayUtils.indexOf(matcher.getRows(), nonHeaderRow);
                if (rowIndex != -1) {
                    // 找模板对应行是哪个抬头
                    MapLogicRow nonHeaderLogicRow = mapTable.getRow(rowIndex);
                    if (nonHeaderLogicRow != null) {
                        MapInfo mapInfo = nonHeaderLogicRow.getCellMapping(0); // 找第一个单元格
                        if (mapInfo != null) {
                            // 找数据矩阵中唯一一行没有映射的
                            int unimappedCount = 0;
                            TagRow totalRow = null;
                            // A row counts as unmapped when none of its bindings has a map info,
                            // which includes rows whose bindings are all null.
                            for (TagRow tableRow : this.matrix.rows) {
                                // 过滤有对应关系的行
                                boolean haveValue = true;
                                for (CellBinding binding : tableRow.cells) {
                                    if (binding == null) {
                                        continue;
                                    }
                                    if (binding.getMapInfo() != null) {
                                        haveValue = false;
                                        break;
                                    }
                                }
                                if (haveValue) {
                                    unimappedCount++;
                                    totalRow = tableRow;
                                }
                            }
                            if (unimappedCount == 1) {
                                // 找到下标
                                rowIndex = ArrayUtils.indexOf(this.matrix.rows, totalRow);
                                // 表格中rowIndex行
                                WdRow realRow = dataBook.getTable().getRow(rowIndex);
                                // The document row is taken at the matrix row's index.
                                WdCell firstCell = realRow.getCell(0);
                                WdCellControl cellControl = firstCell.wrapCellControl(mapInfo);
                                cellControl.setAnchor(true);
                                count++;
                                if (this.keepAnchorControl) {
                                    firstCell.wrapControl(mapInfo);
                                }
                            }
                        }
                    }
                }
            }
        }

        // 处理Row级回退
        this.anchorRowGroups();
    }

    /**
     * Adds anchors missed earlier, in two steps. Each document row whose first cell is unanchored
     * and not a vertically merged cell gets the single mapping the matrix bound to it, unless its
     * content control already carries that name. Then, for template rows marked as row groups,
     * every linked document cell that is still unanchored gets its mapping when the binding holds
     * exactly one. Unlike anchorCells, matchSource here records the mapping's caption.
     */
    private void anchorRowGroups() {
        int totalRows = this.wdTable.getRows().size();
        for (int i = 0; i < totalRows; i++) {
            WdCell firstCell = this.wdTable.getCell(i, 0);
            if (firstCell == null || firstCell.getTargetControl() != null || firstCell.isVMergeCell()) {
                continue;
            }
            CellBinding binding = this.matrix.getCell(i, 0);
            // Bindings that are null or hold an array of candidate mappings are skipped in this
            // first step.
            if (binding == null || !(binding.mappings instanceof IMapInfo)) {
                continue;
            }
            IMapInfo info = (IMapInfo) binding.mappings;
            WdContentControl sdt = firstCell.getContentControl();
            if (sdt == null || !info.getName().equals(sdt.getTag())) {
                WdCellControl cellControl = firstCell.wrapCellControl(info);
                cellControl.setAnchor(true);
                if (this.keepAnchorControl) {
                    firstCell.wrapControl(info);
                }
                // 记录匹配情况
                MatchType matchType = binding.getMatchType(info);
                if (matchType != null) {
                    firstCell.setAttribute("matchType", String.valueOf(matchType));
                    firstCell.setAttribute("matchSource", info.getCaption());
                }
            }

        }

        // The row-group step needs a template table that has row groups.
        if (this.logicTable == null || !this.logicTable.hasRowGroup()) {
            return;
        }

        totalRows = this.matcher.rows.length;
        for (int i = 0; i < totalRows; i++) {
            TableRow row = this.matcher.rows[i];
            if (row == null) {
                continue;
            }

            // 逻辑表中的行
            MapLogicRow logic_row = this.matcher.getCellAt(i);
            if (logic_row == null || !logic_row.isRowGroup()) {
                continue;
            }

            for (TableCell cell : row.cells) {
                if (cell == null || cell.links == null || cell.links.length == 0) {
                    continue;
                }

                for (CellBinding binding : cell.links) {
                    WdCell firstCell = this.wdTable.getCell(binding.row, binding.column);
                    if (firstCell == null) {
                        continue;
                    }
                    if (firstCell.getTargetControl() != null || firstCell.isVMergeCell()) {
                        continue;
                    }
                    if ((binding == null || !(binding.mappings instanceof IMapInfo))
                            && !(binding.mappings instanceof IMapInfo[])) {
                        continue;
                    }

                    // 获取唯一值
                    IMapInfo mapInfo = binding.mappings instanceof IMapInfo ? (IMapInfo) binding.mappings : null;
                    IMapInfo[] mapInfos = binding.mappings instanceof IMapInfo[] ? (IMapInfo[]) binding.mappings : null;
                    // A one-element array counts as a single mapping; longer arrays are skipped.
                    if (mapInfo == null && mapInfos != null && mapInfos.length == 1) {
                        mapInfo = mapInfos[0];
                    }
                    if (mapInfo == null) {
                        continue;
                    }

                    IWordControl control = firstCell.getTargetControl();
                    if (control == null
                            || !StringUtils.equals(mapInfo.getName(), control.getTag())) {
                        WdCellControl cellControl = firstCell.wrapCellControl(mapInfo);
                        cellControl.setAnchor(true);
                        if (this.keepAnchorControl) {
                            firstCell.wrapContentControl(mapInfo.getName(), null);
                        }

                        MapPlaceholder placeholder = mapInfo instanceof MapPlaceholder ? (MapPlaceholder) mapInfo : null;

                        // 记录匹配情况
                        MatchType matchType = binding.getMatchType(mapInfo);
                        if (matchType != null) {
                            firstCell.setAttribute("matchType", matchType.toString());
                            firstCell.setAttribute("matchSource", mapInfo.getCaption());
                        }
                    }
                }
            }

        }

    }

    /**
     * Delegates to the matcher, so it works only between buildMatrixRows and the end of
     * tagWithLogicTable.
     */
    private int matchDataType(String text, String dataType) {
        return this.matcher.matchDataType(text, dataType);
    }

    MapSection findSection(WdTable t) {
        // Resolves the template section and table id for a Word table by three lookups in order,
        // each later one tried only while section is still null. First, a cell whose control maps
        // to a MapInfo with both a section and a table id; next, a tabId attribute on the table;
        // last, the table's own section lookup. Returns null when the table sits in a customized
        // content control of an XBRL report.
        DocumentMapping mapping = this.mapping;
        for (WdRow row : t.getRows()) {
            for (WdCell cell : row.getCells()) {
                IWordControl control = cell.getTargetControl();
                if (control == null) {
                    continue;
                }
                IMapInfo mapInfo = mapping.getMapping(control.getTag());
                if (mapInfo instanceof MapInfo) {
                    MapInfo info = (MapInfo) mapInfo;
                    this.tableId = StringHelper.getTableIDFromCellAddress(info.getCellAddress());
                    this.section = info.getTrueSection(); // 获得当前表所属的对应部分

                    // Scanning continues past cells whose address gives no table id or whose
                    // mapping has no section.
                    if (this.section != null && this.tableId != -1) {
                        return this.section;
                    }
                }
            }
        }

        if (this.section == null) {
            // tabId has the form "<table id>@<section code>"; for example, "2@S1" gives table id 2
            // and looks up section S1. An id that does not parse gets the -1 fallback.
            String tabId = t.getAttributeValue("tabId", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            if (!StringUtils.isEmpty(tabId)) {
                int index = tabId.indexOf("@");
                if (index != -1) {
                    this.tableId = Int32.parse(tabId.substring(0, index), -1);
                    String sessionCode = tabId.substring(index + 1);
                    this.section = mapping.getSesion(sessionCode);
                }
            }
        }

        if (this.section == null) {
            this.section = t.getTrueSection(mapping);
            if (this.section != null) {
                // The remaining work applies only when the section holds exactly one template
                // table, so its id is unambiguous.
                if (this.section.getMapTables().size() == 1) {
                    if (this.section.getSectionStatus() == SectionStatus.CustomContent
                            || this.section.getSectionStatus() == SectionStatus.SystemContent) {
                        // 找所在的内容控件
                        WordDocument document = t.getOwnerDocument();
                        WdContentControl sdt = null;

                        XdmElement item = t.getParent();
                        while (item != null) {
                            if (item instanceof WdContentControl) {
                                WdContentControl e = (WdContentControl) item;
                                IMapInfo info = mapping.getSesion(e.getSourceTag());
                                if (info == this.section) {
                                    sdt = e;
                                    break;
                                }
                            }
                            item = item.getParent();
                        }
                        // The nearest enclosing content control whose source tag maps to this
                        // section decides whether the table counts as customized.
                        if (sdt != null && document != null && document.isXbrlReport()) {
                            // 是自定义标签的，不做其他报表的扫描
                            if (document.isCustomized(sdt)) {
                                return null;
                            }
                        }
                    }

                    // 需要给它写入tab属性
                    XdmElement item = t.getParent();
                    // Writes the tabId attribute onto the table when an enclosing section control
                    // holds exactly one table, so later calls resolve it through the attribute;
                    // the id is the section's only table key.
                    while (item != null) {
                        if (item instanceof WdContentControl) {
                            WdContentControl sdt = (WdContentControl) item;
                            IMapInfo mapInfo = mapping.getMapping(sdt.getSourceTag());
                            if (mapInfo instanceof MapSection) {
                                if (XdmHelper.getTypedChildren(sdt, WordDocument.tbl).size() == 1) {
                                    t.setAttrTabId(this.section.getMapTables().keySet().iterator().next().toString()
                                            + "@" + this.section.getName());
                                    this.tableId = this.section.getMapTables().keySet().iterator().next();
                                    break;
                                }
                            }
                        }
                        item = item.getParent();
                    }
                }
            }
        }
        return this.section;
    }

    private MapLogicTable findLogicTable(WdTable wdTable) {
        // Resolves the template table for a Word table and stores a normalized logic table in
        // wdLogicTable for later steps. A one-cell document table in a section with one table is
        // treated as a single value: its cell is wrapped with the section's single-cell mapping,
        // and null is returned so no table tagging follows. Otherwise the logic table under
        // tableId is returned and attached to the Word table if none is attached yet. Null is
        // returned when the section or id does not match.
        MapSection mapSection = findSection(wdTable);
        if (mapSection == null) {
            return null;
        }
        WdLogicTable logicTable = new WdLogicTable(wdTable);
        logicTable.normalizeMatrix();
        this.wdLogicTable = logicTable;

        MapLogicSection mapLogicSection = new MapLogicSection(mapSection, wdTable.getOwnerDocument(),
                logicTable, false, true);

        if (logicTable.getLogicRows().size() == 1
                && logicTable.getLogicRows().get(0).getCells().size() == 1
                && mapLogicSection.getTableCount() == 1) {
            // 从模板定义中看
            MapInfo mapInfo = mapLogicSection.getSingleCellMapping();
            if (mapInfo != null) {
                WdLogicCell logicCell = logicTable.getLogicRows().get(0).getCell(0);
                WdCellControl control = logicCell.getPrimaryCell().wrapCellControl(mapInfo);
                control.setTag(mapInfo.getName());
                // 替换框映射对象
                control.setMapInfo(mapInfo);
                return null; // 不是表格
            }
        }

        if (!mapLogicSection.getLogicTables().containsKey(this.tableId)) {
            return null;
        }

        this.logicTable = mapLogicSection.getLogicTables().get(this.tableId);
        if (wdTable.getMapTable() == null) {
        	wdTable.setMapTable(this.logicTable);
        }
        return this.logicTable;
    }

    /**
     * Flags a mismatching cell during testing runs.
     */
    private void highlightCell(WdCell cell) {
        cell.highlight(true);
        cell.setBackgroundColor("yellow");
    }

    /**
     * Marks a matching cell during testing runs.
     */
    private void markCellGreen(WdCell cell) {
        cell.setBackgroundColor("70AD47");
    }

    /**
     * Public entry for semi-automatic tagging; any Throwable is logged and reported as false.
     */
    public boolean semiTagging(WdTable t, TagResult runContext) {
        try {
            return semiTag(t, runContext);
        } catch (Throwable ex) {
            logger.error("semiTagging", ex);
        }

        return false;
    }

    /**
     * Re-tags a table that may already carry controls. Existing cell controls are removed and row
     * controls dropped while column controls are kept, and then the normal table steps run in semi
     * mode. Returns false when no template table matches or, outside testing, when the template
     * table does not require tagging.
     */
    private boolean semiTag(WdTable t, TagResult runContext) {
        this.wdTable = t;
        this.tagResult = runContext;
        this.inSemiMode = true;

        MapLogicTable dummy = this.findLogicTable(t);
        if (dummy == null || (!runContext.isTesting() && !dummy.isTaggingRequired())) {
            return false;
        }

        if(dummy==null) {
        	return false;
        }
        // The DataTable is built from the Word table itself, with no separate template table.
        DataTable dataBook = new DataTable(t);
        this.dataTable = dataBook;

        t.getOwnerDocument().removeCellControls(t, true);
        t.keepColumnControls(this.mapping, dummy.getLogicSection().getSection(), KeepColumnControlType.RemoveRowControl);
        this.tagWithLogicTable(dataBook, dummy);

        // In testing runs, each row's first cell is compared with the tag saved in its old-tag
        // attribute, skipping row 0 and rows without cells. Matches with a tag are counted in
        // findCount. Mismatches are highlighted, recorded as misses and given a numbered comment.
        if (runContext.isTesting()) {
            int rowIndex = -1;

            // In column-axis sections, a cell with no old mapping but a new one is not counted as
            // an error.
            boolean columnMode = this.section != null && this.section.getAxisType() == AxisType.Column;

            for (WdRow row : this.wdTable.getRows()) {
                rowIndex++;
                if (rowIndex == 0) {
                    continue;
                }
                if (row.getCells().size() == 0) {
                    continue;
                }
                WdCell cell = row.getCell(0);
                IWordControl control = cell.getTargetControl();

                String oldTag = cell.getAttributeValue(WordDocument.gbiccOldTag);
                String mapammingName = null;

                // 查找老标签对应的映射
                IMapInfo info1 = this.mapping.getMapping(oldTag);
                if (info1 instanceof MapPlaceholder) {
                    MapPlaceholder p1 = (MapPlaceholder) info1;
                    mapammingName = p1.getWordText();
                }

                String text = cell.getInnerText();
                if (StringUtils.isEmpty(text)) {
                    // A blank cell is an error only when it is not a vertical-merge continuation
                    // and had an old mapping.
                    if (cell.getVerticalMergeType() == VerticalMergeType.Merge) {
                        continue;
                    }

                    if (info1 == null) {
                        continue;
                    }

                    highlightCell(cell);
                    runContext.addMiss(info1.getName());
                    System.out.println("ERR: (报告A)" + text + "---(模板) " + oldTag + " " + mapammingName);
                    cell.createComment("[" + runContext.getMissCount() + "]原标记：" + mapammingName);
                    continue;
                }

                IMapInfo info2 = null;
                if (control != null) {
                    String tag2 = control.getTag();
                    info2 = this.mapping.getMapping(tag2);
                }
                String newTag = info2 != null ? info2.getName() : "";
                if (columnMode) {
                    if (info1 == null) {
                        if (info2 != null) {
                            continue;
                        }
                    }
                }

                // A differing tag is accepted when the row control's tag equals the tuple parent
                // of either the old or the new mapping.
                if (!newTag.equals(oldTag)) {
                    if ((info1 != null && info1.getParent() instanceof MapTuple && row.getRowControl() != null && row.getRowControl().getTag().equals(info1.getParent().getName()))
                            || (info2 != null && info2.getParent() instanceof MapTuple && row.getRowControl() != null && row.getRowControl().getTag().equals(info2.getParent().getName()))) {
                        continue;
                    }
                    highlightCell(cell); // 报告错
                    System.out.println("ERR: (报告A)" + text + " " + newTag + " ---(模板) " + oldTag + " " + mapammingName);
                    runContext.addMiss(oldTag);

                    cell.createComment("[" + runContext.getMissCount() + "]原标记：" + mapammingName);
                } else {
                    if (!StringUtils.isEmpty(newTag)) {
                        markCellGreen(cell);
                        runContext.findCount++;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Wraps document rows in tuple controls by the text of their first cell. Each context is
     * indexed by the word text of its tuple's first child. The catch-all is a context whose first
     * child has the Dummy key code OTHER, or else the last context when its first child's text
     * starts with 其他. Rows that already carry a row control are skipped.
     */
    private void anchorSemiTupleRows(final List<SemiTupleContext> semiContext) {
        Map<String, SemiTupleContext[]> anchors = null;
        SemiTupleContext total = null;
        for (SemiTupleContext ctx : semiContext) {
            // 看元组第一个内容控件是不是锚点控件
            IMapInfo rt = ctx.getTuple().getChildren(0);
            IAnchorControl anchor = rt instanceof IAnchorControl ? (IAnchorControl) rt : null;
            if (anchor != null && !StringUtils.isEmpty(anchor.getWordText())) {
                if (anchors == null) {
                    anchors = new HashMap<>();
                }
                SemiTupleContext[] wrapper = anchors.get(anchor.getWordText());
                if (wrapper == null) {
                    anchors.put(anchor.getWordText(), new SemiTupleContext[] { ctx });
                } else {
                    anchors.put(anchor.getWordText(), (SemiTupleContext[]) ArrayUtil.append(wrapper, ctx));
                }
            }
            if (rt != null) {
                // 看是否有其他的虚锚点
                String dummayCode = rt.getKeyCode(KeyActionType.Dummy);
                // The comparison with OTHER ignores letter case.
                if (dummayCode != null && "OTHER".equals(dummayCode.toUpperCase())) {
                    total = ctx;
                }
            }
        }
        if (anchors != null && anchors.size() > 0) {
            // The last context is checked only when no context was marked by the Dummy code.
            if (total == null) {
                // 看最后一个是不是其他
                SemiTupleContext ctx = semiContext.get(semiContext.size() - 1);
                IMapInfo rt = ctx.getTuple().getChildren(0);
                IAnchorControl anchor = rt instanceof IAnchorControl ? (IAnchorControl) rt : null;
                if (anchor != null && anchor.getWordText() != null && StringHelper.getPureText(anchor.getWordText()).startsWith("其他")) {
                    total = ctx;
                }
            }

            // 若锚点匹配成功，则匹配成这个确定的Tuple
            for (int i = 0; i < this.wdTable.getRows().size(); i++) {
                WdRow row = this.wdTable.getRow(i);
                if (row == null) {
                    continue;
                }
                if (row.getRowControl() != null) {
                    // 已经是Tuple了的不管
                    continue;
                }
                WdLogicCell logic = wdLogicTable.getCell(i, 0);
                String txt = logic != null ? logic.getPureText() : null;
                if (logic == null || StringUtils.isEmpty(txt)) {
                    continue;
                }
                if (!logic.IsPrimaryCell(i, 0)) {
                    continue;
                }
                // An exact text match anchors the row only when one context has that text; texts
                // shared by several contexts are left alone.
                if (anchors.containsKey(txt)) {
                    SemiTupleContext[] context_ = anchors.get(txt);
                    if (context_.length == 1) {
                        row.wrapControl(context_[0].getTuple());
                    }
                } else if (total != null) {
                    // 判断这个Tuple的项在当前行是否有，有一个就放进去
                    MapTuple total_tuple = total.getTuple();
                    // Unmatched rows go to the catch-all when they have no anchored cell at all,
                    // or when at least one anchored cell maps to a child of the catch-all tuple.
                    boolean cellHasItem = false, hasValue = false;
                    for (WdCell wdCell : row.getCells()) {
                        if (wdCell == null || wdCell.getTargetControl() == null) {
                            continue;
                        }
                        hasValue = true;
                        IMapInfo info = this.mapping.getMapping(wdCell.getTargetControl().getSourceTag());
                        if (info != null && info.getParent() == total_tuple) {
                            cellHasItem = true;
                            break; // 找到一个就行
                        }
                    }
                    // 空行的情况
                    if (!hasValue || cellHasItem) {
                        row.wrapControl(total.getTuple());
                    }
                }
            }
        }

        // 首列锚点属于行元组的，给行加上元组控件
        for (int i = 0; i < this.wdTable.getRows().size(); i++) {
            // Second pass: a row whose top first-column cell is anchored to a child of a Row or
            // OneTupleOneRow tuple gets that tuple's control.
            WdRow row = this.wdTable.getRow(i);
            if (row == null) {
                continue;
            }
            if (row.getRowControl() != null) {
                // 已经是Tuple了的不管
                continue;
            }
            WdLogicCell wdCell = wdLogicTable.getCell(i, 0);
            IWordControl wdCellControl = wdCell.getTargetControl();
            IMapInfo info = wdCellControl != null ? this.mapping.getMapping(wdCellControl.getTag()) : null;
            if (info == null) {
                continue;
            }
            if (info != null && (info.getParent() instanceof MapTuple) && wdCell.isTopCell(i, 0)) {
                MapTuple tuple = (MapTuple) info.getParent();
                if (tuple.getUsage() == TupleUsage.Row || tuple.getUsage() == TupleUsage.OneTupleOneRow) {
                    row.wrapControl(info.getParent());
                }
            }
        }
    }

    // 半智能行匹配：为未标注的行匹配元组
    private void applySemiTuples(final MapLogicTable mapTable) {
        // Assigns tuple rows by scanning the document table top to bottom while tracking the
        // current tuple. Placeholder anchors in a row pick candidate tuples through
        // findCandidates, and a stop cell ends the current tuple. Rows without anchors then join
        // the current tuple after checks on numbers, currency text, list format, indent and
        // prefix. Two adjacent tuples with similar indents are told apart by their total rows and
        // indents.
        SemiTupleCollection collection = mapTable.findSemiTupleRows();
        if (collection == null) {
            return;
        }
        // Each context computes its detail-row list format before row anchoring; the same call is
        // made again later for the tuple a row falls into.
        for (SemiTupleContext ctx : collection) {
            ctx.getDetailRowListFormat(wdLogicTable, matcher, matrix);
        }
        this.anchorSemiTupleRows(collection);

        Map<SemiTupleContext, TwinTupleContext> twinContexts = null;
        // current is the tuple the scan is inside; stopped is the last tuple closed by a stop
        // cell, which the single-tuple fallback does not reopen.
        SemiTupleContext current = null;
        SemiTupleContext stopped = null;
        // Last first-column placeholder cell seen; it carries over to later rows and is the indent
        // reference for twin tuples.
        WdCell anchorCell = null;
        Set<IMapInfo> placeholders = new HashSet<IMapInfo>();
        int totalRows = this.wdTable.getRows().size();
        // anchors collects first-column placeholder mappings in row order, and anchorCounts[i] is
        // how many had been seen up to and including row i. Placeholders in rows 1 and 4 give
        // counts 0, 1, 1, 1, 2.
        TableLineAnchors anchors = new TableLineAnchors(totalRows);
        int[] anchorCounts = new int[totalRows];
        // 记录各行之前的首列占位符锚点
        for (int i = 0; i < totalRows; i++) {
            WdRow row = this.wdTable.getRow(i);
            if (row.getCells().isEmpty()) {
                continue;
            }
            IWordControl control = row.getCell(0).getTargetControl();
            if (control != null) {
                IMapInfo info = this.mapping.getMapping(control.getTag());
                if (info instanceof MapPlaceholder) {
                    anchors.add(info);
                }
            }
            anchorCounts[i] = anchors.size();
        }

        List<String> texts = new ArrayList<String>();
        Map<SemiTupleContext, ItemFormat> itemFormats = new HashMap<SemiTupleContext, ItemFormat>();
        for (int rowIndex = 0; rowIndex < totalRows; rowIndex++) {
            WdRow row = this.wdTable.getRow(rowIndex);
            // Rows with a move target control, rows with no cells, and rows whose confirmed first
            // cell is not a dynamic row are not re-tagged.
            if (row.getMoveTargetControl() != null || row.getCells().size() == 0) {
                continue;
            }
            if (row.getCell(0).isConfirmed() && !row.getCell(0).isDynamicRow()) {
                continue;
            }
            texts.clear();
            StringBuilder sb = new StringBuilder();
            for (WdCell wdCell : row.getCells()) {
                String text = wdCell.getInnerText();
                texts.add(text);
                sb.append(text);
            }
            if (row.getCells().size() == 1 && CLRString.trimAll(texts.get(0)).length() == 0) {
                continue;
            }
            // Rows whose cells are all blank are skipped.
            if (StringUtils.isEmpty(CLRString.trimAll(sb.toString()))) {
                continue;
            }

            // 行里所有占位符锚点
            placeholders.clear();
            // hasAnchor is true if any cell has a target control. Only placeholder mappings are
            // collected, while firstCellAnchor is the column-0 mapping of any kind.
            boolean hasAnchor = false;
            IMapInfo firstCellAnchor = null;
            int colIndex = -1;
            for (WdCell wdCell : row.getCells()) {
                colIndex++;
                IWordControl target = wdCell.getTargetControl();
                if (target == null) {
                    continue;
                }
                hasAnchor = true;
                IMapInfo wdMapInfo = this.mapping.getMapping(target.getTag());
                if (wdMapInfo instanceof MapPlaceholder) {
                    placeholders.add(wdMapInfo);
                    if (colIndex == 0) {
                        anchorCell = wdCell;
                    }
                }
                if (colIndex == 0) {
                    firstCellAnchor = wdMapInfo;
                }
            }

            // 遇到结束锚点时，当前元组结束
            SemiTupleContext finished = null;
            if (current != null && firstCellAnchor != null && current.getStopCells() != null
                    && current.getStopCells().contains(firstCellAnchor)) {
                stopped = current;
                finished = current;
                current = null;
            }
            // No candidate clears the current tuple. With several candidates, the first is used
            // and the second is recorded as its next tuple for the twin check below.
            if (!placeholders.isEmpty()) {
                List<SemiTupleContext> candidates = this.findCandidates(collection, placeholders, rowIndex, anchors,
                        anchorCounts[rowIndex]);
                if (candidates == null) {
                    current = null;
                } else if (candidates.size() == 1) {
                    current = candidates.get(0);
                } else {
                    current = candidates.get(0);
                    current.setNextTuple(candidates.get(1));
                }
            }
            // If the row that ended a tuple also selects that same tuple, the tuple stays closed.
            if (finished == current) {
                current = null;
            }
            // A single-cell row is skipped while the current tuple has more than one child item.
            if (row.getCells().size() == 1 && current != null && current.getTuple().getChildren().size() > 1) {
                continue;
            }

            WdLogicCell logicCell = wdLogicTable.getCell(rowIndex, 0);
            if (logicCell == null) {
                continue;
            }
            // Continuation rows of a vertically merged first cell belong to the row where the
            // merge starts.
            if (logicCell.isVMerge() && logicCell.getPrimaryCell().getRowIndex() != rowIndex) {
                continue;
            }

            SemiTupleContext tuple = current;
            // With a single tuple defined, an unanchored row outside any tuple falls into it,
            // unless that tuple was closed by a stop cell. The row's first cell is anchored with
            // the tuple's first-column template mappings while it has no control yet.
            if (!hasAnchor && current == null && collection.size() == 1) {
                tuple = collection.get(0);
                if (stopped != null && stopped == tuple) {
                    continue;
                }
                // 只有一个元组时，补上首列锚点
                for (int i = 0; i < mapTable.getRowCount(); i++) {
                    MapLogicRow logicRow = mapTable.getRow(i);
                    if (logicRow == null) {
                        continue;
                    }
                    IMapInfo cellMapping = logicRow.getCellMapping(0);
                    if (cellMapping != null && cellMapping.getParent() == tuple.getTuple()) {
                        WdCell firstCell = row.getCell(0);
                        if (firstCell.getTargetControl() == null) {
                            firstCell.wrapCellControl(cellMapping).setAnchor(true);
                            if (this.keepAnchorControl) {
                                firstCell.wrapControl(cellMapping);
                            }
                        }
                    }
                }
            }
            // Anchored rows end here; tuple assignment below concerns only rows with no anchor.
            if (hasAnchor) {
                continue;
            }

            WdCell lastCell = row.getCell(row.getCells().size() - 1);
            // With no tuple, the row gets setTagNoControl(true). In testing runs an empty new tag
            // is compared with the old tag, so any old tag counts as a missed tuple.
            if (tuple == null) {
                row.setTagNoControl(true);
                if (this.tagResult != null && this.tagResult.isTesting()) {
                    String oldTag = row.getAttributeValue(WordDocument.gbiccOldTag);
                    String newTag = "";
                    IMapInfo oldInfo = this.mapping.getMapping(oldTag);
                    String newText = "";
                    String oldText = oldInfo != null ? oldInfo.toString() : "";
                    if (!newTag.equals(oldTag)) {
                        highlightCell(lastCell);
                        System.out.println("ERR: (报告T)" + newText + " " + newTag + " ---(模板T) " + oldTag + " "
                                + oldText);
                        this.tagResult.missTupleCount++;
                        lastCell.createComment("原标记：" + oldText);
                        continue;
                    }
                    if (!StringUtils.isEmpty(newTag)) {
                        markCellGreen(lastCell);
                        this.tagResult.findTupleCount++;
                    }
                }
                continue;
            }

            // 首列为空且数值列都不是数字的行，不作为数值元组行
            if (StringUtils.isEmpty(texts.get(0)) && tuple.containsNumericItem(true)) {
                boolean noNumber = true;
                for (int i = 1; i < texts.size(); i++) {
                    if (Decimal.parse(StringHelper.trimNumber(texts.get(i))) != null) {
                        noNumber = false;
                        break;
                    }
                }
                if (noNumber) {
                    continue;
                }
            }

            // Text and indent are read from the primary cell, so a merged first cell uses the row
            // where the merge starts.
            WdCell primaryCell = wdLogicTable.getRow(rowIndex).get(0).getPrimaryCell();
            String text = CLRString.trim(primaryCell.getInnerText());
            SemiTupleContext confirmed = null;
            // Twin handling applies only when a next tuple was linked and a first-column
            // placeholder cell has been seen.
            if (tuple.getNextTuple() != null && anchorCell != null) {
                // 两个相邻元组，按合计行位置和缩进区分
                SemiTupleContext nextTuple = tuple.getNextTuple();
                int indent = primaryCell.getTaggingIndentCharsWithAlignment();
                int tupleIndent = tuple.getIndent();
                int nextIndent = tuple.getNextTuple().getIndent();
                // An indent difference under 50 counts as similar; for such twins the total rows
                // decide first, then the indents.
                if (Math.abs(tupleIndent - nextIndent) < 50) {
                    if (twinContexts == null) {
                        twinContexts = new HashMap<SemiTupleContext, TwinTupleContext>();
                    }
                    TwinTupleContext twin = twinContexts.get(tuple);
                    if (twin == null) {
                        twin = new TwinTupleContext();
                        twin.parse(rowIndex, this.wdTable, tuple);
                        twinContexts.put(tuple, twin);
                    } else if (!twin.isParsed()) {
                        twin.parse(rowIndex, this.wdTable, tuple);
                    }
                    boolean decided = false;
                    // Both tuples' total rows must be known and distinct. With both totals below
                    // their items, for example at rows 10 and 20, row 5 stays with the first
                    // tuple, row 15 moves to the next and row 25 stays undecided. With both totals
                    // above, a row between them stays with the first tuple and a row after both
                    // moves to the next.
                    if (tuple.getTotalRowIndex() != -1 && nextTuple.getTotalRowIndex() != -1
                            && tuple.getTotalRowIndex() != nextTuple.getTotalRowIndex()) {
                        if (tuple.isTotalRowAbove() == nextTuple.isTotalRowAbove() && !tuple.isTotalRowAbove()) {
                            if (rowIndex < tuple.getTotalRowIndex()
                                    && tuple.getTotalRowIndex() < nextTuple.getTotalRowIndex()) {
                                decided = true;
                            } else if (rowIndex > tuple.getTotalRowIndex() && rowIndex < nextTuple.getTotalRowIndex()) {
                                tuple = nextTuple;
                                decided = true;
                            }
                        } else if (tuple.isTotalRowAbove() == nextTuple.isTotalRowAbove() && tuple.isTotalRowAbove()) {
                            if (rowIndex > tuple.getTotalRowIndex() && rowIndex < nextTuple.getTotalRowIndex()) {
                                decided = true;
                            } else if (rowIndex > tuple.getTotalRowIndex() && rowIndex > nextTuple.getTotalRowIndex()) {
                                tuple = nextTuple;
                                decided = true;
                            }
                        }
                    }
                    // An undecided row indented at least 150 more than the anchor cell is
                    // confirmed for the first tuple. Otherwise, an indent within 25 of the twin's
                    // first or second indent confirms the first or the next tuple; any other
                    // indent leaves the tuple unconfirmed.
                    if (!decided && indent - anchorCell.getTaggingIndentChars() >= 150) {
                        confirmed = tuple;
                    } else if (!decided) {
                        if (Math.abs(indent - twin.getFirstIndent()) <= 25) {
                            confirmed = tuple;
                        } else if (Math.abs(indent - twin.getSecondIndent()) <= 25) {
                            tuple = tuple.getNextTuple();
                            confirmed = tuple;
                        }
                    }
                } else if (Math.abs(indent - tupleIndent) >= 50 && Math.abs(indent - nextIndent) < 50) {
                    // With dissimilar tuple indents, a row far from the first tuple's indent but
                    // near the next one's goes to the next tuple without confirmation.
                    tuple = tuple.getNextTuple();
                }
            }

            // For a currency item in column 0, the row must look like currency to be kept. That
            // means currency text according to the matcher, a currency attribute that parses as
            // true, or text containing 其他.
            if (tuple.getCell0Item() != null && tuple.getCell0Item().isCurrencyItem(false)
                    && !text.contains("其他")
                    && !XmlBoolean.valueOf(primaryCell.getAttributeValue("currency"))
                    && !this.matcher.isCurrencyText(text)) {
                continue;
            }

            // 列表格式与明细行不同的，不作为元组行
            String listFormat = tuple.getDetailRowListFormat(wdLogicTable, matcher, matrix);
            // When the tuple has a total row and a list format, a row whose text has a different
            // list format is confirmed as not belonging, and any twin parsed at this row is reset.
            if (!StringUtils.isEmpty(listFormat) && tuple.getTotalRowIndex() != -1 && !StringUtils.isEmpty(text)
                    && !StringUtils.equals(StringHelper.getListFormat(text), listFormat)) {
                primaryCell.setConfirmed(true);
                resetTwinContext(tuple, twinContexts, rowIndex);
                continue;
            }

            // The first row assigned to each tuple records its indent and a dash prefix. Later
            // rows of a tuple whose first row had an indent over 50 and a prefix are rejected when
            // their own indent falls below 50.
            ItemFormat format = itemFormats.get(tuple);
            if (format == null) {
                int itemIndent = primaryCell.getTaggingIndentCharsWithAlignment();
                String prefix = null;
                // A leading ASCII or full-width dash on text longer than one character is stored
                // as the full-width dash.
                if (text.length() > 1 && (text.startsWith("-") || text.startsWith("－"))) {
                    prefix = "－";
                }
                itemFormats.put(tuple, new ItemFormat(tuple, itemIndent, prefix));
            } else if (format.getIndent() > 50 && !StringUtils.isEmpty(format.getPrefix())
                    && primaryCell.getTaggingIndentCharsWithAlignment() < 50) {
                primaryCell.setConfirmed(true);
                resetTwinContext(tuple, twinContexts, rowIndex);
                continue;
            }

            // Row controls are written only when keepAnchorControl is set; a confirmed tuple also
            // marks the first cell confirmed and adds a try attribute.
            if (this.keepAnchorControl) {
                row.wrapControl(tuple.getTuple()).setTitle(tuple.getTuple().getLabel());
                if (confirmed == tuple) {
                    primaryCell.setConfirmed(true);
                    primaryCell.setAttribute("try", "true");
                }
            }

            if (this.tagResult != null && this.tagResult.isTesting()) {
                // Testing comparison against the row's old-tag attribute; in column-axis sections,
                // a row with no old tag takes the new tag and counts as a match.
                boolean columnMode = this.section != null && this.section.getAxisType() == AxisType.Column;
                String oldTag = row.getAttributeValue(WordDocument.gbiccOldTag);
                String newTag = tuple != null ? tuple.getTuple().getName() : "";
                IMapInfo oldInfo = this.mapping.getMapping(oldTag);
                String newText = tuple != null ? tuple.getTuple().toString() : "";
                String oldText = oldInfo != null ? oldInfo.toString() : "";
                if (columnMode && !newTag.equals(oldTag) && !StringUtils.isEmpty(newTag)
                        && StringUtils.isEmpty(oldTag)) {
                    oldTag = newTag;
                }
                if (!newTag.equals(oldTag)) {
                    boolean mergedRow = false;
                    WdLogicCell firstLogicCell = wdLogicTable.getCell(rowIndex, 0);
                    // A mismatch on a vertically merged first column is accepted when the row
                    // where the merge starts already carries a control tagged with the new tuple;
                    // that row is marked but not counted.
                    if (firstLogicCell.isVMerge()) {
                        WdContentControl moveTargetControl = firstLogicCell.getPrimaryCell().getRow()
                                .getMoveTargetControl();
                        if (moveTargetControl != null
                                && StringUtils.equals(moveTargetControl.getSourceTag(), newTag)) {
                            mergedRow = true;
                        }
                    }
                    if (!mergedRow) {
                        highlightCell(lastCell);
                        System.out.println("ERR: (报告T)" + newText + " " + newTag + " ---(模板T) " + oldTag + " "
                                + oldText);
                        this.tagResult.missTupleCount++;
                        lastCell.createComment("原标记：" + oldText);
                        continue;
                    }
                    markCellGreen(lastCell);
                    continue;
                }
                if (!StringUtils.isEmpty(newTag)) {
                    markCellGreen(lastCell);
                    this.tagResult.findTupleCount++;
                }
            }
        }
    }

    /**
     * Resets the twin context of ctx only when the rejected row is the row it was parsed at;
     * rejections of other rows leave it unchanged.
     */
    private void resetTwinContext(SemiTupleContext ctx, Map<SemiTupleContext, TwinTupleContext> twinContexts,
            int rowIndex) {
        if (ctx == null || twinContexts == null) {
            return;
        }
        TwinTupleContext twin = twinContexts.get(ctx);
        if (twin == null) {
            return;
        }
        if (rowIndex == twin.getRowIndex()) {
            twin.reset();
        }
    }

    /**
     * First-column placeholder mappings of a table in row order; applySemiTuples builds the whole
     * list before findCandidates reads it.
     */
    static class TableLineAnchors extends ArrayList<IMapInfo> {

        private static final long serialVersionUID = 1L;

        public TableLineAnchors(int totalRows) {
            super(totalRows);
        }

        /**
         * Holds findTitleRowAnchor answers per context, used only once the list has more than 16
         * entries; since the list is complete before any lookup, a cached answer stays valid.
         */
        private Map<SemiTupleContext, Boolean> cached;

        /**
         * True when any collected anchor is one of the context's title-row anchors; false when the
         * context has none.
         */
        boolean findTitleRowAnchor(SemiTupleContext ctx) {
            Set<?> anchors = ctx.getTitleRowAnchors();
            if (anchors == null || anchors.isEmpty()) {
                return false;
            }

            if (this.size() > 16) {
                if (cached == null) {
                    cached = new HashMap<>();
                }
                Boolean ret = cached.get(ctx);
                if (ret != null) {
                    return ret;
                }
                for (IMapInfo info : this) {
                    if (anchors.contains(info)) {
                        cached.put(ctx, true);
                        return true;
                    }
                }
                cached.put(ctx, false);
                return false;
            }
            // check anchor exist
            for (IMapInfo info : this) {
                if (anchors.contains(info)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Chooses tuples for a row from the placeholders it holds. Contexts whose title-row anchors
     * appear in the table are kept only if matchTitleRowAnchors accepts the count passed as
     * totalRows, which is the number of first-column placeholders up to this row. If no context
     * has such anchors, all contexts are candidates. A candidate needs one of the row's
     * placeholders among its header cells, its parent row at or above this row, and must pass the
     * total-row checks. Returns null when none qualify.
     */
    private List<SemiTupleContext> findCandidates(SemiTupleCollection ctx, Set<IMapInfo> cells, int rowIndex,
            final TableLineAnchors anchors, int totalRows) {
        boolean totalBefore = false;
        List<SemiTupleContext> chosen = null;
        List<SemiTupleContext> list = new ArrayList<>();

        boolean meetAnchor = false;

        if (!anchors.isEmpty()) {
            // 组织出供判断的锚点列表
            for (SemiTupleContext tuple : ctx) {
                if (anchors.findTitleRowAnchor(tuple)) {
                    meetAnchor = true;
                    if (tuple.matchTitleRowAnchors(anchors, totalRows)) {
                        list.add(tuple);
                    }
                }
            }
        }

        if (!meetAnchor) {
            list.addAll(ctx);
        }

        int j = -1;
        for (SemiTupleContext tuple : list) {
            j++;
            int closure = 0;
            for (IMapInfo cell : cells) {
                if (tuple.getHeaderCells().contains(cell)) {
                    closure++;
                }
            }
            // Fallback for a row that matches no header cell. When every total row is below its
            // items and this tuple's total row is too, a row above the single document row linked
            // to that total gets one point. Only the first tuple to qualify gets it, and only
            // before any tuple has been chosen.
            if (chosen == null && !totalBefore && closure == 0 && ctx.isAllTotalBelow()
                    && tuple.getTotalRow() != null && !tuple.isTotalRowAbove()) {
                // 如果什么都没匹配到，合计都在表尾，且当前行在合计行之前，就落到这个Tuple上
                int rowIdx = tuple.getTotalRow().getRowIndex();
                TableCell totalCell = this.matcher.rows[rowIdx].getCell(0);
                if (totalCell != null && totalCell.links != null && totalCell.links.length == 1) {
                    if (rowIndex < totalCell.links[0].row) {
                        totalBefore = true;
                        closure++;
                    }
                }
            }

            // Errors in the check below are logged, and the tuple is still considered.
            try {
                // 合计行在上方的Tuple，若当前行在合计行之前，则忽略
                if (ctx.size() > 1 && closure > 0 && tuple.isLookupTotalRow()) {
                    // With several contexts, a tuple whose total row is above its items is skipped
                    // when that total has a single linked document row below the current row, or
                    // no links at all.
                    if (tuple.isTotalRowAbove() && tuple.getTotalRow() != null) {
                        int rowIdx = tuple.getTotalRow().getRowIndex();
                        TableCell totalCell = this.matcher.rows[rowIdx].getCell(0);
                        if (totalCell != null) {
                            if (totalCell.links != null) {
                                if (totalCell.links.length == 1 && totalCell.links[0].row > rowIndex) {
                                    continue; // 忽略
                                }
                            } else {
                                continue; // 忽略
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                logger.error("check total row before", ex);
            }

            if (closure <= 0) {
                continue;
            }

            // 检查父行是否在当前行之前
            if (!this.isAboveParent(tuple, rowIndex)) {
                continue;
            }

            if (chosen == null) {
                chosen = new ArrayList<SemiTupleContext>();
            }

            // A candidate is linked to the next tuple in the list when that tuple starts in the
            // template right after it, either one row later or after the candidate's default row
            // count. For example, a tuple at row 8 with 3 default rows links to one at row 11.
            if (j < list.size() - 1) {
                int p1 = StringHelper.getRowIndexFromCellAddress(tuple.getTuple().getCellAddress());
                int p2 = StringHelper.getRowIndexFromCellAddress(list.get(j + 1).getTuple().getCellAddress());
                if (p1 + 1 == p2) {
                    tuple.setNextTuple(list.get(j + 1));
                } else if (p1 + tuple.getTuple().getDefaultRows() == p2) {
                    tuple.setNextTuple(list.get(j + 1));
                }
            }

            chosen.add(tuple);
        }

        return chosen;
    }

    /**
     * True when the context has no parent rows, or when the first of its parent rows found in the
     * table sits at or above rowIndex; false when none of its parent rows is found.
     */
    private boolean isAboveParent(SemiTupleContext ctx, int rowIndex) {
        // 抬头无父
        if (ctx.getParentRows() == null) {
            return true;
        }
        Map<IMapInfo, Integer> map = this.getRowIndexMap();
        int rowIdx = -2;
        for (IMapInfo parent : ctx.getParentRows()) {
            Integer idx = map.get(parent);
            if (idx != null) {
                rowIdx = idx;
                break;
            }
        }

        if (rowIdx == -2) {
            // 找不到，关联不上
            return false;
        }

        if (rowIdx <= rowIndex) {
            return true;
        }
        return false;
    }

    /**
     * Maps each first-column mapping to the first row where it appears; built on first use from
     * currentDataTable and reused afterwards.
     */
    private Map<IMapInfo, Integer> rowIndexCache;

    private Map<IMapInfo, Integer> getRowIndexMap() {
        if (this.rowIndexCache == null) {
            this.rowIndexCache = new HashMap<IMapInfo, Integer>();
            int rowIndex = -1;
            for (WdRow row : this.currentDataTable.table.getRows()) {
                rowIndex++;
                IWordControl control = row.getCell(0).getTargetControl();
                if (control == null) {
                    continue;
                }
                IMapInfo mapInfo = this.mapping.getMapping(control.getSourceTag());
                // containsKey keeps the earliest row for a mapping seen more than once.
                if (mapInfo != null && !this.rowIndexCache.containsKey(mapInfo)) {
                    this.rowIndexCache.put(mapInfo, rowIndex);
                }
            }
        }
        return this.rowIndexCache;
    }

    public boolean isKeepAnchorControl() {
        return keepAnchorControl;
    }

    public void setKeepAnchorControl(boolean keepAnchorControl) {
        this.keepAnchorControl = keepAnchorControl;
    }

    /**
     * Exposes the string cache shared with the matcher.
     */
    public StringCache getNameBuffer() {
        return stringCache;
    }

}
