/*
 * Completes a report's document mapping from the files in its template directory. completeMapping
 * resolves that directory, reads key-info.xml and config.ini, and then calls applyHistoryVersions,
 * which reads index.ini and mapping.his and merges versioned mappings into the active mapping;
 * these come from .map files or are regenerated from the .docx template. Each mapping loaded from
 * a .map file or a .docx first passes through patchMapping, which normalizes concept items, fills
 * variance concepts and marks sections. Loaded mappings, ini readers and version tables share one
 * per-directory store in the context's cache manager, keyed by file path. initVersionPaths fills
 * the path and version fields once and needs activeMapping, template and templateDir set
 * beforehand, and the flags copyMissingDone, mergeDone and mergedMappings are never reset.
 */
package org.dalvibex.word.report;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.cache.CacheType;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.util.IniFile;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.custom.ItemAlias;
import org.dalvibex.word.template.custom.ItemVarianceConcept;
import org.dalvibex.word.template.custom.StdDocument;
import org.dalvibex.word.template.mapping.BooleanEnum;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.FixedDataType;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IConditionContainer;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.Precondition;
import org.dalvibex.word.template.mapping.RowModel;
import org.dalvibex.word.template.mapping.SyncType;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.lang.Int32;
import system.lang.MutableInteger;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class TemplateHelper {
    /**
     * Open Word document that the mapping belongs to; the no-arg constructor leaves it null. When
     * it is set, sections are copied, compared, version-checked or deleted only according to
     * whether a content control with the section's name exists in it.
     */
    private WordDocument document;
    private static final Logger logger = Logger.getLogger(TemplateHelper.class);
    /**
     * Set only by initVersionPaths, and only when the index.ini version key parses as a decimal.
     * tryApplyVersion and loadMappingForVersion treat the version equal to it as the one that may
     * be regenerated from the template .docx instead of read from a .map file.
     */
    private BigDecimal normalVersion;
    /**
     * Mapping being completed; every merge, sync and version update in this class writes into it,
     * and callers here always pass it as the target argument as well.
     */
    private DocumentMapping activeMapping;
    private XmtTemplate template;
    /**
     * Last mapping loaded from the template directory for comparison, set by syncWithReference and
     * by each successful tryApplyVersion. completeMapping's finally block uses it to delete
     * obsolete top-level sections, and applyHistoryVersions copies its check-item-max-value flag.
     */
    private DocumentMapping referenceMapping;

    /**
     * Canonical path of key-info.xml in the template directory, set by locateKeyInfoFile when that
     * file exists; otherwise it keeps whatever setKeyRuleFile stored.
     */
    private String keyRuleFile;

    /**
     * Static, so it is shared by every instance: only the first failure caught in completeMapping
     * in the whole process is sent to the db write service, and later ones are only logged.
     */
    private static boolean errorReported = false;


    private ServerContext context;

    /**
     * Map paths whose IOException has already been reported, so loadMappingFile reports each
     * failing path once per helper instead of on every retry.
     */
    private List<String> failedPaths = new ArrayList<>();

    /**
     * Both arguments are kept; completeMapping returns early when the context or its running
     * params are null, and a null document disables the content-control checks.
     */
    public TemplateHelper(ServerContext ctx, WordDocument document) {
        context = ctx;
        this.document = document;
    }

    /**
     * Leaves context and document null, so completeMapping stops right after storing the mapping,
     * template and raw template path.
     */
    public TemplateHelper() {
    }

    /**
     * Null until initVersionPaths parses a required version from index.ini.
     */
    public BigDecimal getNormalVersion(){
        return normalVersion;
    }

    /**
     * Opens the .docx with its embedded mapping and template, writes <base>.map.<mappingVersion>,
     * <base>.tpl.<templateVersion> and an unversioned <base>.tpl copy beside it, caches and
     * anchors the mapping, and returns it after patchMapping. Returns null when opening or reading
     * throws.
     */
    DocumentMapping loadDocxMapping(String docxPath) {
        // The cache is looked up under the .docx path itself, while a mapping read here is stored
        // under the derived .map file name.
        Object cached = getCachedMapping(docxPath);
        if(cached != null && cached instanceof DocumentMapping)
        {
            return (DocumentMapping) cached;
        }

        try {
            InputSource source = new InputSource();
            source.setByteStream(IOHelper.toInputStream(new File(docxPath)));
            source.setSystemId(docxPath);
            WordDocument document = new WordDocument().open(source, WdOpenOption.MappingAndTemplate);
            try {
                document.setAutoSaveBeforeClose(false);
                DocumentMapping mapping = document.getMapping();
                if (mapping != null) {
                    mapping.setTemplate(document.getTemplate());

                    FastByteArrayOutputStream s = new FastByteArrayOutputStream();
                    mapping.save(s);
                    // toPlainString keeps the version out of exponent form; for example
                    // "D/Normal.docx" at version 3.1 gives "D/Normal.map.3.1", and
                    // removeEndIgnoreCase also strips ".DOCX".
                    String mapFileName = StringUtils.removeEndIgnoreCase(docxPath, ".docx") + ".map."
                            + mapping.getVersion().toPlainString();
                    IOHelper.saveAsFile(s.getInputStream(), mapFileName);
                    cacheMapping(mapFileName, mapping);

                    // Opening the document consumed the byte stream; it is rewound so loadAnchors
                    // can read the same .docx again as its source.
                    source.getByteStream().reset();
                    loadAnchors(mapping, source);

                    if (document.getTemplate() != null) {
                        try {
                            mapping.setTemplate(document.getTemplate());
                            String fileName = StringUtils.removeEndIgnoreCase(docxPath, ".docx") + ".tpl."
                                    + document.getTemplate().getVersion();
                            document.getTemplate().save(fileName);
                            // The unversioned .tpl name is the one loadMappingFile looks for when
                            // a .map file carries no template.
                            String fileName2 = StringUtils.removeEndIgnoreCase(docxPath, ".docx") + ".tpl";
                            FileUtils.copyFile(new File(fileName), new File(fileName2));

                            // The first template seen supplies the alias; every later template
                            // gets that same alias object, so all loaded templates share one set
                            // of custom fields.
                            if(alias == null)
                            {
                                alias = document.getTemplate().getAlias(context);
                            }
                            else
                            {
                                document.getTemplate().setAlias(alias);
                            }
                        } catch (Throwable e) {
                            logger.error("save tempalte: " + docxPath, e);
                        }
                    }
                }

                return patchMapping(mapping);
            } finally {
                // The document was set not to auto-save, so closing it leaves the .docx on disk
                // unchanged.
                if (document != null) {
                    document.close();
                }
            }
        } catch (Exception e1) {
            logger.error("completeMapping.getDocxMapping():", e1);
            return null;
        }
    }

    private ItemAlias alias;
    /**
     * Entry point: stores the mapping and template, resolves the template directory, then runs
     * locateKeyInfoFile, loadTemplateConfig and applyHistoryVersions in that order. Any Throwable
     * is logged and at most one per process is reported; the finally block then prunes obsolete
     * sections whenever a reference mapping was found.
     */
    public void completeMapping(DocumentMapping mapping, XmtTemplate template) {
        try {
            activeMapping = mapping;
            this.template = template;
            // Starts from the template's own report path; the steps below translate it, anchor it
            // under the report home and normalize separators.
            this.templateDir = template.getReportTemplatePath();

            // Without a context or running params only the three fields above are set; the finally
            // block still runs but finds no reference mapping.
            if (this.context == null || context.getRunningParams() == null) {
                return;
            }
            if (context.getRunningParams() != null && context.getRunningParams().isPathTranslateEnabled()) {
                templateDir = context.getRepository().translatePath(templateDir);
            }

            if (!StringUtils.isEmpty(templateDir)) {
                // An empty path after translation is left empty and ends the method at the next
                // check, so none of the loading steps run.
                templateDir = StorageGate.makePath(context.getReportHome(), templateDir);
            }

            if (StringUtils.isEmpty(templateDir)) {
                return;
            }
            if(context.isLinux())
            {
                // Backslashes in stored template paths are turned into forward slashes on Linux so
                // File lookups work.
                templateDir = StringUtils.replaceChars(templateDir, '\\', '/');
            }

            // The full path is recorded before the Axis switch, so the template keeps pointing at
            // the parent directory even when loading uses the Axis subdirectory.
            template.setTemplateFullPath(templateDir);

            // 尝试加载指定的Axis目录
            String axisTemplateDir = Path.combine(templateDir, "Axis");
            // The Axis subdirectory is used only when it holds a Normal.docx; from here on all
            // config, index, map and tif files are read from it.
            if(new File(axisTemplateDir).exists() && (new File(axisTemplateDir + "/Normal.docx").exists()))
            {
                templateDir = axisTemplateDir;
            }

            // Order matters: the next two steps read files from the final templateDir, and
            // applyHistoryVersions relies on activeMapping, template and templateDir being set
            // above.
            locateKeyInfoFile();
            loadTemplateConfig();
			applyHistoryVersions(mapping, template);

        } catch (Throwable ex) {
            logger.error("completeMapping:", ex);
            if (!errorReported) {
                errorReported = true;
                // A Throwable that is not an Exception, such as an Error, is wrapped so the db
                // write service can take it.
                Exception e = ex instanceof Exception ? (Exception) ex : new Exception(ex.getMessage(), ex.getCause());
                context.getDbWriteService().occurException("completeMappig", e);
            }
        } finally {

            // Runs only when a reference mapping was loaded during this call and a document is
            // open, because deletion compares against both.
            if (document != null && referenceMapping != null) {
                deleteObsoleteMappings(document, mapping, referenceMapping);
            }
        }
    }

    /**
     * Applies fixed, concept-specific adjustments to a freshly loaded mapping. The first part runs
     * for every template, and the part after the report-class check only for templates whose
     * report class contains "定期".
     */
    private void normalizeConceptItems(DocumentMapping mapping){
        // 对于股票代码，一般都是token，在此处进行标准化，去除不一致的情况
        for(MapItemType t : mapping.getConceptItems("clcid-cgi:GongSiQiTaGuPiaoDaiMa"))
        {
            if(StringUtils.isEmpty(t.getListTypes())) {
                t.setListTypes("token");
            }
        }

        // Every item of this concept is forced to the EntityCode fixed type, statement item or
        // not.
        for(MapItemType t : mapping.getConceptItems("clcid-gcd:GongSiDaiMa")){
            t.setFixedType(FixedDataType.EntityCode);
        }

        // A statement item of clcid-pte:YingYeShouRu gets clcid-pte:YingYeZongShouRu as alias
        // concept unless the mapping already has a statement item of that total concept with the
        // same period ref and equal axis; non-statement items are left alone.
        for(MapItemType t : mapping.getConceptItems("clcid-pte:YingYeShouRu")){
            MapItemType[] totalItems = mapping.getConceptItems("clcid-pte:YingYeZongShouRu");
            boolean isStatementItem = t.isStatementItem(true);
            // The loop in the else branch runs only when totalItems is non-empty, because a null
            // or empty array with a statement item takes the first branch.
            if((totalItems == null || totalItems.length == 0) && isStatementItem){
                t.setAliasConcept("clcid-pte:YingYeZongShouRu");
            }else if(isStatementItem){
                boolean hasMatchedTotal = false;
                for(MapItemType tt: totalItems){
                    if(tt.isStatementItem(true) && StringUtils.equals(t.getPeriodRef(), tt.getPeriodRef()) && t.isEqualAxis(tt)){
                        hasMatchedTotal = true;
                        break;
                    }
                }

                if(!hasMatchedTotal){
                    t.setAliasConcept("clcid-pte:YingYeZongShouRu");
                }
            }
        }

        // Same rule as the block above, for clcid-pte:YingYeChengBen and its total
        // clcid-pte:YingYeZongChengBen.
        for(MapItemType t : mapping.getConceptItems("clcid-pte:YingYeChengBen")){
            MapItemType[] totalItems = mapping.getConceptItems("clcid-pte:YingYeZongChengBen");
            boolean isStatementItem = t.isStatementItem(true);

            if((totalItems == null || totalItems.length == 0) && isStatementItem){

                t.setAliasConcept("clcid-pte:YingYeZongChengBen");
            }else if(isStatementItem){
                boolean hasMatchedTotal = false;
                for(MapItemType tt: totalItems){
                    if(tt.isStatementItem(true) && StringUtils.equals(t.getPeriodRef(), tt.getPeriodRef()) && t.isEqualAxis(tt)){
                        hasMatchedTotal = true;
                        break;
                    }
                }

                if(!hasMatchedTotal){
                    t.setAliasConcept("clcid-pte:YingYeZongChengBen");
                }
            }
        }

        // Statement items of this concept get the Negated base scale so their values are
        // sign-inverted.
        for(MapItemType t : mapping.getConceptItems("clcid-pte:JinRongZiChanLiXiZhiChu")) {
            if(t.isStatementItem(true)) {
                t.setBaseScale(MapItemType.Negated);
            }
        }

        {
            // 金融业是否缺少净利息收入
            // 净利息收入 ＝ 利息收入 - 利息支出
            MutableObject<IExtendRegion> pLocalRegion = new MutableObject<>();
            // A rule "$income - $expense" is created only for a statement item that lies inside
            // its own statement region and has no rules yet, and only when that region holds both
            // an income and an expense item with the same period ref and equal axis. For example,
            // items named A1 and A2 give "$A1 - $A2".
            for(MapItemType t : mapping.getConceptItems("clcid-fste:JinRongZiChanLiXiJingShouRu"))
            {
                if(t.isStatementItem(true, pLocalRegion))
                {
                    IExtendRegion region =pLocalRegion.getValue();
                    if(t.isDescedantsOf(region) && t.getComplexRules().length == 0)
                    {
                        MapItemType mightBeIncome = null;
                        MapItemType mightBeExpense = null;
                        // The first matching income item is used; any further matches in the
                        // region are ignored.
                        for(MapItemType t2 : mapping.getConceptItems("clcid-pte:JinRongZiChanLiXiShouRu")){
                            if(t2.isDescedantsOf(region) )
                            {
                                if(StringUtils.equals(t2.getPeriodRef(), t.getPeriodRef()) && t2.isEqualAxis(t))
                                {
                                    mightBeIncome = t2;
                                    break;
                                }
                            }
                        }
                        for(MapItemType t2 : mapping.getConceptItems("clcid-pte:JinRongZiChanLiXiZhiChu")){
                            if(t2.isDescedantsOf(region) )
                            {
                                if(StringUtils.equals(t2.getPeriodRef(), t.getPeriodRef()) && t2.isEqualAxis(t))
                                {
                                    mightBeExpense = t2;
                                    break;
                                }
                            }
                        }

                        // When either side is missing the item keeps its empty rule list.
                        if(mightBeIncome != null && mightBeExpense != null){
                            ComplexRule rule = new ComplexRule();
                            rule.Title = t.toString();
                            rule.setParent(t);
                            rule.setExpression("$" + mightBeIncome.getName() + " - $" + mightBeExpense.getName());
                            t.setComplexRules(new ComplexRule[]{rule});
                        }
                    }
                }
            }
        }


        // 以下处理仅用于定期报告：库存股取负，并应用标准文档中的行下属概念及纵向规则
        XmtTemplate temp = mapping.getTemplate();
        // A missing template, or a report class without "定期", ends the method here.
        if(temp == null || !StringUtils.contains(temp.getReportClass(), "定期")){
            return;
        }

        for(MapItemType t : mapping.getConceptItems("clcid-pte:KuCunGu")){
            t.setBaseScale(MapItemType.Negated);
        }

        // The default standard document for this template supplies two lists: row sub-concepts,
        // whose balance columns get negated, and vertical rules, which turn total items into
        // calculated items.
        StdDocument std = StdDocument.loadDefault(this.context, temp);
        if(std != null){
            // 检查行项目的下属项在当前模板中是否可能在从属关系中也是自身的一部分
            String[] subConcepts = std.getRowSubConcepts();
            if(subConcepts != null && subConcepts.length != 0){
                // Each row sub-concept is checked separately; see negateBalanceConcept for when
                // its column is negated.
                for(String rs : subConcepts){
                    negateBalanceConcept(rs, mapping);
                }
            }
            Map<String, StdDocument.ConceptRule> rules = std.getVerticalRules();
            if(rules != null && !rules.isEmpty())
            {
                for(Map.Entry<String, StdDocument.ConceptRule> pair : rules.entrySet()){
                    applyVerticalRule(pair.getKey(), pair.getValue(), mapping);
                }
            }
        }
    }

    // 根据纵向规则，为合计项生成计算规则
    private void applyVerticalRule(String totalConcept, StdDocument.ConceptRule rule, DocumentMapping mapping){
        // The weights are read lazily, once, for the first candidate; an exception there ends the
        // whole method, so no total item of this concept gets a rule.
        Map<String, Boolean> mapItemTypes = null;
        final boolean isStatement = rule.isStatement();
        MutableObject<IExtendRegion> pMutableObject = new MutableObject<>();

        // 对每个合计项，在同一表格同一列中查找规则中的各项，全部唯一匹配时生成计算规则
        for(MapItemType t : mapping.getConceptItems(totalConcept))
        {
            if(t.getComplexRules().length != 0){
                continue;
            }
            // For statement rules the region comes from isStatementItem; for other rules the
            // holder is never written, so region always falls back to the item's true section.
            if(isStatement && !t.isStatementItem(true, pMutableObject)){
                continue;
            }

            IExtendRegion region = pMutableObject.getValue();
            if(region == null){
                region = t.getTrueSection();
            }

            try {
                if (mapItemTypes == null) {
                    mapItemTypes = rule.getItemWeights();
                }
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            // 判断每一项
            int totalTable = StringHelper.getTableIDFromCellAddress(t.getCellAddress());
            int totalCol  = StringHelper.getColumnIndexFromCellAddress(t.getCellAddress());
            // An item whose cell address has no column cannot be lined up with rule items and is
            // skipped.
            if(totalCol == -1)
            {
                continue;
            }
            boolean allMatched = true;
            // Insertion order follows the weight map's iteration order, which fixes the order of
            // terms in the expression.
            Map<MapItemType, Boolean> matchedItems = new LinkedHashMap<>();
            for(Map.Entry<String, Boolean> pair : mapItemTypes.entrySet()){
                int matchedItemCount = 0;
                for(MapItemType item : mapping.getConceptItems(pair.getKey()))
                {
                    if(!item.isDescedantsOf(region))
                    {
                        continue;
                    }
                    if(isStatement)
                    {
                        if(!StringUtils.equals(item.getPeriodRef(), t.getPeriodRef()) || !item.isEqualAxis(t))
                        {
                            continue;
                        }
                    }
                    int table = StringHelper.getTableIDFromCellAddress(item.getCellAddress());
                    int col  = StringHelper.getColumnIndexFromCellAddress(item.getCellAddress());
                    if(table != totalTable || col != totalCol){
                        continue;
                    }
                    matchedItemCount++;
                    matchedItems.put(item, pair.getValue());
                }

                // Zero matches, or more than one (for example the same concept in two rows of the
                // column), makes this total ambiguous, so no rule is created for it.
                if(matchedItemCount != 1){
                    allMatched = false;
                    break;
                }
            }

            if(allMatched){
                ComplexRule cbRule = new ComplexRule();
                cbRule.Title = t.toString();
                cbRule.setParent(t);

                StringBuilder sb = new StringBuilder();

                for(Map.Entry<MapItemType, Boolean> pair : matchedItems.entrySet())
                {
                    // A true weight adds the item, with " + " only between terms; a false weight
                    // always writes " - " first.
                    if(pair.getValue()){
                        if(sb.length() != 0){
                            sb.append(" + ");
                        }
                    }
                    else
                    {
                        sb.append(" - ");
                    }

                    sb.append("$").append(pair.getKey().getName());
                }

                cbRule.setExpression(sb.toString());
                t.setComplexRules(new ComplexRule[]{cbRule});
            }
        }
    }

    /**
     * For each item of the row sub-concept that has no negated label, finds the logic table
     * holding its cell and the row tagged with its name. When title rows above hold balance titles
     * both left and right of its column, the item and every item with a unit ref in that column
     * (row 1 onward) get the Negated base scale.
     */
    private void negateBalanceConcept(String rowSubConcept, DocumentMapping mapping)
    {
        for(MapItemType mm : mapping.getConceptItems(rowSubConcept)){
            if(mm.isNegatedLabel()){
                continue;
            }
            MapSection section = mm.getTrueSection();
            if(section == null){
                continue;
            }
            Map<?, MapLogicTable> tables = section.getMapTables();

            // 查找包含此项的表格
            MapLogicTable ownerTable = null;
            for(MapLogicTable t: tables.values()){
                if(t.getCell(mm.getName()) != null){
                    ownerTable = t;
                    break;
                }
            }
            if(ownerTable != null){
                MapLogicRow row = ownerTable.getRowByTag(mm.getName());
                if(row == null){
                    continue;
                }

                int col = StringHelper.getColumnIndexFromCellAddress(mm.getCellAddress());
                // Column 0, and an address without a column (-1), are skipped, because there is no
                // column to the left that could hold a balance title.
                if(col <= 0){
                    continue;
                }
                // 左侧为0x01，右侧为0x02
                int matchedSide = 0;

                // 检查上面的标题行中，本列两侧是否有余额标题
                for(int i = row.getRowIndex() - 1; i > -1; i--){
                    MapLogicRow r = ownerTable.getRow(i);
                    if(r.isTitleRow())
                    {
                        for(int j = col -1; j > -1; j--){
                            MapPlaceholder holder = r.getCellPlaceholder(j);
                            if(holder != null && holder.isBalanceTitle(false)){
                                matchedSide |= 0x01;
                            }
                        }

                        for(int j = col + 1; j < r.getColumnCount(); j++){
                            MapPlaceholder holder = r.getCellPlaceholder(j);
                            if(holder != null && holder.isBalanceTitle(false)){
                                matchedSide |= 0x02;
                            }
                        }
                    }
                }

                if(matchedSide == 0x03)
                {
                    // 两侧都有余额标题：本列的数值项都设置为Negated
                    mm.setBaseScale(MapItemType.Negated);

                    // Row 0 is skipped, and only items with a unit ref, meaning numeric items, are
                    // negated; text cells in the column stay unchanged.
                    for(int i = 1; i < ownerTable.getRowCount(); i++){
                        MapLogicCell cell = ownerTable.getCell(i, col);
                        IMapInfo info = cell == null ? null : cell.getActiveMapping();
                        MapItemType type = info instanceof MapItemType ? (MapItemType)info : null;
                        if(type == null || StringUtils.isEmpty(type.getUnitRef())){
                            continue;
                        }

                        type.setBaseScale(MapItemType.Negated);
                    }
                }
            }
        }
    }

    /**
     * Reads config.ini from the template directory; when it is missing or fails to load, the empty
     * IniFile yields no values, so nothing changes. supportRetagging is applied whenever present,
     * and isAxisTaggingType only upgrades a mapping whose tagging type is still Default.
     */
    private void loadTemplateConfig() {
        String settingFile = StorageGate.makePath(templateDir, "config.ini");
        IniFile ini = new IniFile();
        if (new File(settingFile).exists()) {
            try {
                ini.load(settingFile);
            } catch (IOException e) {
                logger.error("load template config.ini error: " + settingFile, e);
            }
        }

        String isAxisTaggingType = null;
        if (ini != null) {
            isAxisTaggingType = ini.getValue("common", "isAxisTaggingType");

            String supportRetagging = ini.getValue("common", "supportRetagging");
            if (!StringUtils.isEmpty(supportRetagging)) {
               activeMapping.supportRetagging(XmlBoolean.valueOf(supportRetagging));
            }
        }

        // A missing isAxisTaggingType value is passed to XmlBoolean.valueOf as null; Axis tagging
        // is set only when that returns true.
        if (activeMapping != null && activeMapping.getTaggingType() == TaggingType.Default && XmlBoolean.valueOf(isAxisTaggingType)) {
            activeMapping.setTaggingType(TaggingType.Axis);
        }
    }

    public String getKeyRuleFile() {
        return keyRuleFile;
    }

    public void setKeyRuleFile(String keyInfoFile) {
        keyRuleFile = keyInfoFile;
    }

    /**
     * Stores the canonical path of key-info.xml in the template directory; when the file is
     * missing or resolving the path throws, keyRuleFile keeps its previous value.
     */
    private void locateKeyInfoFile() {
        String keyFile = StorageGate.makePath(templateDir, "key-info.xml");
        File file = new File(keyFile);
        if (file.exists()) {
            try {
                keyRuleFile = file.getCanonicalPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cache manager holds one MappingCacheValue per template directory; inside it entries are
     * keyed by file path, so mappings, ini readers and version tables for the same directory share
     * one store. An empty path or a missing store gives null.
     */
    private Object getCachedMapping(String mapPath) {
        if (StringUtils.isEmpty(mapPath)) {
            return null;
        }
        Object o = context.getCacheManager().getCache(CacheType.Mapping, getTemplateDir());
        if (o instanceof MappingCacheValue) {
            return ((MappingCacheValue) o).get(mapPath);
        } else {
            return null;
        }
    }

    /**
     * Creates the per-directory store on first use; a null value removes the path's entry instead
     * of storing it. The return value is always null.
     */
    private Object cacheMapping(String mapPath, Object mapping) {
        if (StringUtils.isEmpty(mapPath)) {
            return null;
        }

        Object o = context.getCacheManager().getCache(CacheType.Mapping, getTemplateDir());
        if (!(o instanceof MappingCacheValue)) {
            o = new MappingCacheValue();
            context.getCacheManager().cache(CacheType.Mapping, getTemplateDir(), o);
        }
        if (o instanceof MappingCacheValue) {
            MappingCacheValue v = (MappingCacheValue) o;
            if (mapping == null) {
                v.remove(mapPath);
            } else {
                v.put(mapPath, mapping);
            }
        }

        return null;
    }

    /**
     * Returns the cached reader for the file, otherwise parses and caches it. On an IOException it
     * returns an uncached empty reader instead, so the next call tries the file again; null only
     * when that fallback also throws.
     */
    private IniReader loadIniReader(String fileName, ServerContext context) {
        IniReader reader = null;
        Object o = this.getCachedMapping(fileName);
        if (o != null && o instanceof IniReader) {
            return (IniReader) o;
        }

        try {
            reader = new IniReader(fileName);
            this.cacheMapping(fileName, reader);
            return reader;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                return new IniReader("");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Puts the mapping in the cache under mapPath and, when cache is true, writes it to disk. An
     * empty mapPath is skipped by the cache call, and for the disk write it becomes
     * <DocType>.map.<version> in templateDir, for example Summary.map.2.5 for a Summary template
     * at version 2.5.
     */
    private void saveMapping(DocumentMapping mapping, String mapPath, boolean cache) {
        if (mapping == null) {
            return;
        }
        cacheMapping(mapPath, mapping);
        if (cache) {
            try {
                if (StringUtils.isEmpty(mapPath) && null != mapping) {
                    String version = mapping.getVersion().toPlainString();
                    switch (template.getDocType()) {
                        case Summary:
                            mapPath = StorageGate.makePath(templateDir, "Summary.map." + version);
                            break;
                        case Internal:
                            mapPath = StorageGate.makePath(templateDir, "Internal.map." + version);
                            break;
                        default:
                            mapPath = StorageGate.makePath(templateDir, "Normal.map." + version);
                            break;
                    }
                }
                mapping.save(mapPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a .map file with template attachment and patching enabled; results are cached by path.
     */
    private DocumentMapping openMapping(String fileName){
        return loadMappingFile(fileName, true);
    }

    /**
     * Post-processes every mapping read from a .map or .docx: normalizes concept items and fills
     * variance concepts, then, unless there is no template, the report class contains "临时公告" or
     * the template's patch flag is False, adjusts items by concept suffix and marks sign-reference
     * sections. Errors are logged and the mapping is still returned.
     */
    private DocumentMapping patchMapping(DocumentMapping mapping) {
        if (mapping == null) {
            return mapping;
        }
        try {
            normalizeConceptItems(mapping);
            mapping = applyVarianceConcepts(mapping);
            XmtTemplate tem = mapping.getTemplate();

            if (tem == null || StringUtils.contains(tem.getReportClass(), "临时公告")) {
                return mapping;
            }

            if (tem.getPatchMapping() == BooleanEnum.False) {
                return mapping;
            }

            Set<MapSection> negatedTitleSections = new HashSet<>();
            for (IMapInfo m : mapping.getAllMapping().values()) {
                if (m instanceof MapItemType) {
                    MapItemType itemType = (MapItemType) m;
                    String concept = ((MapItemType) m).getConcept();
                    if (StringUtils.isEmpty(concept)) {
                        continue;
                    }

                    // Items whose concept ends with "ZhangLing" are flagged as base names.
                    if (concept.endsWith("ZhangLing")) {
                        itemType.setAsBaseName(true);
                    }

                    // 年龄固定取值为 结束日期年份－取值年份
                    if (concept.endsWith("NianLing") && StringUtils.isEmpty(itemType.getKeyCode(KeyActionType.FixValue))) {
                        itemType.addKeyActionType(KeyActionType.FixValue,
                                "if(string-length($value) ge 4) then xs:integer(substring($endDate,1,4)) - xs:integer(substring($value,1,4))  else $value");
                    }

                    // 记录含负数标签项的章节
                    if (itemType.isNegatedLabel()) {
                        MapSection sec = itemType.getTrueSection();
                        if (sec != null) {
                            negatedTitleSections.add(sec);
                        }
                    }
                }
            }

            markSignRefSections(mapping, negatedTitleSections);

        } catch (Throwable e) {
            logger.error("patch mapping " + getTemplateDir(), e);
        }

        return mapping;
    }

    /**
     * For each collected section with content priority below 2 and a caption without "合并报表", looks
     * at the bottom row of each of its tables. If a negated-label item there has a concept of
     * which some item with equal axis is a statement item, the section gets the SignRefStatement
     * key action.
     */
    private void markSignRefSections(DocumentMapping mapping, Set<MapSection> negatedTitleSections){
        if(mapping == null || negatedTitleSections.isEmpty()){
            return;
        }

        for(MapSection sec: negatedTitleSections){
            // 判断此模板中的Negated概念是否处于其他语义表格的下属
            if(sec.getContentPriority() < 2 && !StringUtils.contains(sec.getCaption(), "合并报表")){
                boolean isChild = false;
                for(MapLogicTable t: sec.getMapTables().values())
                {
                    MapLogicRow bottom = t.getRow(t.getRowCount() - 1);
                    // A table whose last row cannot be fetched is skipped.
                    if(bottom == null){
                        continue;
                    }
                    for(MapLogicCell cell: bottom.getCells()){
                        if(cell != null && cell.getActiveMapping() instanceof MapItemType){
                            MapItemType bottomItem = (MapItemType) cell.getActiveMapping();
                            if(bottomItem.isNegatedLabel() && !StringUtils.isEmpty(bottomItem.getConcept())){
                                MapItemType[] items = mapping.getConceptItems(bottomItem.getConcept());
                                for(MapItemType c: items){
                                    if(c.isEqualAxis(bottomItem) && c.isStatementItem(false)){
                                        isChild = true;
                                        break;
                                    }
                                }

                                if(isChild){
                                    break;
                                }
                            }
                        }
                    }

                    if(isChild){
                        break;
                    }
                }

                if(isChild){
                    sec.addKeyActionType(KeyActionType.SignRefStatement, null);
                }
            }
        }
    }

    /**
     * Path prefix for versioned map files, such as "<dir>/Normal.map.", set by initVersionPaths
     * and completed with a version text in loadOptimizedMapping.
     */
    private String mapPathPrefix;
    /**
     * Loads a .map file, caches it, loads its anchors, attaches a template when patch is true, and
     * returns it patched. A cache hit returns the stored object without patching it again. A
     * missing file gives null, and read or model errors are reported and give null.
     */
    private DocumentMapping loadMappingFile(String mapPath, boolean patch){
        Object o = getCachedMapping(mapPath);
        if (o instanceof DocumentMapping) {
            return (DocumentMapping) o;
        }
        try {
            if (!StringUtils.isEmpty(requiredVersion) && !mapPath.endsWith(requiredVersion) && !new File(mapPath).exists()) {
                return null;
            }

            if (!new File(mapPath).exists()) {
                return null;
            }

            DocumentMapping mapping = new DocumentMapping();

            XdmDocument xmlDoc = new XdmDocument();
            xmlDoc.load(mapPath);
            mapping.load(xmlDoc);
            // The mapping is cached before anchors and patching run; patching changes this same
            // object, so later cache hits see the patched state.
            cacheMapping(mapPath, mapping);
            loadAnchors(mapping, (InputSource) null);

            // The template file name is the map path cut at ".map" plus ".tpl", for example
            // "D/Normal.map.3.1" gives "D/Normal.tpl".
            if (patch && mapping.getTemplate() == null) {
                int index = mapPath.indexOf(".map");
                if (index != -1) {
                    String fileName = mapPath.substring(0, index) + ".tpl";
                    if (new File(fileName).exists()) {
                        XmtTemplate template = XmtTemplate.fromFile(fileName);
                        mapping.setTemplate(template);

                        if(alias == null)
                        {
                            alias = template.getAlias(context);
                        }
                        else
                        {
                            template.setAlias(alias);
                        }
                    } else {
                        // Without a .tpl file, the template is read from templateDocxPath and
                        // saved under that .tpl name for later loads; templateDocxPath is set only
                        // by initVersionPaths, so before that call this step is skipped.
                        if (!StringUtils.isEmpty(templateDocxPath) && new File(templateDocxPath).exists()) {
                            try {
                                InputSource source = new InputSource();
                                source.setByteStream(IOHelper.toInputStream(new File(templateDocxPath)));
                                source.setSystemId(templateDocxPath);
                                WordDocument document = new WordDocument().open(source, WdOpenOption.Template);
                                try {
                                    document.setAutoSaveBeforeClose(false);
                                    if (document.getTemplate() != null) {
                                        try {
                                            mapping.setTemplate(document.getTemplate());
                                            document.getTemplate().save(fileName);

                                            if(alias == null)
                                            {
                                                alias = document.getTemplate().getAlias(context);
                                            }
                                            else
                                            {
                                                document.getTemplate().setAlias(alias);
                                            }
                                        } catch (Throwable e) {
                                            logger.error("save tempalte: " + templateDocxPath, e);
                                        }
                                    }

                                } finally {
                                    if (document != null) {
                                        document.close();
                                    }
                                }
                            } catch (Exception e1) {
                                logger.error("completeMapping.getDocxMapping():", e1);
                            }
                        }
                    }
                }
            }

            return patchMapping(mapping);

        } catch (IOException e) {
            // 相同的文件抛出异常一次就不再抛出了
            if (!this.failedPaths.contains(mapPath)) {
                this.failedPaths.add(mapPath);
                e.printStackTrace();
                context.getDbWriteService().occurException("TemplateHelper.getMapping", e);
            }
        } catch (DataModelException e) {
            e.printStackTrace();
            context.getDbWriteService().occurException("TemplateHelper.getMapping", e);

        }

        return null;
    }

    /**
     * Returns the version table for the mapping.his path, creating and caching it on first use so
     * later calls reuse the parsed history.
     */
    private VersionTable getHistory(String indx) {
        Object o = this.getCachedMapping(indx);
        if (o != null && o instanceof VersionTable) {
            return (VersionTable) o;
        }

        VersionTable t = new VersionTable(indx);
        this.cacheMapping(indx, t);
        return t;
    }

    /**
     * Copies reference template settings into the active template: date and interval flags, alias,
     * select options, period dates and periods. Missing selects, dates and periods are added, and
     * existing ones are overwritten field by field. Returns false without changes when either
     * mapping has no template.
     */
    private boolean mergeTemplateSettings(DocumentMapping activeMapping, DocumentMapping mapping) {
        if (activeMapping.getTemplate() == null || mapping.getTemplate() == null) {
            return false;
        }
        activeMapping.setStrictDate(mapping.isStrictDate());
        activeMapping.setSupportIntervalCalc(mapping.isSupportIntervalCalc());
        activeMapping.setIgnorePeriod(mapping.isIgnorePeriod());
        // The result is the OR of both sides, so once the radius type is enabled a merge never
        // turns it off.
        activeMapping.setScaleRefRadiusType(activeMapping.hasScaleRefRadiusType() || mapping.hasScaleRefRadiusType());

        // Retagging can only be switched on by a reference, never off.
        if(mapping.getSupportRetaggingBoolean() != null && mapping.getSupportRetaggingBoolean()) {
            activeMapping.supportRetagging(true);
        }

        XmtTemplate activeTempalte = activeMapping.getTemplate();
        XmtTemplate refTemplate = mapping.getTemplate();

        // 同步自定义字段
        activeTempalte.setAlias(refTemplate.getAlias(context));

        for (XmtSelect sl : refTemplate.getOptions().getSelects()) {
            XmtSelect exists = activeTempalte.getOptions().getSelectById(sl.getId());
            if (exists == null) {
                activeTempalte.getOptions().addSelect(sl);
            } else {
                exists.mergeOptions(sl.getOptions());
            }
        }

        XmtContexts activeContexts = activeTempalte.getInstance().getContexts();
        for (XmtPeriodDate date : refTemplate.getInstance().getContexts().getPeriodDates()) {
            XmtPeriodDate exist = activeContexts.getConfigDate(date.name);
            if (exist == null) {
                activeContexts.addPeriodDate(date);
            } else {
                exist.calcMethod = date.calcMethod;
                exist.calcXPath = date.calcXPath;
                exist.dateType = date.dateType;
                exist.refDate = date.refDate;
                exist.setValue(date.getValue());
            }
        }

        for (XmtPeriod p : refTemplate.getInstance().getContexts().getPeriods()) {
            XmtPeriod exist = activeTempalte.getPeriod(p.name);
            if (exist == null) {
                activeContexts.addPeriod(p);
            } else {
                exist.startDate = p.startDate;
                exist.endDate = p.endDate;
                exist.instant = p.instant;
                exist.isCustom = p.isCustom;
                exist.setDefault(p.isDefault());
                exist.isForever = p.isForever;
                exist.setPreferredInstant(p.getPreferredInstant());
                exist.setPreferredStartDate(p.getPreferredStartDate());
            }
        }


        return true;
    }


    /**
     * Merges a reference mapping into the active one, and each reference object at most once per
     * helper; a repeat returns true without work. Items with a counterpart are synced, with full
     * syncs only when forced, preconditions are synced by id, and the active mapping is marked
     * completed. Returns false only for a null reference.
     */
    private boolean mergeMapping(DocumentMapping activeMapping, DocumentMapping mapping, boolean forced) {
        if (mapping == null) {
            return false;
        }

        if (mergedMappings.contains(mapping)) {
            return true;
        }

        mergedMappings.add(mapping);

        // 将缺失的部分补充到当前映射中。
        copyMissingMappings(activeMapping, mapping);

        activeMapping.setStrictDate(mapping.isStrictDate());
        activeMapping.setSupportIntervalCalc(mapping.isSupportIntervalCalc());
        activeMapping.setFallbackIntervalCalc(mapping.isFallbackIntervalCalc());
        activeMapping.setIgnorePeriod(mapping.isIgnorePeriod());
        activeMapping.setScaleRefRadiusType(activeMapping.hasScaleRefRadiusType() || mapping.hasScaleRefRadiusType());


        if(mapping.getSupportRetaggingBoolean() != null && mapping.getSupportRetaggingBoolean()) {
            activeMapping.supportRetagging(true);
        }

        activeMapping.setScaleRefRadiusType(activeMapping.hasScaleRefRadiusType() || mapping.hasScaleRefRadiusType());

        // Axis type and maximum monetary integer length are taken from the reference
        // unconditionally, so the last merged reference wins.
        activeMapping.setAxisType(mapping.getAxisType());
        activeMapping.setMaxMonetaryIntLength(mapping.getMaxMonetaryIntLength());

        for (IMapInfo activeMapItem : activeMapping.getMapItems()) {
            // Items are paired by name; an active item with no counterpart in the reference is
            // left as it is.
            IMapInfo mapItem = mapping.getMapping(activeMapItem.getName());
            if (mapItem == null) {
                // 不存在于 对比对象中
            } else if (activeMapItem instanceof MapSection) {

                MapSection activeMapSection = (MapSection) activeMapItem;
                if (!activeMapSection.isExtended()) {
                    MapSection mapSection = mapItem instanceof MapSection ? (MapSection) mapItem : null;
                    if (mapSection != null && mapSection.getChildren().size() > 0) {
                        try {
                            // An unextended active section with no children takes clones of the
                            // reference's children. They are also registered in the mapping's
                            // cache so lookups by name find them, followed by a mapping-only sync.
                            if (activeMapSection.getChildren().size() == 0) {
                                for (IMapInfo m : mapSection.getChildren()) {
                                    IMapInfo newM = m.clone();
                                    if (newM != null) {
                                        // 此处要将所有的子节点也同步到 DocumentMapping.Mapping当中，以方便后续处理
                                        newM.setOwnerDocument(activeMapping);
                                        activeMapSection.appendChild(newM);
                                        activeMapping.cacheMap(newM);
                                    }
                                }
                                activeMapSection.syncFrom(mapSection, SyncType.Mapping, false);
                            } else {
                                // 直接合并
                                if (forced) {
                                    activeMapSection.syncFrom(mapSection, SyncType.AllSyncChildren, false);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            context.getDbWriteService().occurException("completeMapping", ex);
                        }
                    } else if (mapSection != null && forced) {
                        activeMapSection.syncFrom(mapSection, SyncType.AllSyncChildren, false);
                    }
                } else {
                    // Extended sections are synced in full, and only on a forced merge.
                    if (forced) {
                        IMapInfo m = mapping.getMapping(activeMapSection.getName());
                        if (m instanceof MapSection) {
                            activeMapSection.syncFrom((MapSection) m, SyncType.AllSyncChildren, false);
                        }
                    }
                }
            } else {
                if (forced) {
                    MapInfo currentMapInfo = activeMapItem instanceof MapInfo ? (MapInfo) activeMapItem : null;
                    if (currentMapInfo != null) {
                        currentMapInfo.syncFrom(mapItem, SyncType.AllSyncChildren, false);
                    }
                }
            }
        }

        IConditionContainer source = mapping;
        IConditionContainer currentContainer = activeMapping;

        // 已存在的前置条件同步，不存在的进行复制
        Map<String, Precondition> pairs = new HashMap<String, Precondition>();
        if (currentContainer.getPreconditions() != null) {
            for (Precondition c : currentContainer.getPreconditions()) {
                pairs.put(c.getId(), c);
            }
        }

        if (source.getPreconditions() != null) {
            for (Precondition rp : source.getPreconditions()) {
                Precondition cp = pairs.get(rp.getId());
                if (cp != null) {
                    cp.syncFrom(rp);
                } else {
                    currentContainer.addPrecondition(rp.clone());
                }
            }
        }

        // May raise the active mapping's version to the reference's; see updateHistoryVersion for
        // when it stays behind.
        updateHistoryVersion(mapping);

        this.activeMapping.setCompleted(true);

        activeMapping.resetKeyCodeCache();

        // applyHistoryVersions reads this flag to decide whether the optimized-mapping fallback
        // still has to run.
        this.mergeDone = true;

        return true;
    }

    /**
     * True only when both files exist and the first was modified at or after the second, so equal
     * timestamps count as newer. A missing file or an exception gives false.
     */
    static boolean isFileNewer(String fileName1, String fileName2) {
        try {
            File file1 = new File(fileName1);
            File file2 = new File(fileName2);
            if (!file1.exists() || !file2.exists()) {
                return false;
            }

            if (file1.lastModified() >= file2.lastModified()) {
                return true;
            }

            return false;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * Finds the reference mapping for the required version and syncs the active mapping with it.
     * The versioned .map file is used when it is at least as new as the template .docx; otherwise
     * the mapping is regenerated from the .docx and saved as a .map file. With neither, the
     * reference is null.
     */
    private void syncWithReference(DocumentMapping mapping, XmtTemplate reportTemplate)
    {
        initVersionPaths();

        DocumentMapping reference = null;

        // 映射文件比模板文档新时直接加载映射文件，否则从模板文档重新生成
        if (isFileNewer(this.versionMapPath, templateDocxPath)) {
            reference = loadMappingFile(versionMapPath, true);
        } else if (new File(templateDocxPath).exists()) {
            reference = loadDocxMapping(templateDocxPath);
            // 尝试重新更新映射和模板文件

            saveMapping(reference, null, true);
        }

        // copyMissingMappings does nothing when reference is null, or when an earlier call already
        // ran it.
        copyMissingMappings(mapping, reference);

        referenceMapping = reference;

        // 同步两方映射
        if (reference != null && mapping.getVersion().compareTo(reference.getVersion()) <= 0) {
            updateHistoryVersion(reference);
            MappingSynchronizer sync = new MappingSynchronizer(mapping);
            sync.synchronize(reference, SyncType.All, false);

            applyRowPatches(mapping, reference);
        }

        mapping.syncAnchorsFrom(reference);
    }

    /**
     * Raises the active mapping's version to the reference's when the reference is newer, unless
     * some active section has a same-named reference section with a higher version. Such a section
     * does not block when its content control is absent from the document or its ignore list names
     * that version. Example: mapping 3.0 versus 3.2, with section S at 1 versus 2, present in the
     * document and not ignored, keeps 3.0.
     */
    private void updateHistoryVersion(DocumentMapping mapping){
        if(mapping == null || this.activeMapping == null){
            return;
        }
        if(activeMapping.getVersion().compareTo(mapping.getVersion()) < 0){
            boolean updateVersion = true;
            for(IMapInfo m: activeMapping.getMapItems()){
                if(!(m instanceof MapSection)){
                    continue;
                }

                MapSection sec = (MapSection) m;
                IMapInfo refItem = mapping.getMapping(m.getName());

                if(refItem != null && refItem instanceof MapSection){
                    MapSection refSec = (MapSection) refItem;
                    if(sec.getVersion().compareTo(refSec.getVersion()) < 0){
                        // 文档中不存在该内容控件时不比较
                        if((document != null && document.getRealContentControl(m.getName()) == null)){
                            continue;
                        }

                        // 该版本已被忽略
                        if(sec.getIgnoreVersions() != null && sec.getIgnoreVersions().contains(refSec.getVersionAsString())){
                            continue;
                        }
                        updateVersion = false;
                        break;
                    }
                }
            }

            if(updateVersion){
                activeMapping.setVersion(mapping.getVersion());
            }
        }
    }

    // 处理行错位的情况，引用到 关联映射情况下
    private void applyRowPatches(DocumentMapping m1, DocumentMapping m2){
        for(IMapInfo pi: m2.getAllMapping().values())
        {
            if(!(pi instanceof IExtendRegion)){
                continue;
            }

            IExtendRegion pRegion = (IExtendRegion) pi;
            RowModel model = pRegion.getRowModel();
            if(model == null || !model.isPatch()){
                continue;
            }

            String regionItemConcept = model.LabelConcept;
            String correspondingConcept = model.LocationConcept;


            try {
                IMapInfo mi = m1.getMapping(pRegion.getName());
                if(mi instanceof IExtendRegion) {
                    patchTupleConcepts((IExtendRegion) mi, regionItemConcept, correspondingConcept);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the part after the first colon, for example "clcid-pte:KuCunGu" gives "KuCunGu"; an
     * empty concept or one without a colon gives null.
     */
    private String conceptLocalName(String concept){
        if(StringUtils.isEmpty(concept)){
            return null;
        }
        int pos = concept.indexOf(':');
        if(pos == -1){
            return null;
        }

        return concept.substring(pos + 1);
    }
    /**
     * Inside each concept-less "item" tuple of the region, child items whose concept differs from
     * the two given concepts but shares a local name with one of them are switched to that
     * concept; for example "p2:X" becomes "p1:X" when the label concept is "p1:X". Items with an
     * extend concept or no concept are left alone.
     */
    private void patchTupleConcepts(IExtendRegion remoteRegion, String regionItemConcept, String correspondingConcept){
        String regionItemLocalName = conceptLocalName(regionItemConcept);
        String correspondingItemLocalName = conceptLocalName(correspondingConcept);

        for (IMapInfo ii : remoteRegion.getChildren()) {
            if(!(ii instanceof MapTuple)){
                continue;
            }

            MapTuple tuple = (MapTuple) ii;
            if(!"item".equals(tuple.getXtype()) || !StringUtils.isEmpty(tuple.getConcept())){
                continue;
            }

            // 判断映射表格中的元组数据
            for(IMapInfo item : ii.getChildren()){
                if(!(item instanceof MapItemType)){
                    continue;
                }
                MapItemType type = (MapItemType) item;
                if(type.getExtendConcept() != null
                        || StringUtils.isEmpty(type.getConcept())
                        || StringUtils.equals(type.getConcept(), regionItemConcept)
                        || StringUtils.equals(type.getConcept(), correspondingConcept)
                        )
                {
                    continue;
                }

                // 检查概念与当前表格中的概念本地名称相同，修改此概念以适应
                if(StringUtils.equals(conceptLocalName(type.getConcept()), regionItemLocalName)){
                    type.setConcept(regionItemConcept);
                }else if(StringUtils.equals(conceptLocalName(type.getConcept()), correspondingItemLocalName)){
                    type.setConcept(correspondingConcept);
                }
            }
        }
    }

    /**
     * Main version pass. It reads degradeCheck and balanceTest from index.ini and syncs a
     * non-optimized mapping with its reference. It then reads the versions listed in mapping.his
     * for this doc type and merges the needed versioned mappings into the active mapping,
     * restoring its version number and tagging items from .diff files. Without any history
     * versions it falls back to loadOptimizedMapping.
     */
    private void applyHistoryVersions(DocumentMapping mapping, XmtTemplate template) throws DataModelException, IOException {
        if (template == null) {
            return;
        }

        initVersionPaths();
        String v;

        // 设置降级选项
        if (indexIni != null) {
            String degradeCheck = indexIni.getValue("common", "degradeCheck");
            if (!StringUtils.isEmpty(degradeCheck)) {
                // Only the exact text "true" enables the degrade check; any other non-empty value
                // disables it.
                template.setDegradeCheck("true".equals(degradeCheck) ? BooleanEnum.True : BooleanEnum.False);
            }

            v = indexIni.getValue("common", "balanceTest");
            if(!StringUtils.isEmpty(v)) {
                template.setBalanceTest(Int32.parse(v, 0));
            }
        }

        if (!mapping.isOptimized()) {
            // Marked completed before syncing, so the isCompleted checks in loadOptimizedMapping
            // no longer fall back to regenerating this mapping.
            mapping.setCompleted(true);

            syncWithReference(mapping, template);
        }

        history = getHistory(StorageGate.makePath(templateDir, "mapping.his"));
        String docType = template.getDocType().toString();

        // 从第一个历史版本开始，循环应用，直到当前最新的版本
        BigDecimal[] versions = history.getVersions(docType);

        // No history for this doc type: the optimized-mapping path handles the whole completion.
        if (versions == null || versions.length == 0) {
            loadOptimizedMapping(mapping, template);

            return;
        } else {
            List<BigDecimal> versionList = new ArrayList<>(Arrays.asList(versions));

            // 移除没有映射文件的版本（最后一个版本保留）
            for (int i = versionList.size() - 2; i > -1; i--) {
                String version = null;
                String fileName = null;
                version = versionList.get(i).toPlainString();
                switch (template.getDocType()) {
                    case Summary:
                        fileName = StorageGate.makePath(templateDir, "Summary.map." + version);
                        break;
                    case Internal:
                        fileName = StorageGate.makePath(templateDir, "Internal.map." + version);
                        break;
                    default:
                        fileName = StorageGate.makePath(templateDir, "Normal.map." + version);
                        break;
                }

                if (!new File(fileName).exists()) {
                    versionList.remove(i);
                }
            }

            versions = versionList.toArray(new BigDecimal[versionList.size()]);

            // Diff files are written before any merge, so applyVersionDiffs below finds them for
            // each version pair.
            writeVersionDiffs(template, versions);
            // The oldest remaining version is always tried; with one or two versions, a run where
            // nothing could be loaded falls through to the general selection below.
            boolean patched = tryApplyVersion(mapping, template, versions[0], true);
            if (versions.length == 1) {
                // restoreVersion引用到的版本应该和应用到的mapping版本一致
                restoreVersion(mapping, versions[0], history.getSection(docType));
                applyVersionDiffs(mapping, template, versions);
                if (patched) {
                    return;
                }
            } else if (versions.length == 2) {
                // tryApplyVersion is evaluated first, so the second version is applied even when
                // the first already patched.
                patched = tryApplyVersion(mapping, template, versions[1], true) || patched;
                restoreVersion(mapping, versions[1], history.getSection(docType));
                applyVersionDiffs(mapping, template, versions);
                if (patched) {
                    return;
                }
            }

            // Sections at version zero need no older mapping; every other section must be covered
            // by some history version below.
            List<MapSection> needRootMapping = new ArrayList<>();

            for (IMapInfo m : mapping.getMapItems()) {
                if (m instanceof MapSection) {
                    MapSection sec = (MapSection) m;
                    if (!BigDecimal.ZERO.equals(sec.getVersion())) {
                        needRootMapping.add(sec);
                    }
                }
            }


            // 找出需要应用的版本：最新版本，以及仍有章节依赖的中间版本
            VersionTable.VersionSection sec = history.getSection(docType);
            List<BigDecimal> processVersions = new ArrayList<BigDecimal>();
            // The newest version is always processed; older versions are added only when they
            // cover a still-uncovered section.
            BigDecimal previous = versions[versions.length - 1];
            processVersions.add(previous);

            {
                for (int i2 = needRootMapping.size() - 1; i2 > -1; i2--) {
                    MapSection m = needRootMapping.get(i2);
                    if (sec.hasRule(m.getName(), m.getVersion(), previous)) {
                        needRootMapping.remove(i2);
                    }
                }

                if (needRootMapping.size() > 0) {
                    // Scans from the second-newest down to index 1, because index 0 was already
                    // applied above; each covering version is prepended, so processVersions stays
                    // in ascending order. Example: versions [1.0, 1.1, 1.2, 1.3], with section A
                    // covered only at 1.1 and B at 1.3, gives [1.1, 1.3].
                    for (int i = versions.length - 2; i > 0; i--) {
                        BigDecimal version = versions[i];

                        boolean ruleValid = false;
                        for (int i2 = needRootMapping.size() - 1; i2 > -1; i2--) {
                            MapSection m = needRootMapping.get(i2);
                            if (sec.hasRule(m.getName(), m.getVersion(), version)) {
                                needRootMapping.remove(i2);
                                ruleValid = true;
                            }
                        }

                        if (ruleValid) {
                            processVersions.add(0, version);
                        }

                        if (needRootMapping.size() == 0) {
                            break;
                        }
                    }
                }
            }

            for (int i = 0; i < processVersions.size(); i++) {
                BigDecimal version = processVersions.get(i);
                int order = i;
                patched = tryApplyVersion(mapping, template, version, true) || patched;

                // The version number is restored only after the last, newest version and only when
                // some version was actually applied.
                if (order == processVersions.size() - 1 && patched) {
                    restoreVersion(mapping, version, history.getSection(docType));
                }
            }

            // When no versioned mapping could be merged, the optimized-mapping path still tries to
            // complete the mapping.
            if (!this.mergeDone) {
                loadOptimizedMapping(mapping, template);
            }

            applyVersionDiffs(mapping, template, versions);
            if (this.referenceMapping != null) {
                mapping.setCheckItemMaxValue(referenceMapping.isCheckItemMaxValue());
            }
        }

    }

    /**
     * Loads the mapping for one history version and merges it into the active mapping. For the
     * index.ini version it uses the .map file when that is at least as new as the .docx, otherwise
     * it regenerates from the .docx and discards the result unless its version matches. Returns
     * true whenever a mapping was loaded, even if mergeMapping skipped it as already merged.
     */
    private boolean tryApplyVersion(DocumentMapping mapping, XmtTemplate template, BigDecimal version, boolean forced) {
        // 可能会尝试相同的版本
        String tpath = null;
        String mpath = null;
        String vpath2 = version.toString();
        switch (template.getDocType()) {
            case Summary:
                tpath = StorageGate.makePath(templateDir, "Summary.docx");
                mpath = StorageGate.makePath(templateDir, "Summary.map." + vpath2);
                break;
            case Internal:
                tpath = StorageGate.makePath(templateDir, "Internal.docx");
                mpath = StorageGate.makePath(templateDir, "Internal.map." + vpath2);
                break;
            default:
                tpath = StorageGate.makePath(templateDir, "Normal.docx");
                mpath = StorageGate.makePath(templateDir, "Normal.map." + vpath2);
                break;
        }

        DocumentMapping mapping2 = null;

        boolean success = false;
        // Without a normal version, num is -1, so every version takes the plain .map path.
        int num = this.getNormalVersion() != null ? version.compareTo(this.getNormalVersion()) : -1;
        if (num == 0) {
            if (isFileNewer(mpath, tpath))
            {
                mapping2 = loadMappingFile(mpath, true);
                if (mapping2 != null) {
                    // The mapping's name is set to its file path.
                    mapping2.setName(mpath);
                }

            } else {
                mapping2 = loadDocxMapping(tpath);
                if (mapping2 != null && mapping2.getVersion().compareTo(version) != 0) {
                    // 文件尚未更新
                    mapping2 = null;
                }
            }

        } else {
            mapping2 = this.openMapping(mpath);
        }

        if (mapping2 == null) {
            return success;
        }

        referenceMapping = mapping2;
        // Row patches run only when the merge reported success, meaning a non-null reference.
        if (mergeMapping(mapping, mapping2, forced)) {
            applyRowPatches(mapping, mapping2);
        }
        {
            // Template settings are copied only from the index.ini version, not from intermediate
            // history versions.
            if (num == 0) {
                mergeTemplateSettings(mapping, mapping2);
            }
        }

        mapping.syncAnchorsFrom(mapping2);

        return true;
    }

    /**
     * True only when index.ini enabled formula_preprocess and template-formula.xml exists in the
     * template directory; before initVersionPaths runs the flag is false.
     */
    public boolean isFormulaPreprocess() {
        if (this.formulaPreprocess) {
            File file = new File(StorageGate.makePath(templateDir, "template-formula.xml"));
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    public String getTemplateDir() {
        return this.templateDir;
    }

    /**
     * Fills the path, version and option fields from the active mapping, the template's doc type
     * and index.ini. A non-null indexIni marks the work as done, so later calls return at once; if
     * no reader could be created at all, the next call repeats the setup.
     */
    private void initVersionPaths() {

        if(indexIni != null)
        {
            return;
        }
        versionKeyName = "mapVersion";
        // For version 3.2 the current text is "3.2" and the short text "3", because intValue drops
        // the fraction; the map file prefix then becomes "Normal.map.3".
        this.currentVersionText = activeMapping.getVersion().toString();
        shortVersionText = Integer.toString(activeMapping.getVersion().intValue());

        templateDocxPath = StorageGate.makePath(templateDir, "Normal.docx");
        currentMapPath = StorageGate.makePath(templateDir, "Normal.map." + currentVersionText);

        mapPathPrefix = StorageGate.makePath(templateDir, "Normal.map.");
        this.mapFileNamePrefix = "Normal.map." + shortVersionText;

        // Summary and Internal templates switch the .docx, map paths and index.ini version key;
        // every other doc type keeps the Normal names.
        switch (template.getDocType()) {
            case Summary:
                templateDocxPath = StorageGate.makePath(templateDir, "Summary.docx");
                currentMapPath = StorageGate.makePath(templateDir, "Summary.map." + currentVersionText);

                versionKeyName = "summaryMapVersion";
                mapFileNamePrefix = "Summary.map." + shortVersionText;
                mapPathPrefix = StorageGate.makePath(templateDir, "Summary.map.");
                break;
            case Internal:
                templateDocxPath = StorageGate.makePath(templateDir, "Internal.docx");
                currentMapPath = StorageGate.makePath(templateDir, "Internal.map." + currentVersionText);

                versionKeyName = "internalMapVersion";
                mapPathPrefix = StorageGate.makePath(templateDir, "Internal.map.");
                mapFileNamePrefix = "Internal.map." + shortVersionText;
                break;
            default:
                break;
        }

        indexIni = loadIniReader(StorageGate.makePath(templateDir, "index.ini"), context);
        if (indexIni != null) {
            String s = indexIni.getValue("common", "formula_preprocess");
            formulaPreprocess = XmlBoolean.valueOf(s);

            // The version key is "mapVersion", "summaryMapVersion" or "internalMapVersion"
            // according to the doc type chosen above.
            requiredVersion = indexIni.getValue("common", versionKeyName);

            {
                if(XmlBoolean.valueOf(indexIni.getValue("common", "patch-variance-info")))
                {
                    patchVariance = true;
                }
            }
        }

        // Report types starting with "GB" always get variance patching, whatever index.ini says.
        if(template != null && StringUtils.startsWith(template.getReportType(), "GB"))
        {
            patchVariance = true;
        }

        // An unparsable required version leaves templateVersion at zero and normalVersion unset,
        // which disables the normal-version branches and the upgrade step in loadOptimizedMapping.
        templateVersion = BigDecimal.ZERO;
        if(!StringUtils.isEmpty(requiredVersion))
        {
            templateVersion = Decimal.parse(requiredVersion);
            if(templateVersion == null)
            {
                templateVersion = BigDecimal.ZERO;
            }
            else
            {
                normalVersion = templateVersion;
            }
        }

        versionMapPath = StorageGate.makePath(templateDir, "Normal.map." + requiredVersion);
        switch (template.getDocType()) {
            case Summary:
                versionMapPath = StorageGate.makePath(templateDir, "Summary.map." + requiredVersion);
                break;
            case Internal:
                versionMapPath = StorageGate.makePath(templateDir, "Internal.map." + requiredVersion);
                break;
            default:
                break;
        }
    }

    /**
     * When variance patching is on and the standard document lists variance concepts, fills
     * check-result, variance and variance-description concepts on the complex rules of matching
     * items. It returns the same mapping object, and errors are only logged.
     */
    private DocumentMapping applyVarianceConcepts(DocumentMapping mapping) {
        try {
            // patchVariance is set by initVersionPaths, so mappings loaded before that call are
            // returned unchanged.
            if(!this.patchVariance || mapping.getTemplate() == null) {
                return mapping;
            }

            StdDocument std = StdDocument.loadDefault(this.context, mapping.getTemplate());
            if(std == null || std.getItemVarianceConcepts().isEmpty()){
                return mapping;
            }

            for(ItemVarianceConcept  v: std.getItemVarianceConcepts()){
                MapItemType[] items = mapping.getConceptItems(v.getConcept());
                if(items == null || items.length == 0){
                    continue;
                }

                boolean hasPatched = false;

                for(MapItemType m:  items){
                    if(m.getComplexRules().length == 0){
                        continue;
                    }

                    for(ComplexRule rule: m.getComplexRules()){
                        // A rule with no check-result concept is filled only on statement items
                        // and counts as patched; on other items it is passed over.
                        if(StringUtils.isEmpty(rule.getCheckResultConcept())){
                            if(m.isStatementItem(true)){
                                rule.setCheckResultConcept(v.getCheckResultConcept());
                                rule.setVarianceConcept(v.getVarianceConcept());
                                rule.setVarianceDescConcept(v.getVarianceDescConcept());

                                hasPatched = true;
                            }
                            continue;
                        }

                        // 当前已经存在了match值
                        if(StringUtils.equals(rule.getVarianceConcept(), v.getVarianceConcept())){
                            rule.setCheckResultConcept(v.getCheckResultConcept());
                        }

                        hasPatched = true;
                        break;
                    }
                }

                if(hasPatched){
                    continue;
                }


                // Fallback when the first pass patched nothing: every rule without a check-result
                // concept is filled, on statement and non-statement items alike.
                for(MapItemType m:  items){
                    if(m.getComplexRules().length == 0){
                        continue;
                    }

                    for(ComplexRule r: m.getComplexRules()){
                        // 不存在，无条件设置
                        if(!StringUtils.isEmpty(r.getCheckResultConcept())){
                            continue;
                        }

                        r.setCheckResultConcept(v.getCheckResultConcept());
                        r.setVarianceConcept(v.getVarianceConcept());
                        r.setVarianceDescConcept(v.getVarianceDescConcept());
                    }
                }
            }
        }catch (Throwable e){
            logger.error("sync variance concepts", e);
        }
        return mapping;
    }

    /**
     * A non-optimized mapping is synced with its reference only. Otherwise the mappings for the
     * current and index.ini versions are loaded, the highest sub-version map file in the directory
     * is found, and the results are merged in order: current version, patched base, upgrade to the
     * index.ini version, and a regenerated .docx mapping when nothing else completed the mapping.
     */
    private void loadOptimizedMapping(DocumentMapping activeMapping, XmtTemplate template) throws IOException, DataModelException {
        if (!activeMapping.isOptimized()) {
            syncWithReference(activeMapping, template);
        } else {
            // 加载配置信息

            initVersionPaths();

            DocumentMapping mapping1 = null;
            DocumentMapping mapping2 = null;

            // When the mapping's own version is the index.ini version, mapping1 and mapping2 are
            // the same object, taken from the .map file or regenerated from the .docx and saved.
            if (currentVersionText.equals(this.requiredVersion)) {
                if (isFileNewer(this.currentMapPath, this.templateDocxPath)) {
                    // 明确使用指定版本号进行映射
                    mapping1 = loadMappingFile(currentMapPath, true);
                    mapping2 = mapping1;
                } else {
                    mapping2 = loadDocxMapping(this.templateDocxPath);
                    // 尝试重新更新映射和模板文件

                    this.saveMapping(mapping2, null, true);

                    mapping1 = mapping2;
                }
            } else if (new File(this.currentMapPath).exists()) {
                // 明确使用指定版本号进行映射
                mapping1 = this.loadMappingFile(this.currentMapPath, true);
            }


            // 在模板目录中查找当前主版本下最大的子版本号映射文件
            DocumentMapping base = null;
            String fileName = null;
            int i1 = 0;
            File dir = new File(this.templateDir);
            if (dir.exists()) {
                MutableInteger i = new MutableInteger();
                for (File file : dir.listFiles()) {
                    String name = file.getName();

                    // 查找此文件的版本
                    if (name.startsWith(this.mapFileNamePrefix)) {
                        int pos = name.lastIndexOf('.');
                        // The last dot-separated segment of each matching file name is parsed as
                        // an integer and must exceed the best so far, which starts at 0. Example:
                        // prefix "Normal.map.3" with files Normal.map.3.1 and Normal.map.3.4 picks
                        // 4 and Normal.map.3.4.
                        if (Int32.tryParse(name.substring(pos + 1), i) && i.intValue() > i1) {
                            i1 = i.intValue();
                            fileName = file.getCanonicalPath();
                        }
                    }
                }
            }

            // Builds the highest sub-version, for example integer part 3 and sub-version 4 give
            // 3.4, or 3.0 when no file matched.
            BigDecimal currentVersion  = Decimal.parse(activeMapping.getVersion().intValue() + "." + i1);

            // The base is mapping2 when its version equals that sub-version. Otherwise, when a
            // file was found and the active version differs, the base is read raw, without caching
            // or patching, preferring the current-version .map file over the file found.
            if (mapping2 != null && mapping2.getVersion().compareTo(currentVersion) == 0) {
                base = mapping2;
            } else if (!StringUtils.isEmpty(fileName) && activeMapping.getVersion().compareTo(currentVersion) != 0) {
                XdmDocument info = null;
                if (new File(this.currentMapPath).exists()) {
                    info = new XdmDocument();
                    info.load(currentMapPath);
                } else if (new File(fileName).exists()) {
                    info = new XdmDocument();
                    info.load(fileName);
                }

                if (info != null) {
                    base = new DocumentMapping();
                    base.load(info);
                }
            }

            if (mapping1 != null) {
                mergeMapping(activeMapping, mapping1, true);
                mergeTemplateSettings(activeMapping, mapping1);
            }

            // 使用已经打过补丁的mapping对当前的映射进行补丁修复
            if (!this.activeMapping.isCompleted() && base != null) {
                mergeMapping(activeMapping, base, true);
                mergeTemplateSettings(activeMapping, base);
            }



            // 如果需要应用到空的版本文件，则尝试以比较高的版本进行映射
            if (activeMapping.getVersion().compareTo(this.templateVersion) < 0 && !(templateVersion.compareTo(BigDecimal.ZERO) == 0)
                    && !(base != null && templateVersion.compareTo(base.getVersion()) == 0)
                    && mapping2 != mapping1 && mapping2 != base
                    ) {
                if (mapping2 == null) {
                    fileName = new StringBuilder().append(this.mapPathPrefix).append(templateVersion.toString()).toString();

                    // 明确使用指定版本号进行映射
                    if (new File(fileName).exists()) {
                        mapping2 = this.openMapping(fileName);
                    } else {
                        mapping2 = loadDocxMapping(this.templateDocxPath);
                    }
                }

                if (mapping2 != null) {
                    // A non-forced merge first, then a full synchronizer pass, before the version
                    // number is moved up to the index.ini version.
                    mergeMapping(activeMapping, mapping2, false);
                    {
                        MappingSynchronizer synch = new MappingSynchronizer(activeMapping);
                        synch.synchronize(mapping2, SyncType.All, true);
                    }
                    activeMapping.setVersion(this.templateVersion);
                }
            }

            // Last fallback: when nothing above completed the mapping and there is no base, the
            // mapping is regenerated from the template .docx, saved, merged with force and fully
            // synchronized.
            if (!activeMapping.isCompleted() && base == null) {
                if (this.templateDocxPath != null) {
                    mapping2 = loadDocxMapping(this.templateDocxPath);
                    if (mapping2 != null)
                    {
                        this.saveMapping(mapping2, null, true);
                        DocumentMapping backref = mapping2;

                        mergeMapping(activeMapping, mapping2, true);
                        {
                            MappingSynchronizer synch = new MappingSynchronizer(activeMapping);
                            synch.synchronize(mapping2, SyncType.All, true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Sets the mapping's version to the given history version when that is newer and every rule in
     * the history section agrees. For each rule, either its values hold the version and the
     * section's version equals its value, or the section's ignore list matches it, or the label's
     * content control is absent from the document. The first disagreeing rule is logged and leaves
     * the version unchanged.
     */
    private void restoreVersion(DocumentMapping mapping, BigDecimal version, VersionTable.VersionSection config) {
        // 修正打补丁的目标对象的版本号。这样下次就不会再次执行补丁
        try {
            if (mapping == null || version == null) {
                return;
            }
            // A mapping already at or past the version, or a missing history section, is left as
            // it is.
            if (mapping.getVersion().compareTo(version) >= 0 || config == null) {
                return;
            }
            BigDecimal myVersion = mapping.getVersion();

            for (VersionTable.VersionRule[] rules : config.getRules().values()) {
                for (VersionTable.VersionRule rule : rules) {
                    IMapInfo item = mapping.getMapping(rule.label);
                    MapSection sec = item instanceof MapSection ? (MapSection) item : null;
                    // A label that is not a section yields an empty ignore string, so it passes
                    // only through the rule's match of that empty text or an absent content
                    // control.
                    String ignoreVersions = sec != null ? sec.getIgnoreVersions() : "";

                    if ((ArrayUtils.contains(rule.values, version) &&
                            sec != null &&
                            sec.getVersion().compareTo(rule.value) == 0) ||
                            ((ignoreVersions != null && rule.matches(ignoreVersions))) ||
                            (document != null && document.getRealContentControl(rule.label) == null)
                            ) {
                        // 与当前版本一致
                    } else {
                        if (sec != null) {
                            logger.error("通过比较mapping.his " + rule.label + "@" + sec.getVersion() + "当前Word和模板的版本不一致。");
                        }

                        return;
                    }
                }

            }

            mapping.setVersion(version);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends to sourceDoc clones of destDoc's top-level children that it lacks by name; with an
     * open document only those whose content control exists in it are cloned. Runs at most once
     * per helper, because the flag is set before any copying, even if copying then fails.
     */
    private void copyMissingMappings(DocumentMapping sourceDoc, DocumentMapping destDoc){
        if(copyMissingDone || sourceDoc == null || destDoc == null){
            return;
        }
        copyMissingDone = true;

        try {
            if(document == null) {
                for (IMapInfo m : destDoc.getChildren()) {
                    IMapInfo item = sourceDoc.getMapping(m.getName());
                    if (item == null) {
                        item = m.clone();
                        // add to Source
                        if(item != null) {
                            sourceDoc.appendChild(item);
                        }
                    }
                }
            }else{
                for(IMapInfo m: destDoc.getChildren()){
                    IMapInfo item = sourceDoc.getMapping(m.getName());
                    if(item != null){
                        continue;
                    }
                    // 检查文档中是否存在此内容控件。
                    if(document.getRealContentControl(m.getName()) != null){
                        item = m.clone();
                        if(item != null) {
                            sourceDoc.appendChild(item);
                        }
                    }
                }
            }
        }catch (Throwable e){
            logger.error("copy miss mapping", e);
        }finally {
            if(document != null){
                // The document's control cache is cleared after the lookups, whether copying
                // succeeded or not.
                document.clearControlCache();
            }
        }
    }

    /**
     * Loads the mapping for one history version. For the index.ini version it takes the .map file
     * when that is at least as new as the .docx, otherwise it regenerates from the .docx and saves
     * over the .map file. Other versions come only from an existing .map file; a missing file
     * gives null.
     */
    private DocumentMapping loadMappingForVersion(XmtTemplate template, BigDecimal version) {
        String tpath = null;
        String mpath = null;
        String vpath2 = version.toPlainString();
        switch (template.getDocType()) {
            case Summary:
                tpath = StorageGate.makePath(templateDir, "Summary.docx");
                mpath = StorageGate.makePath(templateDir, "Summary.map." + vpath2);
                break;
            case Internal:
                tpath = StorageGate.makePath(templateDir, "Internal.docx");
                mpath = StorageGate.makePath(templateDir, "Internal.map." + vpath2);
                break;
            default:
                tpath = StorageGate.makePath(templateDir, "Normal.docx");
                mpath = StorageGate.makePath(templateDir, "Normal.map." + vpath2);
                break;
        }

        DocumentMapping mapping2 = null;
        if (this.getNormalVersion() != null && version.compareTo(this.getNormalVersion()) == 0) {
            if (isFileNewer(mpath, tpath)) {
                mapping2 = loadMappingFile(mpath, true);
            } else {
                mapping2 = loadDocxMapping(tpath);
                if(mapping2 != null) {
                    try {
                        mapping2.save(mpath);
                    } catch (IOException e) {
                        logger.error("save mapping", e);
                    }
                }
            }
        } else {
            if(new File(mpath).exists()) {
                mapping2 = this.openMapping(mpath);
            }
        }
        return mapping2;
    }

    /**
     * For each adjacent pair of history versions whose older .map file has no .diff file yet,
     * records every mapping name present in the older version but absent from the newer one.
     * Example: 1.0 with tags A and B and 1.1 with only A give Normal.map.1.0.diff with B=1.0 in
     * section diff. The newest version never gets a .diff.
     */
    private void writeVersionDiffs(XmtTemplate template, BigDecimal[] versions) {
        DocumentMapping refMapping = null;
        DocumentMapping currentMapping = null;
        for (int i = 0; i < versions.length - 1; i++) {
            BigDecimal version = versions[i];
            String fileName = null;
            String vpath2 = version.toPlainString();

            switch (template.getDocType()) {
                case Summary:
                    fileName = StorageGate.makePath(templateDir, "Summary.map." + vpath2);
                    break;
                case Internal:
                    fileName = StorageGate.makePath(templateDir, "Internal.map." + vpath2);
                    break;
                default:
                    fileName = StorageGate.makePath(templateDir, "Normal.map." + vpath2);
                    break;
            }

            String mapDiff = fileName + ".diff";
            if (!new File(mapDiff).exists()) {
                if (i == 0) {
                    refMapping = loadMappingForVersion(template, versions[i]);
                    currentMapping = loadMappingForVersion(template, versions[i + 1]);
                } else {
                    // The newer mapping of the previous pair is reused as the older one, so each
                    // version is loaded once while diffs are being written.
                    refMapping = currentMapping != null ? currentMapping :
                            loadMappingForVersion(template, versions[i]);
                    currentMapping = loadMappingForVersion(template, versions[i + 1]);
                }

                if (refMapping == null || currentMapping == null) {
                    continue;
                }

                // 比较两个版本之间的差异来确定差异项
                // 差异应该以当前指定的version为依据
                // 也就是应该只存在在参考版本存在，而当前版本应该不存在的项目
                IniFile diffBuilder = new IniFile();
                Map<String, IMapInfo> refItems = currentMapping.getAllMapping();
                Set<String> vcs = refMapping.getAllMapping().keySet();
                for (String c : vcs) {
                    if (!refItems.containsKey(c)) {
                        diffBuilder.setValue("diff", c, vpath2);
                    }
                }


                diffBuilder.save(mapDiff);
            } else {
                // When a diff already exists, the carried mapping is dropped so the next pair
                // loads its older version from disk.
                currentMapping = null;
            }
        }
    }

    /**
     * Stamps mapping items named in each older version's .diff file with that version as internal
     * version. The loop runs from oldest to newest, so an item listed in several diffs keeps the
     * latest version; a version without a .diff file is skipped.
     */
    private void applyVersionDiffs(DocumentMapping mapping, XmtTemplate template, BigDecimal[] versions) {
        for (int i = 0; i < versions.length - 1; i++) {
            BigDecimal version = versions[i];
            String fileName = null;

            String vpath2 = version.toPlainString();

            switch (template.getDocType()) {
                case Summary:
                    fileName = StorageGate.makePath(templateDir, "Summary.map." + vpath2);
                    break;
                case Internal:
                    fileName = StorageGate.makePath(templateDir, "Internal.map." + vpath2);
                    break;
                default:
                    fileName = StorageGate.makePath(templateDir, "Normal.map." + vpath2);
                    break;
            }

            String manifestPath = fileName + ".diff";
            if (new File(manifestPath).exists()) {
                IniFile diff = new IniFile();
                try {
                    diff.load(manifestPath);
                } catch (IOException e) {
                    logger.error("load diff: " + manifestPath, e);
                }
                for (String tag : (List<String>) (List) diff.getKeys("diff")) {
                    IMapInfo m0 = mapping.getMapping(tag);
                    if (m0 != null) {
                        MapInfo m = (MapInfo) m0;
                        if (m != null) {
                            // 标记该映射项所属的内部版本
                            m.setInternalVersion(version);
                        }
                    }
                }
            }

        }
    }

    /**
     * Removes top-level sections of the current mapping that have no primary section and no
     * merge-display tag, are absent from the reference mapping and have no content control in the
     * document. The parent links are then refreshed, and errors are only logged.
     */
    private void deleteObsoleteMappings(WordDocument document, DocumentMapping currentMapping, DocumentMapping reference) {
        // 删除参考映射和文档中都不存在的顶层章节映射
        try {
            if (currentMapping == null || reference == null || document == null) {
                return;
            }

            List<IMapInfo> obsoleteMapping = new ArrayList<>();
            for (int i = 0; i < currentMapping.getChildren().size(); i++) {
                IMapInfo m = currentMapping.getChildren().get(i);
                if (m instanceof MapSection) {
                    MapSection sec = (MapSection) m;
                    if (StringUtils.isEmpty(sec.getPrimarySection())
                            && StringUtils.isEmpty(sec.getMergeDisplayOptionTag())) {
                        // 参考映射中不存在此章节时，记为候选删除项
                        IMapInfo m2 = reference.getMapping(sec.getName());
                        if (m2 == null && !obsoleteMapping.contains(m2)) {
                            obsoleteMapping.add(m);
                        }

                    }
                }
            }

            if (obsoleteMapping.size() > 0) {
                for (IMapInfo m : obsoleteMapping) {
                    if (document.getRealContentControl(m.getName()) == null) {
                        // The section is removed from both the child list and the name cache, so
                        // later lookups by name no longer find it.
                        currentMapping.removeChild(m);
                        currentMapping.removeCacheMap(m.getName());

                        logger.info("Remove Obsolute Mapping: " + m.getName());
                    }
                }

                currentMapping.updateParent();
            }
        } catch (Throwable e0) {
            logger.error("DeleteObsoluteMapping:", e0);
        }
    }

    /**
     * File name prefix "<DocType>.map.<integer part>", for example "Normal.map.3", used to find
     * sub-version map files in the template directory.
     */
    private String mapFileNamePrefix;
    private void loadAnchors(DocumentMapping mapping, InputSource docxSource) {
        if (mapping == null) {
            return;
        }
        if (mapping != null && mapping.getAnchors() != null && !mapping.getAnchors().isEmpty()) {
            return;
        }
        XmtTemplate tempate = template;
        if (tempate == null && mapping.getTemplate() != null) {
            tempate = mapping.getTemplate();
        }

        if (tempate == null) {
            return;
        }

        {
            // 为合并报表相关的章节添加特殊的标记
            for (IMapInfo m : mapping.getChildren()) {
                MapSection ms = m instanceof MapSection ? (MapSection) m : null;
                // Top-level sections whose title contains "合并报表" get a ContentPriority action of
                // "2" unless they already have one.
                if (ms == null || ms.hasKeyAction(KeyActionType.ContentPriority)) {
                    continue;
                }

                String title = ms.getTitle();
                if (title != null && title.contains("合并报表")) {
                    ms.addKeyActionType(KeyActionType.ContentPriority, "2");
                }
            }
        }

        // The tif file is always Normal.tif in the template directory, whatever the doc type.
        String tiffPath = Path.combine(this.templateDir, "Normal.tif");
        List<AnchorInfo> anchors = new ArrayList<AnchorInfo>();
        Map<String, AnchorInfo> info = new HashMap<String, AnchorInfo>();
        boolean load = false;


        try {
            if (new File(tiffPath).exists()) {
                // Parsed tif documents are cached per helper, so the write-back below changes the
                // same tree that was read here.
                XdmDocument doc = xmlCache.get(tiffPath);
                if (doc == null) {
                    doc = new XdmDocument();
                    doc.load(tiffPath);
                    xmlCache.put(tiffPath, doc);
                }
                for (XdmElement sec : doc.getDocumentElement().elements()) {
                    // placeholder
                    for (XdmElement item : sec.elements()) {
                        String tag = item.getLocalName();
                        if (tag.equals("placeholder") || tag.equals("item")) {
                            String name = item.getAttributeValue("name");
                            String text = item.getAttributeValue("value");
                            AnchorInfo a = new AnchorInfo();
                            a.tag = name;
                            a.text = text;
                            String ind = item.getAttributeValue("ind");
                            if (!StringUtils.isEmpty(ind)) {
                                a.indent = Int32.parse(ind, 0);
                                // One "ind" attribute anywhere in the tif is enough to skip the
                                // .docx scan below.
                                load = true;
                            }

                            anchors.add(a);
                            info.put(name, a);

                            IMapInfo d = mapping.getMapping(name);
                            if (d != null && d instanceof IAnchorControl) {
                                // 设置相关的缩进信息到IAnchorControl中
                                IAnchorControl ac = (IAnchorControl) d;
                                ac.setWordText(text);
                                ac.setIndent(a.indent);

                                // An item with text "合计" in column 0 marks its section, named by
                                // the parent element's name attribute, as having a total cell.
                                if ("合计".equals(text) && !StringUtils.isEmpty(d.getCellAddress())) {
                                    if (StringHelper.getColumnIndexFromCellAddress(d.getCellAddress()) == 0) {
                                        IMapInfo m0 = mapping.getMapping(sec.getAttributeValue("name"));
                                        MapSection ms = m0 instanceof MapSection ? (MapSection) m0 : null;

                                        if (ms != null) {
                                            ms.setTotalCell(true);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        } catch (IOException e) {
            logger.error("Load Sketch from tiff: " + tiffPath, e);
        }


        if (!load) {
            if (docxSource == null) {
                String docxPath = null;
                switch (tempate.getDocType()) {
                    case Summary:
                        docxPath = StorageGate.makePath(templateDir, "Summary.docx");
                        break;
                    case Internal:
                        docxPath = StorageGate.makePath(templateDir, "Internal.docx");
                        break;
                    default:
                        docxPath = StorageGate.makePath(templateDir, "Normal.docx");
                        break;
                }
                if (new File(docxPath).exists()) {
                    // Without a passed source, the doc-type .docx in the template directory is
                    // opened by path; if it is missing, no scan happens.
                    docxSource = new InputSource(docxPath);
                }

            }
            if (docxSource != null) {
                List<InputSource> sources = new ArrayList<InputSource>();
                sources.add(docxSource);
                // Option documents in the options subdirectory are scanned only for Normal.docx,
                // and each one can override indents found in earlier documents.
                if (docxSource.getSystemId().endsWith("Normal.docx")) {
                    File optionsDir = new File(Path.combine(this.templateDir, "options"));
                    if (optionsDir.exists()) {
                        for (File file : optionsDir.listFiles()) {
                            if (file.getName().endsWith(".docx")) {
                                sources.add(new InputSource(file.getAbsolutePath()));
                            }
                        }
                    }
                }

                for (int i = 0; i < sources.size(); i++) {
                    InputSource source = sources.get(i);
                    WordDocument document = null;
                    try {
                        document = new WordDocument().open(source, WdOpenOption.Default);
                        document.getContentControlFromName("DUMMY");
                        Iterator iterator = document.getTables().iterator();
                        while (iterator.hasNext()) {
                            WdTable table = (WdTable) iterator.next();
                            // load indent
                            for (WdRow row : table.getRows()) {
                                WdCell cell = row.getCell(0);
                                // Cells that continue a vertical merge are skipped, so each merged
                                // block is read once from its first row.
                                if (cell.getVerticalMergeType() == VerticalMergeType.Merge) {
                                    continue;
                                }

                                IWordControl cc = cell.getTargetControl();
                                if (cc == null) {
                                    continue;
                                }

                                IMapInfo m = mapping.getMapping(cc.getSourceTag());
                                if (m != null && m.hasKeyAction(KeyActionType.IgnoreContent)) {
                                    // An IgnoreContent item passes its cell address up to a parent
                                    // placeholder that has none.
                                    if (m.getParent() instanceof MapPlaceholder) {
                                        MapPlaceholder holder = (MapPlaceholder) m.getParent();
                                        if (StringUtils.isEmpty(holder.getCellAddress())) {
                                            holder.setCellAddress(m.getCellAddress());
                                        }
                                    }
                                }

                                int visualIndent = cell.getVisualIndentChars();
                                if (m != null && m instanceof IAnchorControl) {
                                    // 设置相关的缩进信息到IAnchorControl中
                                    IAnchorControl ac = (IAnchorControl) m;
                                    String text = cc.getInnerText();

                                    int itIndent = StringHelper.getLogicIndentChars(text);
                                    // The indent is the cell's visual indent plus the logical
                                    // indent counted in the text; a zero result with center or
                                    // right alignment becomes 201.
                                    int indent = visualIndent + itIndent;
                                    if (indent == 0) {
                                        // Word 中的对齐方式相当于缩进
                                        String align = cell.getTextAlign();
                                        if ("center".equals(align) || "right".equals(align)) {
                                            // 居中或右对齐且无缩进时使用默认缩进
                                            indent = 201;
                                        }
                                    }

                                    text = CLRString.trimAll(text);
                                    ac.setIndent(indent);
                                    ac.setWordText(text);


                                    // The anchor is found or created by item name, so values from
                                    // the .docx overwrite those read from the tif.
                                    AnchorInfo ad = info.get(m.getName());
                                    if (ad == null) {
                                        ad = new AnchorInfo();
                                        anchors.add(ad);
                                        info.put(m.getName(), ad);
                                    }
                                    ad.tag = m.getName();
                                    ad.text = text;
                                    ad.indent = indent;

                                }
                            }
                        }

                    } catch (Throwable e2) {
                        logger.error("Load Sketch from Docx: " + source.getSystemId(), e2);
                    } finally {
                        if (document != null) {
                            try {
                                document.setAutoSaveBeforeClose(false);
                                document.close();
                            } catch(Throwable e2)
                            {
                                logger.error("Close docx after Load Sketch from Docx: " + source.getSystemId(), e2);
                            }
                        }
                    }
                }

            }


            // 将计算出的缩进写回tif文件
            try {
                if (new File(tiffPath).exists()) {

                    XdmDocument doc = xmlCache.get(tiffPath);
                    if (doc == null) {
                        doc = new XdmDocument();
                        doc.load(tiffPath);
                        xmlCache.put(tiffPath, doc);
                    }

                    boolean changed = false;

                    for (XdmElement sec : doc.getDocumentElement().elements()) {
                        // placeholder
                        for (XdmElement item : sec.elements()) {
                            String tag = item.getLocalName();
                            if (tag.equals("placeholder") || tag.equals("item")) {
                                String name = item.getAttributeValue("name");
                                AnchorInfo a = info.get(name);
                                // Only non-zero indents are written, so items without an indent
                                // keep no "ind" attribute.
                                if (a != null && a.indent != 0) {
                                    item.setAttribute("ind", Integer.toString(a.indent));

                                    changed = true;
                                }
                            }
                        }
                    }

                    // 保存
                    if (changed) {
                        // Written to a ".indent" file first, then the original is deleted and the
                        // new file renamed over it.
                        doc.save(tiffPath + ".indent");

                        File f1 = new File(tiffPath);
                        File f2 = new File(tiffPath + ".indent");

                        f1.delete();
                        f2.renameTo(f1);
                    }
                }
            } catch (IOException e) {
                logger.error("save Sketch to tiff: " + tiffPath, e);
            }
        }

        // An empty result leaves the mapping without anchors, so a later call repeats the whole
        // search.
        if (!anchors.isEmpty()) {
            mapping.setAnchors(anchors);
        }
    }

    /**
     * Non-null once initVersionPaths has run; that method uses it as its done marker.
     */
    private IniReader indexIni;
    private VersionTable history;

    private boolean formulaPreprocess;
    /**
     * Parsed index.ini version, or zero when it is missing or unparsable; loadOptimizedMapping
     * upgrades the mapping towards it.
     */
    private BigDecimal templateVersion = BigDecimal.ZERO;
    /**
     * Raw index.ini value under the doc-type version key; it may be null.
     */
    private String requiredVersion;
    /**
     * The .docx, .map paths and version texts below are set together by initVersionPaths for the
     * template's doc type.
     */
    private String templateDocxPath;
    private String versionMapPath;
    private String currentMapPath;
    private String versionKeyName;
    private String shortVersionText;
    private String currentVersionText;

    private String templateDir;


    /**
     * Enables applyVarianceConcepts; set by index.ini patch-variance-info or a report type
     * starting with "GB".
     */
    private boolean patchVariance;

    /**
     * Once set, copyMissingMappings does nothing for the rest of this helper's life.
     */
    private boolean copyMissingDone;
    /**
     * Set by the first completed mergeMapping and never cleared.
     */
    private boolean mergeDone;
    /**
     * Reference mappings already merged into the active mapping, used by mergeMapping to skip
     * repeats.
     */
    private HashSet<DocumentMapping> mergedMappings = new HashSet<>();

    /**
     * Parsed tif documents keyed by path, private to this helper instance.
     */
    private Map<String, XdmDocument> xmlCache = new HashMap<>();
}
