/*
 * Abstract base that turns mapped slide content into facts of an XBRL instance and then validates
 * it. The shared state is the instance, its fact index factsByName, the standard unit and context
 * ids, and a tree of cell groups. Subclasses create facts, look up related cell values through
 * getCellValue and getCellValueForGroup, normalise text with formatValue and applyTypeScaling, and
 * attach units with bindUnit. Setup order matters: the constructor indexes the instance,
 * setReportSetting fixes the default currency, initStdUnits creates the standard units, and
 * buildContexts needs the period dates. After building, checkRequestInfo supplies the result sink,
 * validate runs schema and formula checks whose messages are graded by sendMessage, and
 * saveInstance writes the instance and changed taxonomy files to storage.
 */
package org.dalvibex.slide.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.gbicc.xbrl.api.UnitMeasures;
import net.gbicc.xbrl.api.UnitsRegistryPlugin;
import net.gbicc.xbrl.core.AccelerateType;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.ContextElementType;
import net.gbicc.xbrl.core.Currencies;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.LabelView;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.SchemaRef;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.Unit;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.XbrlSchema;
import net.gbicc.xbrl.core.formula.AssertionSet;
import net.gbicc.xbrl.core.formula.FormulaProcessor;
import net.gbicc.xbrl.core.messages.CalcDetail;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.report.BaseBuilder;
import org.dalvibex.word.report.ContextBuilder;
import org.dalvibex.word.report.CurrencyValue;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.report.DataInfo;
import org.dalvibex.word.report.ExtendBuilder;
import org.dalvibex.word.report.FactLocation;
import org.dalvibex.word.report.IXbrlBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.StoreMeta;
import org.dalvibex.word.report.UnitBuilder;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.report.XbrlStorage;
import org.dalvibex.word.tagging.EmptyControl;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.FixedDataType;
import org.dalvibex.word.template.mapping.FormatStyle;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.SimpleRuleExecutor;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.ScaleCellValue;
import org.dalvibex.word.utils.StringHelper;

import system.lang.BigDecimalConstants;
import system.lang.GenericMutable;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleMoment;
import system.web.HttpUtility;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {

    private static final Logger logger = Logger
            .getLogger(XbrlBuilderBase.class);

    protected XbrlInstance _instance; // XBRL实例文档
    /**
     * setXbrlInstance keeps this on the same object as _instance. Unit, fact and save code reads
     * this field, while the context and extension builders are given _instance.
     */
    XbrlInstance instanceDoc; // 与_instance是同一对象
    ContextBuilder contextBuilder;
    private UnitBuilder unitBuilder;
    DocumentMapping documentMapping;
    protected XmtTemplate _template;
    private TaxonomySet taxonomySet;
    protected TaxonomySet _dts;
    /**
     * setXbrlInstance replaces this index, and cacheFact, removeCachedFact and removeFact keep it
     * in step as facts are added or dropped. getAllFacts hands out this same map object, so
     * callers see later changes. Facts missing from the index are invisible to duplicate checks,
     * identifier checks, length checks and attribute cleanup.
     */
    Map<QName, List<Fact>> factsByName; // Known facts

    /**
     * setReportSetting copies this from the report setting; it stays true when no setting is
     * given.
     */
    private boolean overrideXbrlValue = true;
    private XbrlStorage storage;

    SerialItemContext serialItemContext;

    boolean flag;

    /**
     * Shared counter for generated "T" ids. Element groups, content-control groups and
     * getCellValue all draw from it, so ids handed out by one builder never repeat.
     */
    int idCounter;

    protected SlideReport _report;

    /**
     * buildContexts sets this duration context id, spanning the start date to the end date;
     * buildCustomHeadItem falls back to it for duration concepts.
     */
    protected String ctxIdThisPeriod;

    /**
     * 当期末的ContextRef
     */
    protected String ctxIdThisPeriodEnd;

    /** 股票单位ID */
    protected String sharesUnitId;

    /** 非金额数值单位ID */
    protected String pureUnitId;

    /** 货币数值单位ID */
    protected String monetaryUnitId;

    /** 每间股票收益单位ID */
    protected String earningPerShareUnitId;

    /**
     * 货币类型
     */
    protected QName qnameDefaultCurrency;
    /**
     * Local part of the default currency. It selects monetaryUnitId in resolveCurrencyUnit, is the
     * default for per-share units and EPS mappings, and names the monetary unit that initStdUnits
     * creates.
     */
    protected String monenyCode = "CNY";

    /**
     * 标识符列表
     */
    Collection<String> identifierList;

    /**
     * 公用的报告设置对象
     */
    private ReportSetting reportSetting;

    private String defaultIdentifier; // 默认标识符
    private String defaultScheme; // 默认标识符scheme

    private String periodEndDate;// 事实过程中得到的期间终结日期
    private String periodStartDate;// 事实过程中得到的期间开始日期
    private ProcessContext processContext;
    DataFormatter dataFormatter = new DataFormatter();

    /**
     * Lazily created cache of units by id, filled by cacheUnit. The resolve and find methods
     * search it, so an existing unit with the same measures is reused instead of a second one
     * being created.
     */
    private Map<String, Unit> unitsById;

    boolean processed;

    /**
     * Attribute on facts holding the mapping name that produced them. getCellValueForGroup matches
     * it against a map name, and removeTrackingAttributes strips it.
     */
    public static final QName gbiccTag = IQName.get("http://www.gbicc.net", "tag");
    static final QName gbiccId = IQName.get("http://www.gbicc.net", "id");
    public static final QName gbiccDec = IQName.get("http://www.gbicc.net", "dec");

    @Override
    public DocumentMapping getMapping() {
        return documentMapping;
    }

    @Override
    public Map<QName, List<Fact>> getAllFacts() {
        return this.factsByName;
    }

    /**
     * 获取存储接口
     */
    @Override
    public XbrlStorage getStorage() {
        // Created on the first call with a default base URI; every later call returns that same
        // storage.
        if (storage == null) {
            storage = XbrlStorage.createStorage(0, "http://zip.local/");
        }
        return storage;
    }

    @Override
    public XmtTemplate getActiveTemplate() {
        return _template;
    }

    /**
     * Created once, on first use, with the instance and report current at that time;
     * setXbrlInstance does not reset it. Every unit id in this class is created through it.
     */
    private UnitBuilder getUnitBuilder() {
        if (unitBuilder == null)
            unitBuilder = new UnitBuilder(this, instanceDoc, this._report);
        return unitBuilder;
    }

    @Override
    public XbrlInstance getXbrlInstance() {
        return _instance;
    }

    /**
     * A null instance gets a fresh empty index. Otherwise the index is rebuilt from the instance's
     * own facts, replacing any earlier index, including facts added through cacheFact.
     */
    @Override
    public void setXbrlInstance(XbrlInstance value) {
        this._instance = value;
        this.instanceDoc = this._instance == null ? null : value;
        if (value == null)
            factsByName = new HashMap<>();
        else {
            factsByName = instanceDoc.getAllFacts(true);
        }
    }

    /**
     * A configured code may carry a prefix, e.g. "iso4217:USD" becomes "USD". qnameDefaultCurrency
     * is rebuilt on every call, even with a null setting, from whatever monenyCode holds at that
     * point.
     */
    public void setReportSetting(ReportSetting value) {
        this.reportSetting = value;
        if (reportSetting != null) {
            this.overrideXbrlValue = reportSetting.isOverrideXbrlValue();
            if (!StringUtils.isEmpty(value.getDefaultCurrencyCode())) {
                monenyCode = value.getDefaultCurrencyCode().trim();
                int p = monenyCode.indexOf(":");
                if (p != -1)
                    monenyCode = monenyCode.substring(p + 1);
            }
        } else {
            identifierList = null;
        }
        qnameDefaultCurrency = IQName
                .get("http://www.dalvibex.org/2003/iso4217", monenyCode);
    }

    @Override
    public ContextElementType getDefaultContextElement() {
        return this.reportSetting == null ? ContextElementType.None
                : this.reportSetting.getDefaultContextElement();
    }

    /**
     * setXbrlInstance runs first, so factsByName is never null afterwards. The report's taxonomy
     * set goes into taxonomySet only; getTaxonomySet returns _dts, which stays null until
     * setTaxonomySet is called.
     */
    protected XbrlBuilderBase(SlideReport found, XbrlInstance instance) {
        _report = found;
        this.setXbrlInstance(instance); // init factsByName;
        taxonomySet = found.getTaxonomySet();
    }

    /**
     * 获取缺省标识符
     */
    @Override
    public String getDefaultIdentifier() {
        return this.defaultIdentifier;
    }

    /**
     * 设置默认标识符
     */
    public void setDefaultIdentifier(String value) {
        this.defaultIdentifier = value;
    }

    /**
     * 获取缺省标识符Scheme
     */
    @Override
    public String getDefaultScheme() {
        return this.defaultScheme;
    }

    /**
     * 设置默认标识符Scheme
     */
    public void setDefaultScheme(String value) {
        this.defaultScheme = value;
    }

    /**
     * 获取期间结束日期
     */
    @Override
    public String getPeriodEndDate() {
        return this.periodEndDate;
    }

    /**
     * 获取本期的 context
     */
    @Override
    public String getCurrentPeriodDurationContextId() {
        return this.ctxIdThisPeriod;
    }

    /**
     * 获取本期末的 context
     */
    @Override
    public String getCurrentPeriodInstantContextId() {
        return this.ctxIdThisPeriodEnd;
    }

    /**
     * 获取期间开始日期
     */
    @Override
    public String getPeriodStartDate() {
        // Defaults the start to the first of January of the end date's year and stores it, e.g. an
        // end date yyyy-06-30 yields yyyy-01-01. The end date must be at least four characters
        // long, with the year first.
        if (StringUtils.isEmpty(periodStartDate)
                && !StringUtils.isEmpty(periodEndDate))
            periodStartDate = periodEndDate.substring(0, 4) + "-01-01";
        return this.periodStartDate;
    }

    /**
     * 设置期间结束日期
     */
    public void setPeriodEndDate(String value) {
        // The start date is derived only while it is still empty, so a start set earlier survives.
        // To override a derived start, call setPeriodStartDate afterwards.
        this.periodEndDate = value;
        if (StringUtils.isEmpty(periodStartDate)
                && !StringUtils.isEmpty(periodEndDate))
            periodStartDate = periodEndDate.substring(0, 4) + "-01-01";
    }

    /**
     * 设置期间开始日期
     */
    public void setPeriodStartDate(String value) {
        this.periodStartDate = value;
    }

    /**
     * 设置缺省货币代码
     */
    public void setDefaultCurrencyCode(String value) {
        // Unlike setReportSetting, this strips no prefix and does not rebuild
        // qnameDefaultCurrency, so per-share units keep the earlier currency.
        monenyCode = StringUtils.isEmpty(value) ? "CNY" : value;
    }

    /**
     * Must run before bindUnit, buildCustomHeadItem or any resolve method, since they fall back to
     * these ids. The monetary id is also recorded in unitIdByCurrency so getUnitIdForCurrency
     * reuses it. All units already in the instance are cached so later lookups can reuse them.
     */
    void initStdUnits() {
        // 自动添加
        sharesUnitId = getUnitBuilder().createStdUnit("shares");
        pureUnitId = getUnitBuilder().createStdUnit("pure");
        monetaryUnitId = getUnitBuilder().createStdUnit(
                "iso4217:" + monenyCode);
        unitIdByCurrency.put(monenyCode, monetaryUnitId);

        for (Unit item : (List<Unit>) (List) instanceDoc.getUnits())
            cacheUnit(item);
    }

    /**
     * 取得上下文
     */
    @Override
    public ProcessContext getProcessContext() {
        // Builds a fresh context over the instance's taxonomy set on every call and replaces the
        // stored one.
        processContext = new ProcessContext(instanceDoc.getOwnerDTS());
        return processContext;
    }

    // 在确定期间数据后才能执行此方法。
    void buildContexts(DocumentMapping documentMapping) {
        // The duration context spans getPeriodStartDate to the end date, so an empty start falls
        // back to the January default. The instant context passes null as its start.
        ContextBuilder ctxBuilder = getContextBuilder(documentMapping);

        // 创建期间上下文
        ctxIdThisPeriod = ctxBuilder.build(getPeriodStartDate(),
                getPeriodEndDate());
        ctxIdThisPeriodEnd = ctxBuilder.build(null, getPeriodEndDate());
    }

    @Override
    public ContextBuilder getContextBuilder(DocumentMapping documentMapping) {
        // The builder is kept while the same mapping object is passed in. A different mapping
        // object, compared by reference, gets a new builder, and the old one's state is dropped.
        if (contextBuilder == null) {
            contextBuilder = new ContextBuilder(this, _instance, _report,
                    documentMapping);
        } else if (contextBuilder.getWorkBookMapping() != documentMapping) {
            contextBuilder = new ContextBuilder(this, _instance, _report,
                    documentMapping);
        }
        return contextBuilder;
    }

    /**
     * Only iso4217 currencies are resolved; any other namespace returns null, and bindUnit then
     * falls back to its defaults. The default currency maps to monetaryUnitId. Otherwise a cached
     * unit with exactly one numerator equal to the currency and no denominator is reused. Failing
     * that, a standard unit is created and cached once its element is found by id, so the first
     * USD request creates a unit and the second reuses it.
     */
    private String resolveCurrencyUnit(QName e) {

        if (!e.getNamespaceURI().equals("http://www.dalvibex.org/2003/iso4217"))
            return null;

        if (e.getLocalPart().equals(monenyCode)) {
            return monetaryUnitId;
        }
        if (unitsById != null) {
            for (Unit unit : unitsById.values()) {
                if (unit.getDenominatorMeasures().length == 0) {
                    QName[] nums = unit.getNumeratorMeasures();
                    if (nums.length == 1 && nums[0].equals(e))
                        return unit.getId();
                }
            }
        }

        String currencyId = getUnitBuilder().createStdUnit(e);
        XdmElement item = instanceDoc.getOwnerDocument().getElementById(
                currencyId);
        if (item instanceof Unit)
            cacheUnit((Unit) item);
        return currencyId;
    }

    /**
     * 处理每股
     */
    private String resolvePerShareUnit(QName e) {
        // For a currency other than the default, a currency/shares unit is reused or created. The
        // default currency and null share one unit in the default currency, created on first use
        // and kept in earningPerShareUnitId.
        if (e != null && !e.getLocalPart().equals(monenyCode)) {
            // Expects unitsById to exist already, as it does once initStdUnits or cacheUnit has
            // run. A match needs exactly one numerator equal to the currency and exactly one
            // denominator of shares.
            for (Unit unit : unitsById.values()) {
                QName[] nums = unit.getDenominatorMeasures();
                if (nums.length == 1 && nums[0].equals(QNameConstants.shares)) {
                    nums = unit.getNumeratorMeasures();
                    if (nums.length == 1 && nums[0].equals(e))
                        return unit.getId();
                }
            }
            String unitId = getUnitBuilder()
                    .createUnit(e, QNameConstants.shares);
            XdmElement item = instanceDoc.getOwnerDocument().getElementById(
                    unitId);
            if (item instanceof Unit)
                cacheUnit((Unit) item);
            return unitId;
        }

        // Built from qnameDefaultCurrency, so setReportSetting must have set that before the first
        // per-share fact in the default currency.
        if (StringUtils.isEmpty(earningPerShareUnitId)) {
            earningPerShareUnitId = getUnitBuilder().createUnit(
                    qnameDefaultCurrency, QNameConstants.shares);
        }
        return earningPerShareUnitId;
    }

    /**
     * A null unit is ignored; a unit whose id is already cached replaces the earlier entry.
     */
    private void cacheUnit(Unit unit) {
        if (null == unit)
            return;

        if (unitsById == null)
            unitsById = new HashMap<String, Unit>();
        if (unit != null) {
            unitsById.put(unit.getId(), unit);
        }
    }

    /**
     * Returns null for empty text or for any prefix other than iso4217. An iso4217 prefix is
     * accepted without checking the code, so "iso4217:USD" gives the USD QName directly. An
     * unprefixed code accepted by Currencies or the repository is used as it is. Anything else,
     * such as a currency name, goes through lookupCurrencyCode and yields null when no code is
     * found.
     */
    private QName parseCurrencyQName(String s) {
        if (StringUtils.isEmpty(s))
            return null;

        boolean isstdCode = false;
        int p = s.indexOf(":");
        if (p != -1) {
            String pre = s.substring(0, p);
            if (pre.equalsIgnoreCase("iso4217"))
                isstdCode = true;
            else
                return null; // 不处理非标货币
            s = s.substring(p + 1);
        }
        if (!isstdCode) {

            if (!Currencies.IsValidCode(s)
                    && !(repository != null && repository.isValidCurrencyCode(s))) {
                s = lookupCurrencyCode(s);
                if (!StringUtils.isEmpty(s))
                    return IQName.get("http://www.dalvibex.org/2003/iso4217", s);
                return null;
            }
        }
        return IQName.get("http://www.dalvibex.org/2003/iso4217", s);

    }

    /**
     * Appends to the list for the fact's element name, creating the list on first use; the same
     * fact added twice is listed twice.
     */
    void cacheFact(Fact item) {
        List<Fact> coll = factsByName.get(item.getNodeName());
        if (coll == null) {
            coll = new ArrayList<Fact>();
            factsByName.put(item.getNodeName(), coll);
        }
        coll.add(item);
    }

    /**
     * A duplicate is another indexed fact with the same parent element that is XdtEqual to the
     * item; numeric concepts must also be UEqual. Nil facts that match are detached from the
     * document along the way but stay in the index. The first match wins, and the item itself is
     * skipped by identity.
     */
    Fact findDuplicateFact(Fact item) {
        Fact duplicate = null;
        XbrlConcept concept = null;
        List<Fact> list = factsByName.get(item.getNodeName());
        if (list == null || list == null && list.size() <= 0)
            return null;

        for (Fact old : list) {
            if (old == null || item == old)
                continue;

            if (old.getParent() == item.getParent()
                    && old.XdtEqual(item)) {

                if (old.isNil()) {
                    // 删除垃圾NIL
                    old.getParent().removeChild(old);// 清理nil节点
                    continue;
                }

                if (concept == null)
                    concept = item.getConcept();
                if (concept != null && concept.isNumeric()) {
                    if (old.UEqual(item)) {
                        duplicate = old;
                        break;
                    }
                } else {
                    duplicate = old;
                    break;
                }
            }
        }
        return duplicate;
    }

    /**
     * Touches only the index; the fact stays in the document. removeFact can do both.
     */
    void removeCachedFact(Fact item) {
        List<Fact> coll = factsByName.get(item.getNodeName());
        if (coll != null) {
            coll.remove(item);
        }
    }

    boolean disclosure = true;

    public void setDisclosure(boolean value) {
        disclosure = value;
    }

    boolean internal = true;

    public boolean isInternal() {
        return this.internal;
    }

    public void setInternal(boolean value) {
        this.internal = value;
    }

    /**
     * Search order: values gathered for this group, then values taken from facts for this group,
     * then the parent group found in cellGroupsById by parentId, with a null parentId read as "".
     * Recursion stops when the parent id equals the group's own id, as for a root, or when the
     * parent is not registered.
     */
    private CellValue findCellValue(CellGroupNode group, String cellName) {
        CellValue rs = group.cellValues.get(cellName);
        if (rs != null)
            return rs;

        if (group.groupCellValues != null) {
            rs = group.groupCellValues.get(cellName);
            if (rs != null)
                return rs;
        }

        // 查找上级Group
        String groupId = group.getParentId();
        if (groupId == null)
            groupId = "";
        if (!groupId.equals(group.getId())) {
            CellGroupNode rootGroup = cellGroupsById.get(groupId);
            if (rootGroup != null)
                return findCellValue(rootGroup, cellName);
        }
        return null;
    }

    /**
     * Group node for one element or content control. The constructor copies all of the parent's
     * fields, including its id and parentId, so callers overwrite id and parentId afterwards; a
     * null parent gives a root with id "". cellValues holds values read from controls, and
     * groupCellValues, created on first need, holds values read from facts.
     */
    private static class CellGroupNode extends CellGroup {
        Map<String, CellValue> cellValues = new HashMap<String, CellValue>();

        Map<String, CellValue> groupCellValues;

        CellGroupNode(CellGroup parent) {
            if (parent != null) {
                this.setConceptName(parent.getConceptName());
                this.setGroupType(parent.getGroupType());
                this.setId(parent.getId());
                this.setName(parent.getName());
                this.setParentId(parent.getParentId());
                this.setAction(parent.getAction());
            } else {
                this.setId("");
            }
        }
    }

    /**
     * Group for the instance element itself. getOrCreateCellGroup returns it for the instance, and
     * it is not registered in cellGroupsById.
     */
    CellGroupNode rootCellGroup = new CellGroupNode(null);

    /**
     * Holds element groups under their id attribute and control groups under their generated id,
     * so findCellValue can climb either kind of chain.
     */
    Map<String, CellGroupNode> cellGroupsById = new HashMap<String, CellGroupNode>();

    boolean validateFormula = true;

    /**
     * validateFormula is reset to true on every call. Only a non-null context overrides it or
     * replaces the repository.
     */
    void setServerContext(ServerContext value) {
        validateFormula = true;
        serverContext = value;
        if (value != null) {
            validateFormula = value.getRunningParams().isValidateFormula();
            repository = value.getRepository();
        }
    }

    abstract boolean processDocument(SlideDocumentFile doc,
                                     SlideProcessContext context);

    static void logError(Object s) {
        logger.error(s);
    }

    /**
     * An element without an id gets a generated "T" id written into the document, so later lookups
     * by id find the same node. Groups are created up the parent chain until the instance, which
     * maps to rootCellGroup, and each new node takes its parent group's id as parentId. For
     * example, a tuple directly under the instance gets a node whose parentId is "".
     */
    private CellGroupNode getOrCreateCellGroup(XdmElement group) {
        String id = group.getAttributeValue(QNameConstants.id);
        if (StringUtils.isEmpty(id) && group != _instance)
            group.setAttribute(QNameConstants.id, id = "T" + (++idCounter));
        if (group == _instance)
            return rootCellGroup;

        CellGroupNode node = cellGroupsById.get(id);
        if (node != null)
            return node;

        XdmElement parent = (XdmElement) group.getParent();

        CellGroupNode parentGroup = getOrCreateCellGroup(parent);
        if (parentGroup != null) {
            node = new CellGroupNode(parentGroup);
            node.setId(id);
            node.setParentId(parentGroup.getId());
            cellGroupsById.put(id, node);
            return node;
        }
        return null;
    }

    private String getUserBindValue(String name) {
        return _template.getUserDefinedBindValue(name);
    }

    /**
     * map is a slash path of concept names, e.g. "/A/B/C": the leading slash is removed, A and B
     * are tuple parents and C is the item. For each parent step, the first indexed fact of that
     * concept is reused wherever it sits; otherwise a new fact is created under the current parent
     * and indexed. Unknown concepts are skipped and leave the parent unchanged.
     */
    boolean buildCustomHeadItem(String map, String refValue,
                                DocumentMapping mapping) {
        String[] arr = StringUtils.split(
                org.apache.commons.lang3.StringUtils.removeStart(map, "/"), '/');
        XdmElement parent = _instance;
        String name = arr[arr.length - 1];

        for (int k = 0; k < arr.length - 1; k++) {
            XbrlConcept concept = _dts.getConcept(arr[k]);
            if (concept == null) {
                logger.debug(
                        arr[k] + " concept not found, when build custom head item.");
                continue;
            }
            QName e = concept.getQName();
            List<Fact> list = factsByName.get(e);
            if (list != null && list.size() != 0) {
                parent = list.get(0);
                continue;
            }

            Fact one = _instance.createFact(concept.getQName());
            parent.appendChild(one);
            cacheFact(one);
            parent = one;
        }

        XbrlConcept concept = _dts.getConcept(name);
        if (concept == null) {
            logger.debug(name + " concept not found, when build custom head item.");
            return false;
        }
        // The value comes from the template's user-defined binding named refValue and is
        // normalised using the shared _isApp info.
        String val = getUserBindValue(refValue);

        val = formatValue(val, concept, null, null, this._isApp);

        Fact one = _instance.createFact(concept.getQName());

        one.setInnerText(val);

        ContextBuilder ctxBuilder = this.getContextBuilder(mapping);
        String contextRef = null;
        try {
            contextRef = ctxBuilder.build(concept);
        } catch (Exception ex) {
            LoggingService.Error(ex);
        }

        if (!StringUtils.isEmpty(contextRef))
            one.setAttribute("contextRef", contextRef);

        try {
            // Only Instant and Duration concepts get a fallback. The fallback ids come from
            // buildContexts, so that must already have run.
            if (one.getAttribute(QNameConstants.contextRef) == null) {
                switch (concept.getPeriodType()) {
                    case Instant:
                        one.setContextRef(ctxIdThisPeriodEnd);
                        break;
                    case Duration:
                        one.setContextRef(ctxIdThisPeriod);
                }
            }
        } catch (Exception ex) {
            LoggingService.Error(ex);
        }

        // Numeric head items are exact (decimals INF) and take one of the standard units from
        // initStdUnits.
        if (concept.isNumeric()) {
            one.setAttribute("decimals", "INF");
            if (concept.isMonetaryItem()) {
                one.setUnitRef(monetaryUnitId);
            } else if (concept.isSharesItem())
                one.setUnitRef(sharesUnitId);
            else
                one.setUnitRef(pureUnitId);
        }

        // Appended before the duplicate check because duplicates are matched by parent. A
        // duplicate stays in the document but is not indexed. Only this path returns true.
        parent.appendChild(one);

        Fact exist = findDuplicateFact(one);
        if (exist == null) {
            cacheFact(one);
        }

        return true;

    }

    /**
     * Four lookups in turn, the first hit returning. First, cached values of the group and its
     * ancestors. Second, for an unknown group, a node is created for the cell, which matches
     * groupId when groupId is the cell's id. Third, child facts of the cell whose tag equals map,
     * when the mapping's parent concept is the cell's own concept. Fourth, facts of the mapped
     * item concept whose parent is the group element, or the instance for "". Hits are cached in
     * groupCellValues; misses are not, so a repeat call searches again.
     */
    CellValue getCellValueForGroup(String groupId, String map, XdmElement cell) {
        if (groupId == null)
            groupId = "";

        CellGroupNode groupNode = this.cellGroupsById.get(groupId);
        CellValue rs;
        if (groupNode != null) {
            rs = findCellValue(groupNode, map);
            if (rs != null)
                return rs;
        }
        if (groupNode == null) {
            getOrCreateCellGroup(cell);
            groupNode = this.cellGroupsById.get(groupId);
        }

        IMapInfo mi = documentMapping.getMapping(map);

        String val = null;

        Fact one = null;

        if (groupNode != null && (mi != null) && (mi.getParent() != null)
                && mi.getParent() instanceof MapConcept
                && ((MapConcept) mi.getParent()).getConcept().equals(
                cell.getPrefixedName())) {
            XdmNode node = cell.getFirstChild();

            while (node != null) {

                if ((node instanceof Fact)) {
                    one = (Fact) node;

                    if ((one != null) && (map != null)
                            && (map.equals(one.getAttributeValue(gbiccTag)))) {
                        // Value and scale both come from the fact text; applyTypeScaling later
                        // reads the scale as a mulRef multiplier.
                        ScaleCellValue cv = new ScaleCellValue();
                        cv.setName(map);
                        cv.setValue(one.getInnerText());
                        cv.setScale(one.getInnerText());
                        cv.setGroupId(groupId);

                        if (groupNode.groupCellValues == null)
                            groupNode.groupCellValues = new HashMap<String, CellValue>();
                        groupNode.groupCellValues.put(map, cv);
                        return cv;
                    }
                }
                node = node.getNextSibling();
            }
        }

        // 填空概念
        if (groupNode != null && mi != null && mi instanceof MapItemType) {
            MapItemType miType = (MapItemType) mi;
            XbrlConcept concept = instanceDoc.getOwnerDTS().getConcept(
                    miType.getConcept());
            if (concept != null) {
                QName conceptName = concept.getQName();

                List<Fact> list = factsByName.get(conceptName);
                // When the index has no fact of this concept, the findFactsForItem hook may supply
                // some.
                if (list == null || list.size() == 0)
                    list = this.findFactsForItem(conceptName, map, miType, cell);
                if (list != null && list.size() > 0) {
                    // 查找塌陷到上一级的数据
                    XdmElement context = StringUtils.isEmpty(groupId) ? instanceDoc
                            : (XdmElement) instanceDoc.getOwnerDocument()
                            .getElementById(groupId);
                    if (context != null) {
                        for (Fact fact : list) {
                            if (fact.getParent() == context) {
                                ScaleCellValue cv = new ScaleCellValue();
                                cv.setName(map);
                                cv.setValue(fact.getInnerText());
                                cv.setScale(fact.getInnerText());
                                cv.setGroupId(groupId);

                                if (groupNode.groupCellValues == null)
                                    groupNode.groupCellValues = new HashMap<String, CellValue>();
                                groupNode.groupCellValues.put(map, cv);
                                return cv;
                            }
                        }
                    }
                }
            }

        }

        return null;

    }

    /**
     * Hook for subclasses. Here it never supplies facts, so the fact search in
     * getCellValueForGroup sees only indexed facts.
     */
    List<Fact> findFactsForItem(QName conceptName, String itemName,
                                MapItemType miType, XdmElement cellElem) {
        return null;
    }

    // 必须在单位ID存在后调用
    protected void bindUnit(Fact one, MapItemType mi, XbrlConcept concept,
                            XdmElement cell) {

        // The unit text is read from the cell mapped by getUnitRef, first in this cell's group and
        // then at the root. Monetary concepts take the matching currency unit; EPS mappings and
        // per-share types take a currency-over-shares unit; plain decimal types take a currency
        // unit. For example, a monetary fact whose unit cell reads "iso4217:USD" gets the USD
        // unit, while text that parses to no currency leaves done false, so the fact gets
        // monetaryUnitId.
        boolean done = false;

        // 如果当前单元格计量单位不为空
        if (!StringUtils.isEmpty(mi.getUnitRef())
                || mi.getFixedType() != FixedDataType.None) {
            String unitName = "";

            if (!StringUtils.isEmpty(mi.getUnitRef())) {
                CellValue c = getCellValueForGroup(
                        cell.getAttributeValue("id"), mi.getUnitRef(), cell);
                if (c == null)
                    c = getCellValueForGroup("", mi.getUnitRef(), cell);
                if (c != null)
                    unitName = c.getValue();
            }

            if (mi.getFixedType() == FixedDataType.EPS
                    && StringUtils.isEmpty(unitName)) {
                // 缺省为当前货币单位
                unitName = monenyCode;
            }

            if (!StringUtils.isEmpty(unitName)) {
                QName unitNameQName = parseCurrencyQName(unitName);

                if (concept.isMonetaryItem()) {
                    if (unitNameQName != null) {
                        String s = resolveCurrencyUnit(unitNameQName);
                        if (s != null) {
                            one.setUnitRef(s);
                            done = true;
                        }
                    }
                } else if (mi.getFixedType() == FixedDataType.EPS
                        || QNameConstants.numPerShareItemType.equals(concept
                        .getSchemaTypeName())) {// 每股收益
                    if (unitNameQName != null) {
                        one.setUnitRef(resolvePerShareUnit(unitNameQName));
                        done = true;
                    }
                } else if (QNameConstants.decimalItemType.equals(concept
                        .getSchemaTypeName()) && unitNameQName != null) {// 没有准确定义类型的数值
                    QName type = unitNameQName;
                    String s = resolveCurrencyUnit(type);
                    if (s != null) {
                        one.setUnitRef(s);
                        done = true;
                    }
                }
            }
        }
        // Fallbacks when nothing above applied: monetary and shares concepts take the standard
        // units. Other types ask the units plugin for the measures of their schema type and reuse
        // or create that unit, with pure as the last resort.
        if (!done) {
            if (concept.isMonetaryItem())
                one.setUnitRef(monetaryUnitId);
            else if (concept.isSharesItem())
                one.setUnitRef(sharesUnitId);
            else {
                UnitsRegistryPlugin unitsPlugin = getUnitsPlugin();
                if (unitsPlugin != null) {
                    UnitMeasures measures = unitsPlugin.getMeasures(
                            this.getTaxonomySet(), concept.getSchemaTypeName(),
                            null);

                    if (measures != null && measures.getNumeratorMeasures() != null
                            && measures.getNumeratorMeasures().length > 0) {
                        String unitId = findOrCreateUnit(measures);
                        if (unitId != null) {
                            one.setUnitRef(unitId);
                            done = true;
                        }
                    }
                }
                if (!done) {
                    one.setUnitRef(pureUnitId);
                }
            }

        }
    }

    /**
     * Returns null for measures without numerators. Otherwise a cached unit equal to the measures
     * is reused, or else one is created and cached.
     */
    private String findOrCreateUnit(UnitMeasures measures) {
        if (measures == null || measures.getNumeratorMeasures() == null
                || measures.getNumeratorMeasures().length == 0)
            return null;

        if (unitsById != null) {
            for (Unit u : unitsById.values()) {
                if (measures.isEquals(u)) {
                    return u.getId();
                }
            }
        }

        String unitId = getUnitBuilder().createUnit(measures);
        XdmElement item = instanceDoc.getOwnerDocument().getElementById(unitId);
        if (item instanceof Unit)
            cacheUnit((Unit) item);
        return unitId;
    }

    /**
     * Map items picked for rule building by buildComplexRules in addition to those with general
     * rules. cacheRuleItem admits only items that carry at least one complex rule.
     */
    private HashSet<MapItemType> ruleItems = new HashSet<MapItemType>();

    protected void cacheRuleItem(MapItemType item) {
        if (item != null && item.getComplexRules() != null
                && item.getComplexRules().length > 0)
            ruleItems.add(item);
    }

    // --------------------------------------------------------------------------------
    // String 修复
    // --------------------------------------------------------------------------------

    static boolean isTrimChar(char c) {
        // Digits 1 to 8, '-' and '.' are kept at once; '0' and '9' fall through but are not
        // whitespace, so they are kept too. The table adds characters that Character.isWhitespace
        // misses, such as the no-break space. Commas are not trim characters; formatValue removes
        // them separately.
        if ((c > '0' && c < '9') || c == '-' || c == '.')
            return false;

        for (int i = 0; i < whitespaceChars.length; i++) {
            if (c == whitespaceChars[i])
                return true;
        }

        if (Character.isWhitespace(c))
            return true;
        return false;
    }

    /**
     * 删除数字中的空白字符
     */
    public String trimNumber(String value) {
        // Removes trim characters anywhere in the text, scanning from the end so deletions never
        // shift positions not yet visited; "1 234" followed by a no-break space becomes "1234".
        // When nothing was removed, the original string object is returned, which formatValue's
        // date branch detects by reference.
        if (value == null)
            return "";

        numberBuffer.setLength(0);
        numberBuffer.append(value);

        // 删除所有空白字符
        for (int i = numberBuffer.length() - 1; i > -1; i--) {
            char c = numberBuffer.charAt(i);
            if (isTrimChar(c)) {
                numberBuffer.delete(i, i + 1);
            }
        }

        if (numberBuffer.length() == value.length())
            return value;
        return numberBuffer.toString();
    }

    /**
     * Removes trim characters only at both ends, so " 12 3 " becomes "12 3". Uses the same buffer
     * as trimNumber.
     */
    public String trim(String value) {
        if (value == null)
            return "";

        numberBuffer.setLength(0);
        numberBuffer.append(value);

        // 修复尾部字符
        for (int i = numberBuffer.length() - 1; i > -1; i--) {
            char c = numberBuffer.charAt(i);
            if (isTrimChar(c)) {
                numberBuffer.delete(i, i + 1);
            } else
                break;
        }

        // 修复前部字符
        while (numberBuffer.length() > 0) {
            char c = numberBuffer.charAt(0);
            if (isTrimChar(c)) {
                numberBuffer.delete(0, 1);
            } else
                break;
        }

        if (numberBuffer.length() == value.length())
            return value;
        return numberBuffer.toString();
    }

    /**
     * isTrimChar searches this table linearly; the sort in the static block does not change which
     * characters match.
     */
    static final char[] whitespaceChars = new char[]{'\u3000', ' ', '\t',
            '\n', '\r', '\u00a0'};

    static {
        Arrays.sort(whitespaceChars);
    }

    /**
     * Buffer reused by trimNumber and trim and cleared at the start of each call.
     */
    private StringBuilder numberBuffer = new StringBuilder();

    /**
     * Result holder reused by buildCustomHeadItem. formatValue resets it and clears "applicable"
     * when the text means no value.
     */
    protected DataInfo _isApp = new DataInfo();

    /**
     * Normalises cell text into the lexical form of the concept's type; empty input gives "".
     * Numeric text loses commas and trim characters and returns at once if it then parses.
     * Otherwise: dashes mean not applicable, parentheses mean negative, % and ‰ scale down, a
     * trailing 年 is dropped, "不适用" and "/" mean empty, a fraction is divided out and "个百分点"
     * changes are converted. Unrecognised text comes back trimmed with applicable cleared. Dates,
     * times and time-formatted text are normalised; other types are returned unchanged.
     */
    protected String formatValue(String item, XbrlConcept concept,
                                 MapItemType mapType, SdContentControl tc, DataInfo isApp) {
        isApp.reset();

        String itemValue = item;
        String result = item;

        if (StringUtils.isEmpty(result)) {
            return "";
        }

        if (concept != null) {

            if (concept.isSimpleNumeric()) {

                if (tc != null && mapType != null
                        && mapType.getFormatStyle() == FormatStyle.NoComma) {
                    if (!item.contains(",") && !item.contains("，"))
                        ;
                }

                // Both ASCII and full-width commas are removed before parsing, so "1,234" parses
                // as 1234.
                item = StringUtils.replace(
                        StringUtils.replace(item, ",", ""), "，", "");
                item = trimNumber(item);

                boolean isNumber = Decimal.parse(item) != null;
                if (isNumber)
                    return item;

                // Dash-only text (ASCII, en, em or full-width, single or doubled) is an explicit
                // "no value".
                if ("-".equals(item) || "–".equals(item) || "—".equals(item)
                        || "－".equals(item) || "--".equals(item)
                        || "——".equals(item)) {
                    item = "";
                    result = "";
                    isApp.setApplicable(false); // 空
                } else if (item.length() > 0) {
                    char c = item.charAt(item.length() - 1);
                    // For example, "(1234)" becomes "-1234", and "5‰" becomes "0.005". "12.5%"
                    // becomes "0.125" unless the mapping is a percent item, which keeps "12.5".
                    switch (c) { // 先转结尾的%符号
                        case ')':
                        case '）':
                            // 如果以 ）结束，并且第一个字符为（则为负值
                            if (item.charAt(0) == '(' || item.charAt(0) == '（') {
                                item = "-"
                                        + item.substring(1, item.length() - 1);
                            }
                            break;
                        case '%':// 百分号
                        case '％':
                            String str1 = item.substring(0, item.length() - 1);
                            BigDecimal d = DataFixer.decimalValueOf(str1);
                            if (d != null
                                    && (mapType == null || !mapType
                                    .isPercentItem())) {
                                item = d.divide(new BigDecimal(100))
                                        .toPlainString();
                            } else {
                                item = str1;
                            }
                            break;
                        case '‰':// 千分号
                            d = DataFixer
                                    .decimalValueOf(item.substring(0, item
                                            .length() - 1));
                            if (d != null)
                                item = d.divide(new BigDecimal(1000))
                                        .toPlainString();
                            break;

                        default:
                            break;
                    }
                }

                if (item.length() > 0) {
                    if (Decimal.parse(item) == null) {
                        int p = -1;
                        // A trailing 年 is dropped when the rest is a number, so "3年" gives "3".
                        // Otherwise the text stays and is marked not applicable.
                        if (item.length() > 1 && item.endsWith("年")) {
                            String temp = item.substring(0, item.length()
                                    - 1);
                            if (Decimal.parse(temp) != null) {
                                item = temp;
                            } else {
                                isApp.setApplicable(false); // 空
                            }
                        } else if ("不适用".equals(item) || "/".equals(item)) {
                            item = "";
                            result = "";
                            isApp.setApplicable(false); // 空
                        }
                        else if ((p = item.indexOf("/")) != -1) {
                            try {
                                String left = item.substring(0, p).trim();
                                String right = item.substring(p + 1);
                                return BigDecimalConstants.valueOf(left)
                                        .divide(BigDecimalConstants.valueOf(right), java.math.MathContext.DECIMAL128).toPlainString();
                            } catch (Exception ex) {
                                isApp.setApplicable(false); // 空
                                return item;
                            }
                        } else if (item.endsWith("个百分点")
                                && (mapType == null || mapType.getFormatStyle() != FormatStyle.PercentChange)) {
                            // "增加1.5个百分点" becomes "1.5" and "减少1.5个百分点" becomes "-1.5" before the
                            // base-scale check below.
                            item = item.replace("个百分点", "");
                            if (item.startsWith("增加"))
                                item = StringUtils.replace(item, "增加", "");
                            else if (item.startsWith("减少"))
                                item = "-"
                                        + StringUtils.replace(item, "减少", "");
                            BigDecimal d = Decimal.parse(item);
                            if (d != null) {
                                // BigDecimal.equals also compares scale, so only no mapping or a
                                // base scale of exactly ONE (not 1.0) divides by 100, turning "1.5"
                                // into "0.015". Any other base scale returns "1.5" unchanged for
                                // later scaling.
                                if (mapType != null && !BigDecimal.ONE.equals(mapType.getBaseScale()))
                                    return item;
                                else {
                                    item = d.divide(BigDecimal.valueOf(100))
                                            .toPlainString();
                                }
                            } else {
                                item = result.trim();
                                isApp.setApplicable(false); // 空
                            }
                        } else {

                            // Anything else keeps the original text, commas included, trimmed only
                            // at its ends.
                            item = result.trim();
                            isApp.setApplicable(false); // 空
                        }
                    }
                }
                result = item;
            } else if (concept.isTypeOf(ConceptType.DateItem)
                    || concept.isTypeOf(ConceptType.DateTimeItem)) {

                // 年, 月, '.' and '/' become '-', so "yyyy年m月d日" turns into "yyyy-m-d日" before 日 is
                // removed below.
                item = trimNumber(StringUtils.replaceChars(item, "年月.//",
                        "----"));
                // Reference comparison: it is true only when the replacement or the trimming
                // produced a new string, so 日 is removed only from text that held a separator or
                // whitespace.
                if (itemValue != item) { // 处理日期
                    item = item.replace("日", "");
                }
                // Up to ten characters covers "yyyy-mm-dd"; longer text is returned as originally
                // given. A gYear concept returns four characters as they are. Other dates are
                // returned in the parsed date's string form when tryParseDate accepts them, or
                // else as the cleaned text.
                if (item.length() <= 10) {
                    try {
                        if (concept.isTypeOf(ConceptType.GYearItem)) {
                            if (item != null && item.length() == 4) {
                                return item;
                            }
                            result = item;
                        } else {
                            Date d = StringHelper.tryParseDate(item);
                            if (d != null)
                                return d.toString(); // 缩减时间
                            else
                                result = item;
                        }

                    } catch (Exception ex) {
                        result = item;
                    }
                } else {
                    result = itemValue;
                }

            } else if (concept.isTypeOf(ConceptType.TimeItem)) {
                item = StringHelper.normalizeTime(item);
                result = item;
            } else {
                // Concepts that are neither numeric nor dates are normalised only when the mapping
                // formats them as a time.
                if (mapType != null) {
                    switch (mapType.getFormatStyle()) {
                        case TimeHhmm:
                        case Time:
                            item = StringHelper.normalizeTime(item);
                            result = item;
                            break;
                        default:

                    }
                }
            }
        }
        return result;
    }

    /**
     * Names of mulRef mappings already reported, so each missing one is logged once per builder.
     */
    HashSet<String> missingRefs;

    private void reportMissingRef(String ref) {
        if (missingRefs == null)
            missingRefs = new HashSet<String>();
        if (!missingRefs.contains(ref)) {
            missingRefs.add(ref);
            LoggingService.Error(ref + " mulRef not found. return.");
        }
    }

    /**
     * Scaling order: select options, percent-change trimming, base scale, then the mulRef
     * multiplier. scale starts at zero and ends as the last multiplier applied: the base scale, or
     * the mulRef scale, which replaces it. For example, 1.5 with base scale 10000 becomes 15000
     * with scale 10000; a further mulRef scale of 100 makes it 1500000 with scale 100. Returns
     * null when the value is empty after the select and base steps.
     */
    String applyTypeScaling(String item, MapItemType mapType,
                            XdmElement cell, GenericMutable<BigDecimal> scale) {
        scale.value = BigDecimal.ZERO;
        if (!StringUtils.isEmpty(item) && !StringUtils.isEmpty(mapType.getSelectOptions())) {
            XmtSelect selects = _template.getOptions().getSelectById(
                    mapType.getSelectOptions());
            // A select list maps the displayed option to its stored value; a stored value of "空"
            // stands for empty.
            if (selects != null) {
                String val = selects.getValue(item);
                if (val.equals("空"))
                    val = "";
                if ("_buildInISO4217".equals(selects.getId())) {
                    boolean noError = false;
                    if (val != null)
                        noError = val.equals(item);

                }
                item = val;
            }
        }

        if (mapType.getFormatStyle() == FormatStyle.PercentChange
                && !StringUtils.isEmpty(item)) {
            item = StringHelper.trimPercentChange(item);
        }

        // compareTo ignores scale, so 1 and 1.0 both mean "no scaling" here, unlike the equals
        // test in formatValue. A zero base scale also means no scaling.
        if (mapType.getBaseScale().compareTo(BigDecimal.ONE) != 0
                && mapType.getBaseScale().compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal d = DataFixer.decimalValueOf(item);
            if (d != null) {
                // A negative base scale flips the sign only when the template enables negated
                // labels, and it does not set scale.
                if (mapType.getBaseScale().compareTo(BigDecimal.ZERO) < 0) {
                    if (_template.isEnableNegatedLabel())
                        item = d.multiply(mapType.getBaseScale()).toPlainString();
                } else {
                    scale.value = mapType.getBaseScale();
                    item = Decimal.multiply(d, mapType.getBaseScale())
                            .toPlainString();
                }
            }
        }

        if (StringUtils.isEmpty(item))
            return null;

        // The multiplier lives in another mapped cell of the same group. When its mapping or value
        // is missing, or the value is not valid, the item is returned with only the base scaling
        // applied.
        if (!StringUtils.isEmpty(mapType.getMulRef())) {// 乘数(是否与基础乘数相乘)

            IMapInfo info = mapType.getOwnerDocument().getMapping(
                    mapType.getMulRef());
            if (info == null) {
                reportMissingRef(mapType.getMulRef());
                return item;
            }

            CellValue value = getCellValueForGroup(cell
                    .getAttributeValue(QNameConstants.id), info.getName(), cell);

            if (value == null)
                return item;

            ScaleCellValue val = (ScaleCellValue) value;

            if (val.isValid()) {
                BigDecimal multiRate = (BigDecimal) val.getScale();
                try {

                    scale.value = multiRate;

                    if (multiRate.compareTo(BigDecimal.ONE) != 0) { // 不等于1才需要执行乘法运算

                        BigDecimal d = DataFixer.decimalValueOf(item);
                        if (d != null) {
                            item = Decimal.multiply(d, multiRate)
                                    .toPlainString();
                        }
                    }

                } catch (Exception ex) {
                    LoggingService.Error(mapType.getMulRef()
                            + " mulRef * baseValue error. return.");
                    return item;
                }
            } else {
                LoggingService.Error(mapType.getMulRef()
                        + " mulRef is not valid. return.");
                return item;
            }
        }

        return item;
    }

    private ExtendBuilder extendBuilder;

    /**
     * Created on first use with the taxonomy set and instance current at that time;
     * setExtendBuilder can replace it.
     */
    public ExtendBuilder getExtendBuilder() {
        if (extendBuilder == null) {
            extendBuilder = new ExtendBuilder(_dts, _instance, this);

        }
        return extendBuilder;
    }

    void setExtendBuilder(ExtendBuilder builder) {
        extendBuilder = builder;
    }

    /**
     * Walks the mapping tree depth first. An item with complex rules gets them built when it has a
     * general rule or was cached in ruleItems.
     */
    private void buildComplexRules(IMapInfo info) {
        if (info == null || info.getChildren() == null)
            return;
        for (IMapInfo m : info.getChildren()) {
            MapItemType item = m instanceof MapItemType ? (MapItemType) m
                    : null;
            if (item != null && item.getComplexRules() != null
                    && item.getComplexRules().length > 0) {
                if (item.containsGeneralRule() || ruleItems.contains(item)) {
                    getExtendBuilder().buildRule(item);
                }
            }
            if (m.getChildren() != null && m.getChildren().size() > 0)
                buildComplexRules(m);
        }
    }

    /**
     * The extend builder is cleared whether or not compiling the formulas succeeded; an
     * IOException is only printed.
     */
    void buildFormulas(IMapInfo mapping) {
        buildComplexRules(mapping);
        try {
            getExtendBuilder().getFormulaBuilder().compileFormulas();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        getExtendBuilder().clear();
    }

    /**
     * Unlike removeCachedFact, this can also detach the fact from its parent element.
     */
    void removeFact(Fact fact, boolean removeFromParent) {
        List<Fact> list = factsByName.get(fact.getNodeName());
        if (list != null)
            list.remove(fact);
        if (removeFromParent) {
            XdmElement parent = fact.getParent();
            if (parent != null)
                parent.removeChild(fact);
        }

    }

    /**
     * 查找需要从包里删除的所有文档
     */
    private List<IXbrlDocument> collectDocumentsToRemove() {
        // Swaps an element-free extension schema back to the official ones, changing the instance
        // as a side effect. This applies only when all of these hold: official schemas are set,
        // the extension schema has no elements, the instance has exactly one schemaRef pointing at
        // it, and every official schema is loaded in _dts as a schema. One schemaRef per official
        // schema is then inserted, in order, before the old ref, and the old ref is removed. The
        // extension schema and every file from getCanRemoveFiles are returned.
        List<IXbrlDocument> rs = new ArrayList<IXbrlDocument>();
        XbrlSchema extendSchema = getExtendBuilder().getTargetSchema();
        boolean fetch = false;
        // 清理账单一致性扩展
        if (getExtendBuilder().getOfficialSchemas() != null
                && getExtendBuilder().getOfficialSchemas().length > 0
                && (extendSchema == null || extendSchema.getElements().size() == 0)) {
            List list = instanceDoc.elements(QNameConstants.schemaRef);
            if (list.size() == 1 && list.get(0) instanceof SchemaRef) {
                SchemaRef schemaRef = (SchemaRef) list.get(0);
                if (extendSchema != null && schemaRef.getAbosoluteHref().equals(extendSchema.getBaseURI())) {
                    List<XbrlSchema> fetchSchemas = new ArrayList<XbrlSchema>();
                    for (String uri : getExtendBuilder().getOfficialSchemas()) {
                        IXbrlDocument doc = _dts.getDocument(uri);
                        if (doc == null || !(doc instanceof XbrlSchema)) {
                            fetchSchemas = null;
                            break;
                        }
                        fetchSchemas.add((XbrlSchema) doc);
                    }
                    if (fetchSchemas != null) {

                        fetch = true;
                        SchemaRef newRef;
                        for (XbrlSchema xsd : fetchSchemas) {
                            newRef = instanceDoc.createSchemaRef(xsd.getBaseURI());
                            instanceDoc.insertBefore(newRef, schemaRef);
                        }

                        instanceDoc.removeChild(schemaRef);
                        rs.add(extendSchema);
                    }
                }
            }
        }
        if (fetch) {
            for (String file : getExtendBuilder().getCanRemoveFiles()) {
                IXbrlDocument doc = _dts.getDocument(file);
                if (doc != null) {
                    rs.add(doc);
                }
            }
        }
        return rs;
    }

    String instancePath;

    /**
     * Without a name, the instance is stored as instance.xbrl under ownerPath.
     */
    void setInstancePath(String ownerPath, String instancePath) {
        if (!StringUtils.isEmpty(instancePath))
            this.instancePath = ownerPath + "/" + instancePath;
        else
            this.instancePath = ownerPath + "/instance.xbrl";
    }

    // 保存所有XBRL文档
    boolean saveInstance(String ownerPath, String instancePath,
                         boolean forceSave) {

        // Documents from collectDocumentsToRemove are dropped from storage first; failures are
        // printed and the loop continues. Then the instance is written if forced or modified, then
        // every other taxonomy document whose local path starts with ownerPath, again only if
        // forced or modified. Documents outside ownerPath are never written. Any write failure
        // returns false at once, leaving later documents unsaved; an empty ownerPath returns false
        // before anything changes.
        if (StringUtils.isEmpty(ownerPath)) {
            return false;
        }

        // 删除文档
        List<IXbrlDocument> rm = collectDocumentsToRemove();
        for (IXbrlDocument doc : rm) {
            try {
                getStorage().removeEntry(doc.getBaseURI());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!StringUtils.isEmpty(instancePath))
            this.instancePath = ownerPath + "/" + instancePath;
        else
            this.instancePath = ownerPath + "/instance.xbrl";

        try {
            if (forceSave || instanceDoc.getOwnerDocument().isModified()) {
                getStorage()
                        .putEntry(this.instancePath,
                                instanceDoc.getOwnerDocument());
                // Clearing the flag makes a later non-forced save skip an unchanged instance.
                instanceDoc.getOwnerDocument().setModified(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        for (IXbrlDocument doc : _dts.getDocuments()) {
            if (rm.contains(doc))
                continue;
            String doc_abs_path = HttpUtility.toLocalPath(doc.getDocUri());
            if (!doc_abs_path.startsWith(ownerPath)) {
                continue;
            }
            try {
                if (forceSave || doc.isModified()) {
                    getStorage().putEntry(doc.getBaseURI(), doc);
                    doc.setModified(false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Recursively adds every map item that has a general rule to ruleItems.
     */
    private void cacheGeneralRuleItems(IMapInfo info) {
        if (info.getChildren() != null && info.getChildren().size() > 0) {
            for (IMapInfo m : info.getChildren()) {
                MapItemType item = m instanceof MapItemType ? (MapItemType) m: null;
                if (item != null && item.containsGeneralRule()) {
                    cacheRuleItem(item);
                }
                if (m.getChildren() != null)
                    cacheGeneralRuleItems(m);
            }
        }
    }

    /**
     * Receives every message that sendMessage accepts; checkRequestInfo takes it from the process
     * context.
     */
    ValidateResult validateResult;

    /**
     * When set, sendMessage lowers Error and Fatal to Warning for callers that allow level
     * changes. validate updates it only when a validate request is present.
     */
    boolean downgradeVerify;

    /**
     * General rule items are cached only when formulas are requested or no context is given. Any
     * exception during validation is logged and not rethrown.
     */
    void validate(SlideProcessContext context) {
        if (context != null && context.getValidateRequest() != null)
            downgradeVerify = context.getValidateRequest().isDowngradeVerify();
        try {
            if (documentMapping != null && (context == null || context.isValidateFormula())) {
                this.cacheGeneralRuleItems(documentMapping);// 查找通用公式规则
            }
            runValidation(context);
        } catch (Exception ex) {
            LoggingService.Error(ex.getMessage());
            LoggingService.Error(ex);
        }
    }

    /**
     * Only indexed facts are cleaned. Afterwards the tag match in getCellValueForGroup no longer
     * finds these facts, so run this once cell lookups are done. The instance is marked modified
     * so that saveInstance writes it.
     */
    void removeTrackingAttributes() {
        if (_instance == null)
            return;
        _instance.getOwnerDocument().setModified(true);
        for (List<Fact> list : factsByName.values()) {
            for (Fact fact : list) {
                fact.removeAttributeNode(gbiccTag);
                fact.removeAttributeNode(gbiccId);
                fact.removeAttributeNode(QNameConstants.id);
            }
        }
    }

    /**
     * Unlike removeTrackingAttributes, this leaves the modified flag alone.
     */
    void removeIdAttributes() {
        for (List<Fact> list : factsByName.values()) {
            for (Fact fact : list) {
                fact.removeAttributeNode(QNameConstants.id);
            }
        }
    }

    private Map<String, ComplexRule> complexRulesById;

    /**
     * Built once, on the first call, from every MapItem's complex rules that have a non-empty id,
     * and each rule's parent is set to its item here. A repeated id keeps the last rule, and later
     * changes to documentMapping are not picked up.
     */
    private ComplexRule findComplexRule(String id) {
        if (complexRulesById == null) {
            complexRulesById = new HashMap<String, ComplexRule>();
            if (documentMapping != null) {
                for (IMapInfo item : documentMapping.getAllMapping().values()) {
                    if (!(item instanceof MapItem))
                        continue;
                    MapItem cell = (MapItem) item;
                    if (cell != null && cell.getComplexRules() != null) {
                        for (ComplexRule cr : cell.getComplexRules()) {
                            String ruleId = cr.getId();
                            if (!StringUtils.isEmpty(ruleId)) {
                                cr.setParent(cell);
                                complexRulesById.put(ruleId, cr);
                            }
                        }
                    }
                }
            }
        }
        return complexRulesById.get(id);
    }

    @Override
    public void sendMessage(XbrlMessage msg) {
        sendMessage(msg, true);
    }

    /**
     * Returns an id only when exactly one assertion set matches. It returns null before a formula
     * pass has set formulaContext, when nothing matches, and on any error.
     */
    private String getAssertionId(String ruleId) {
        if (formulaContext == null)
            return null;
        try {
            AssertionSet[] sets = formulaContext.formula().getAssertionSets(ruleId);
            if (sets == null)
                return null;
            if (sets.length == 1)
                return sets[0].getId();
            else if (sets.length > 1) {
                StringBuilder sb = new StringBuilder();
                for (AssertionSet s : sets) {
                    String id = s.getId();
                    if (!StringUtils.isEmpty(id)) {
                        if (sb.length() > 0)
                            sb.append("|");
                        sb.append(id);
                    }
                }
            }
        } catch (Throwable ex) {
            // ignore
        }
        return null;
    }

    /**
     * Messages below Note, other than OK, are dropped. Formula messages (ids 90000 and 90002, or
     * catalog Formula) tagged with an assertion id are tied to rules: the assertion set id and the
     * complex rule's rule item are recorded as error rules. Their level comes from the rule, or
     * without a rule from the id's GLOBAL_ prefix. Other messages only get the downgrade. Each
     * accepted message ends in validateResult, with the owning map item's name when known.
     */
    @Override
    public void sendMessage(XbrlMessage msg, boolean modifyLevel) {
        if (msg.getLevel().intValue() >= MsgLevel.Note.intValue()
                || msg.getLevel() == MsgLevel.OK) {
            String msgId = msg.getId();
            String ruleItem = null;
            if("90000".equals(msgId) || "90002".equals(msgId) || "Formula".equals(msg.getCatalog())){
                String assertinId = msg.getTag() instanceof String ? (String) msg.getTag() : null;
                if (assertinId != null && !StringUtils.isEmpty(assertinId)) {
                    String ruleId = getAssertionId(assertinId);
                    if (!StringUtils.isEmpty(ruleId))
                        validateResult.addErrorRule(ruleId, msg);

                    ComplexRule cr = findComplexRule(assertinId);
                    if (cr != null) {
                        if (!StringUtils.isEmpty(cr.getRuleItem()))
                            validateResult.addErrorRule(cr.getRuleItem(), msg);
                        MsgLevel level = cr.getMsgLevel();
                        // When downgrading, an incoming Error or Fatal message is set to Warning
                        // whatever level the rule defines; otherwise the rule's level is used.
                        if (modifyLevel && downgradeVerify) {
                            switch (msg.getLevel()) {
                                case Error:
                                case Fatal:
                                    level = MsgLevel.Warning;
                                    break;
                                default:
                                    break;
                            }
                        }
                        msg.setLevel(level);
                        MapItemType item = cr.getParent() instanceof MapItemType ? cr
                                .getParent() : null;
                        if (item != null)
                            ruleItem = item.getName();
                    } else {
                        // Without a matching rule, the id's GLOBAL_ prefix picks the level, so
                        // "GLOBAL_WARN_X" gives Warning. An OK message stays OK, and anything else
                        // becomes Warning.
                        if (assertinId.startsWith("GLOBAL_ERROR")) {
                            msg.setLevel(MsgLevel.Error);
                        } else if (assertinId.startsWith("GLOBAL_WARN")) {
                            msg.setLevel(MsgLevel.Warning);
                        } else if (assertinId.startsWith("GLOBAL_NOTE")) {
                            msg.setLevel(MsgLevel.Note);
                        } else if (assertinId.startsWith("GLOBAL_INFO")) {
                            msg.setLevel(MsgLevel.Info);
                        } else if (assertinId.startsWith("GLOBAL_FATAL")) {
                            msg.setLevel(MsgLevel.Fatal);
                        } else if (assertinId.startsWith("GLOBAL_OK")) {
                            msg.setLevel(MsgLevel.OK);
                        } else if(msg.getLevel() == MsgLevel.OK){
                            msg.setLevel(MsgLevel.OK);
                        }else{
                            msg.setLevel(MsgLevel.Warning);
                        }
                    }

                } else {
                    // Under the downgrade, a formula message without a string tag is set to
                    // Warning whatever its level. A GLOBAL_ prefix on a CalcDetail assertion id
                    // then overrides that.
                    if (modifyLevel && downgradeVerify) {
                        msg.setLevel(MsgLevel.Warning);
                    }
                    CalcDetail detail = msg.getTag() instanceof CalcDetail ? (CalcDetail) msg
                            .getTag() : null;
                    if (detail != null) {
                        String id = detail.getAssertionId();
                        if (!StringUtils.isEmpty(id)) {
                            if (id.startsWith("GLOBAL_ERROR")) {
                                msg.setLevel(MsgLevel.Error);
                            } else if (id.startsWith("GLOBAL_WARN")) {
                                msg.setLevel(MsgLevel.Warning);
                            } else if (id.startsWith("GLOBAL_NOTE")) {
                                msg.setLevel(MsgLevel.Note);
                            } else if (id.startsWith("GLOBAL_INFO")) {
                                msg.setLevel(MsgLevel.Info);
                            } else if (id.startsWith("GLOBAL_FATAL")) {
                                msg.setLevel(MsgLevel.Fatal);
                            }
                        }
                    }
                }
            } else if (modifyLevel && downgradeVerify && !"REPORT".equals(msg.getCatalog())) {
                // 降级校验时错误降为警告
                switch (msg.getLevel()) {
                    case Error:
                    case Fatal:
                        msg.setLevel(MsgLevel.Warning);
                        break;
                    default:
                        break;
                }
            }
            if (validateResult != null)
                validateResult.addError(msg, ruleItem);
        }
    }

    private SimpleRuleExecutor ruleExecutor;

    SimpleRuleExecutor getRuleExecutor() {
        if (ruleExecutor == null)
            ruleExecutor = new SimpleRuleExecutor(this);
        return ruleExecutor;
    }

    /**
     * Two passes share one forwarding handler context. The first is load-time validation with
     * calculation and formula checks off, preceded by the rule executor's last check, the
     * initValidation hook, the identifier check and the column-length check. The second is a
     * formula pass, run when the extension holds formulas and formulas are requested.
     * validateResult must already be set, e.g. by checkRequestInfo.
     */
    private void runValidation(SlideProcessContext context) {
        if (_instance == null)
            return;

        validateResult.setStarted(true);
        if (this.extendBuilder != null)
            extendBuilder.compileExtendedSchema();

        XbrlLoader loader = XbrlLoader.create(_report.getTaxonomySet());

        // Every message raised while validating goes back through this builder's sendMessage.
        HandlerContext ctx = new MessageForwardContext();
        ctx.getOptions().setValidateCalculation(false);
        ctx.setDefaultLang("zh-CN");
        ctx.getOptions().setValidateFormula(false);
        ctx.getOptions().setValidateXmlAttributeValue(false);
        ctx.getOptions().setTraceLoading(false);
        ctx.getOptions().setAccelerateType(AccelarateTypes);
        ctx.getOptions().setOptimizeTupleValidate(true);

        ctx.getOptions().setLabelView(LabelView.Label);

        HandlerContext currentCtx = this._instance.getOwnerDTS()
                .getHandlerContext();
        loader.setHandlerContext(ctx);
        getRuleExecutor().checkLast();

        this.initValidation();

        this.checkIdentifiers();

        checkStoreMetaLengths();

        loader.validateInstance(_instance);

        boolean runFormula = context == null || context.isValidateFormula();
        ctx.getOptions().setValidateFormula(runFormula);
        ctx.getOptions().setIgnoreFormulaException(true);
        ctx.getOptions().setTraceFormula(false);
        if (extendBuilder != null && extendBuilder.isContainFormula()
                && runFormula) {
            // 需要将当前初始位置
            try {
                // Facts are moved to where they were created for the formula run and moved back in
                // finally, even when the run fails.
                if (this.factLocations != null) {
                    for (FactLocation fl : factLocations.values()) {
                        fl.GotoCreateLocation();
                    }
                }

                // The forwarding context is installed on the taxonomy set only for the formula
                // run; the saved context is restored at the end. formulaContext is kept for
                // getAssertionId.
                _instance.getOwnerDTS().setHandlerContext(ctx);
                this.formulaContext = new ProcessContext(_instance.getOwnerDTS());
                FormulaProcessor formula = new FormulaProcessor(this.formulaContext);
                Map<QName, ItemSequence> vars = new HashMap<QName, ItemSequence>();
                vars=mergeFormulaParams(vars, context!=null ?context.getFormulaParams():null);
                // The disclosure date is passed as a variable in the cbm namespace. Invalid text
                // is first repaired by DataFixer, and a date that is still invalid is not passed.
                if(context!=null && context.getValidateRequest()!=null && !StringUtils.isEmpty(context.getValidateRequest().getDisclosureDate())){
                    try {
                        String temp = context.getValidateRequest().getDisclosureDate();

                        SingleMoment moment = null;
                        if (DataFixer.isValiateDate(temp))
                            moment = SingleMoment.date(Date.parseDate(temp));
                        else {
                            temp = DataFixer.fixDateValue(temp);
                            if (DataFixer.isValiateDate(temp))
                                moment = SingleMoment.date(Date.parseDate(temp));
                        }

                        if (moment != null) {
                            vars.put(IQName.get("http://www.galnevel.com.cn/cbm", "disclosureDate"), new ResultSequence(
                                    moment));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // 将传入绑定暂传入
                formula.process(_instance, vars);
            } catch (Exception ex) {
                LoggingService.Error(ex.getMessage());
            } finally {
                if (this.factLocations != null) {
                    for (FactLocation fl : factLocations.values()) {
                        fl.GotoTarget();
                    }
                }
            }
        }
        _instance.getOwnerDTS().setHandlerContext(currentCtx);
    }

    /**
     * Copies each parameter into a fresh ResultSequence, advancing the source sequence while
     * reading it. An evaluation error is printed, and the partly filled copy is still stored. A
     * null parameter map returns vars as given.
     */
    private Map<QName, ItemSequence> mergeFormulaParams(Map<QName, ItemSequence> vars,
                                                        Map<QName, ItemSequence> formulaParams) {
        if (formulaParams == null)
            return vars;

        if(vars==null)
            vars=new HashMap<QName, ItemSequence>();

        for (Map.Entry<QName, ItemSequence> entry : formulaParams.entrySet()) {
            ResultSequence seq = new ResultSequence();
            ItemSequence value = entry.getValue();
            try {
                while (value.moveToNextItem()) {
                    seq.addItem(value.getCurrentItem());
                }
            } catch (EvaluationException e) {
                e.printStackTrace();
            }
            vars.put(entry.getKey(), seq);
        }
        return vars;
    }

    private ProcessContext formulaContext;

    /**
     * Picks the first label whose language starts with "zh" and whose role is empty or the
     * standard label role. It searches the fact's own taxonomy set, or _dts when that is null, and
     * falls back to the fact's prefixed name.
     */
    public String getLabel(Fact fact) {
        XbrlConcept concept = fact.getConcept();
        if (concept != null) {
            TaxonomySet dts = fact.getOwnerDTS();
            if (dts == null)
                dts = _dts;

            for (Label label : (List<Label>) (List) concept.getLabels(dts)) {
                String lang = label.getLang();
                if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
                    String role = label.getRole();
                    if (StringUtils.isEmpty(role)
                            || "http://www.dalvibex.org/2003/role/label".equals(role)) {
                        return label.getInnerText();
                    }
                }
            }
        }

        return fact.getPrefixedName();
    }

    @Override
    public String getLabel(TaxonomySet dts, XbrlConcept concept) {
        // Same choice as getLabel(Fact), but for a concept. A null concept gives "", and a concept
        // without a matching label gives its prefixed name.
        dts = dts != null ? dts : this._dts;
        if (concept != null && dts != null) {
            for (Label label : (List<Label>) (List) concept.getLabels(dts)) {
                String lang = label.getLang();
                if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
                    String role = label.getRole();
                    if (StringUtils.isEmpty(role)
                            || "http://www.dalvibex.org/2003/role/label".equals(role)) {
                        return label.getInnerText();
                    }
                }
            }
        }

        return concept != null ? concept.getPrefixedName() : "";
    }

    /**
     * Handler context whose messages go to the outer builder's sendMessage with level changes
     * allowed.
     */
    private class MessageForwardContext extends HandlerContext {

        @Override
        public void sendMessage(XbrlMessage msg) {
            XbrlBuilderBase.this.sendMessage(msg);
        }

    }

    /**
     * Hook run just before the instance is validated; it does nothing here.
     */
    void initValidation() {
    }

    /**
     * Options passed to every validation loader; they skip presentation, reference and some
     * relationship processing during validation.
     */
    public static EnumSet<AccelerateType> AccelarateTypes = EnumSet.of(
            AccelerateType.CopyRelationshipSet,
            AccelerateType.NoPresentationLinkProcess,
            AccelerateType.NoReferenceLinkProcess,
            AccelerateType.NoRelationshipSetPostProcess,
            AccelerateType.NoGenericLinkChildValidate
    );

    /**
     * Currency text-to-code map shared by all builders and filled once from the TypeDefine.xml
     * resource next to CurrencyValue. Each enumeration maps its text and every '|'-separated alias
     * to its value, all trimmed. A missing resource leaves the map empty, and load errors are
     * printed.
     */
    private static Map<String, String> currencyCodes;

    static {
        try {
            currencyCodes = new ConcurrentHashMap<String, String>();
            InputStream inputStream = CurrencyValue.class
                    .getResourceAsStream("TypeDefine.xml");
            if (inputStream != null) {
                try {
                    XdmDocument doc = new XdmDocument();
                    doc.load(inputStream);
                    ItemSequence itr = doc.selectItems("//enumeration");
                    while (itr.moveToNextItem()) {
                        XdmElement item = (XdmElement) itr.getNode();
                        String val = item.getAttributeValue("value");
                        String text = item.getAttributeValue("text");
                        if (!StringUtils.isEmpty(val)
                                && !StringUtils.isEmpty(val)) {
                            currencyCodes.put(text.trim(), val.trim());
                        }

                        String alias = item.getAttributeValue("alias");
                        if (!StringUtils.isEmpty(alias)) {
                            for (String v : StringUtils.split(alias, '|')) {
                                currencyCodes.put(v.trim(), val.trim());
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact match against the loaded map, with no trimming and no repository lookup.
     */
    public static String getDefaultCurrencyCode(String text) {
        return text != null ? currencyCodes.get(text) : null;
    }

    /**
     * The repository, queried with the period end date, takes precedence over the static map;
     * empty text gives null.
     */
    String lookupCurrencyCode(String text) {
        if (StringUtils.isEmpty(text))
            return null;

        String rs = null;
        if (repository != null) {
            rs = repository.getCurrencyCode(text, this.periodEndDate);
            if (!StringUtils.isEmpty(rs))
                return rs;
        }

        if (currencyCodes != null)
            return currencyCodes.get(text);
        return null;
    }

    /**
     * Returns the shared static map; the lookup call runs only when the map is null.
     */
    Map<String, String> getCurrencyCodeMap() {
        if (currencyCodes == null)
            lookupCurrencyCode("美元");
        return currencyCodes;
    }

    /**
     * Maps a currency code to its unit id and is seeded with the default currency by initStdUnits,
     * so each currency gets one unit per builder.
     */
    Map<String, String> unitIdByCurrency = new HashMap<String, String>();

    /**
     * "USD" creates an "iso4217:USD" unit once, and later calls return the cached id; an empty
     * code gives null.
     */
    String getUnitIdForCurrency(String code) {
        if (StringUtils.isEmpty(code))
            return null;

        String rs = unitIdByCurrency.get(code);
        if (rs != null)
            return rs;

        rs = getUnitBuilder().createStdUnit("iso4217:" + code);
        unitIdByCurrency.put(code, rs);
        return rs;
    }

    /**
     * Turns text such as a currency name into a code via lookupCurrencyCode, then into a unit id;
     * returns null when no code is found.
     */
    String getUnitIdForCurrencyCode(String code) {
        String currencyCode = lookupCurrencyCode(code);
        if (!StringUtils.isEmpty(currencyCode)) {
            return getUnitIdForCurrency(currencyCode);
        }
        return null;
    }

    ServerContext serverContext;

    SlideProcessContext slideContext;
    SlideKeyContent keyContent;

    /**
     * The key content comes from the slide context, is created and stored there when the context
     * has none, or is a standalone one when there is no context; later calls reuse it. Exceptions
     * are printed and give null.
     */
    String addKeyValue(MapItemType item, Fact fact, SdContentControl tc) {
        if (this.keyContent == null) {
            if (slideContext == null) {
                this.keyContent = new SlideKeyContent();
            } else {
                this.keyContent = slideContext.getKeyContent();
                if (this.keyContent == null) {
                    keyContent = new SlideKeyContent();
                    slideContext.setKeyContent(keyContent);
                }
            }
        }
        try {
            return keyContent.addKeyValue(item, fact, tc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Locations of facts that are moved to their creation place during the formula run and moved
     * back afterwards.
     */
    Map<Fact, FactLocation> factLocations = new HashMap<Fact, FactLocation>();

    protected HashSet<Fact> __inapplicableFacts = new HashSet<Fact>();

    Repository repository;

    /**
     * Must run before validate, with a non-null context, because it supplies validateResult when
     * none is set. With a validate request, it reports a Fatal REPORT message when the request's
     * company code differs from the template's entity identifier. It reports another when the
     * repository lists report types for the request's type and department that exclude the
     * template's type. Both are sent with level changes disallowed, and an empty type list skips
     * the second check.
     */
    void checkRequestInfo(SlideProcessContext context) {
        this.slideContext = context;
        if (this.validateResult == null)
            this.validateResult = context.getValidateResult();

        if (context.getValidateRequest() == null)
            return;

        String companyCode = context.getValidateRequest().getCompanyCode();
        if (!StringUtils.isEmpty(companyCode) && _template != null) {
            String entityIdentifier = _template.getInstance().getContexts().getEntityIdentifier();
            if (!companyCode.equals(entityIdentifier)) {
                XbrlMessage xbrlMsg = new XbrlMessage();
                xbrlMsg.setCatalog("REPORT");
                xbrlMsg.setMessage("Word报告属性中公司代码（" + entityIdentifier + "）和公告公司代码（" + companyCode + "）不一致。");
                xbrlMsg.setLevel(MsgLevel.Fatal);
                this.sendMessage(xbrlMsg, false);
            }
        }

        String typeCode = context.getValidateRequest().getTypeCode();
        String deptCode = context.getValidateRequest().getDeptCode();

        if (_template != null && !StringUtils.isEmpty(typeCode)) {
            String rptType = _template.getReportType();
            if (!StringUtils.isEmpty(rptType)) {
                // 判断类型代码是否相同
                String[] types = context.getServerContext().getRepository()
                        .getReportTypes(typeCode, deptCode);
                if (types != null && types.length > 0
                        && !ArrayUtils.contains(types, rptType)) {
                    String typeName = context.getValidateRequest().getTypeName();
                    XbrlMessage xbrlMsg = new XbrlMessage();
                    xbrlMsg.setCatalog("REPORT");
                    StringBuilder msg = new StringBuilder();
                    msg.append("Word报告类型[").append(rptType).append("]和公告类型[").append(typeCode);
                    if (!StringUtils.isEmpty(typeName))
                        msg.append(" - ").append(typeName);
                    msg.append("]不匹配。");
                    xbrlMsg.setMessage(msg.toString());
                    xbrlMsg.setLevel(MsgLevel.Fatal);
                    this.sendMessage(xbrlMsg, false);
                }
            }
        }
    }

    /**
     * Sent as a Warning with level changes disallowed.
     */
    void warnNotLatestVersion() {
        sendMessage(new XbrlMessage("COMMON", "Word" + "报告没有升级到最新版本，请视情况决定是否升级！", MsgLevel.Warning, null), false);
    }

    @Override
    public TaxonomySet getTaxonomySet() {
        return this._dts;
    }

    @Override
    public void setTaxonomySet(TaxonomySet target) {
        this._dts = target;
    }

    @Override
    public Set<Fact> getInapplicableFacts() {
        return this.__inapplicableFacts;
    }

    private UnitsRegistryPlugin unitsPlugin;

    public UnitsRegistryPlugin getUnitsPlugin() {
        return this.unitsPlugin;
    }

    public void setUnitsPlugin(UnitsRegistryPlugin value) {
        this.unitsPlugin = value;
    }

    /**
     * Reads config.ini from the template folder; its common/identifier entry lists '|'-separated
     * concept names whose facts hold the company code. The check passes as soon as one non-empty
     * fact value equals the default identifier. Otherwise a Fatal message lists all values found,
     * joined with "、". A missing file, a missing entry or no values at all means no message, and
     * errors are only printed.
     */
    void checkIdentifiers() {
        if (_template == null)
            return;

        // 比较报告属性中公司代码与WORD中填写公司的代码，是否一致
        String configPath = StorageGate.makePath(_template.getTemplateFullPath(),
                "config.ini");
        if (!new File(configPath).exists())
            return;

        try {
            IniReader config = new IniReader(configPath);
            String canIdentifier = config.getValue("common", "identifier");

            if (StringUtils.isEmpty(canIdentifier))
                return;

            String code = this.getDefaultIdentifier();
            String val = null;
            boolean identfierValid = false;
            String codeStrs = null;

            for (String item : StringUtils.split(canIdentifier, '|')) {
                XbrlConcept concept = _dts.getConcept(item);
                if (concept != null) {

                    List<Fact> list = factsByName.get(concept.getQName());
                    if (list == null)
                        continue;
                    for (Fact fact : list) {
                        String s = fact.getInnerText().trim();
                        if (StringUtils.isEmpty(s))
                            continue;
                        codeStrs = codeStrs == null?s: codeStrs +"、"+s;
                        if (StringUtils.equals(s, code)) {
                            identfierValid = true;
                            break;
                        }
                    }
                }
                if (identfierValid)
                    break;
            }

            if (!identfierValid) {
                if (codeStrs!=null) {
                    val = "Word报告属性中公司代码（" + code + "）和Word中所填写公司代码（" + codeStrs + "）不一致。";
                    sendMessage(new XbrlMessage("REPORT", val, MsgLevel.Fatal,
                            null));
                }
            }

        } catch (Throwable ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * The option group title is taken from the section, or else from its primary section. When the
     * primary is not a section, the section's own title is used.
     */
    String getSectionTitle(MapSection section) {
        if (StringUtils.isEmpty(section.getOptionGroupTitle())) {
            IMapInfo m = this.documentMapping
                    .getMapping(section.getPrimarySection());
            if (m != null && m instanceof MapSection)
                return ((MapSection) m).getOptionGroupTitle();
            else
                return section.getTitle();
        } else {
            return section.getOptionGroupTitle();
        }
    }

    /**
     * 根据映射ID取得内容
     */
    @Override
    public CellValue getCellValue(String mapName, XdmElement cellElem,
                                  IContentControl control) {

        // An element without an id, other than the instance, gets a generated "T" id so it can key
        // a group. A control's value wins over the element's; with no element, the result comes
        // from the control or is null.
        if (cellElem != null
                && StringUtils.isEmpty(cellElem
                .getAttributeValue(QNameConstants.id))
                && cellElem != this._instance) {
            String id = "T" + (++idCounter);
            cellElem.setAttribute(QNameConstants.id, id);
        }

        // 优先从Control中取得单元格值。
        if (control != null) {
            CellValue cv = getControlCellValue(mapName, control);
            if (cv != null)
                return cv;
        }

        return cellElem != null ? getCellValueForGroup(
                cellElem.getAttributeValue(QNameConstants.id), mapName,
                cellElem) : null;

    }

    /**
     * Each control maps to one group node, which is also registered in cellGroupsById under its
     * generated id.
     */
    Map<IContentControl, CellGroupNode> controlGroups = new HashMap<IContentControl, CellGroupNode>();

    /**
     * Looks through the control's group chain first. Then it reads the text of the control named
     * map, found through findContentControl. That text becomes both value and text and is cached
     * in this control's group, not in an ancestor's.
     */
    private CellValue getControlCellValue(String map, IContentControl control) {
        CellGroupNode groupNode = this.getOrCreateControlGroup(control);
        if (groupNode != null) {
            CellValue rs = findCellValue(groupNode, map);
            if (rs != null)
                return rs;

            IContentControl tc = control.findContentControl(map);
            if (tc != null) {
                String text = tc.text();
                CellValue cv = new CellValue();
                cv.setGroupId(groupNode.getId());
                cv.setName(map);
                cv.setText(text);
                cv.setValue(text);
                groupNode.cellValues.put(map, cv);
                return cv;
            }
            return null;
        }
        return null;
    }

    /**
     * EmptyControl.NULL is the root, with id "" and kept only in controlGroups; controls without a
     * parent hang under it. Every other control gets a new "T" id and a node whose parentId is its
     * parent's id, with parents created first.
     */
    private CellGroupNode getOrCreateControlGroup(IContentControl control) {
        CellGroupNode node = controlGroups.get(control);
        if (node != null)
            return node;

        if (control == EmptyControl.NULL) {
            node = new CellGroupNode(null);
            controlGroups.put(control, node);
            return node;
        }

        IContentControl parent = control.getParentControl();
        if (parent == null)
            parent = EmptyControl.NULL;

        CellGroupNode parentNode = getOrCreateControlGroup(parent);
        node = new CellGroupNode(parentNode);
        String id = "T" + (++idCounter);
        node.setId(id);
        node.setParentId(parentNode.getId());
        cellGroupsById.put(id, node);
        controlGroups.put(control, node);
        return node;
    }

    /**
     * 检查Content Length
     */
    void checkStoreMetaLengths() {
        // Compares fact texts with the column sizes in the template's store metadata and warns per
        // fact. String facts warn when the trimmed text is longer than the type length. Numeric
        // facts count integer digits, sign included, plus decimals capped at the allowed decimals.
        // With length 5 and 2 decimals, "1234.567" counts 4 + 2 = 6 and warns, and its 3 decimals
        // warn again. Errors are logged and end the check.
        try {
            if (_template == null)
                return;
            StoreMeta meta = _template.getStoreMeta();
            if (meta == null || meta.getStoreDates() == null
                    || meta.getStoreDates().size() == 0)
                return;

            TaxonomySet dts = instanceDoc.getOwnerDTS();

            for (StoreMeta item : meta.getStoreDates()) {
                if (StringUtils.isEmpty(item.getConcept())
                        || item.getTypeLength() <= 0)
                    continue;

                XbrlConcept concept = dts.getConcept(item.getConcept());
                if (concept == null)
                    continue;

                QName qname = concept.getQName();
                List<Fact> list = factsByName.get(qname);
                if (list == null)
                    continue;

                boolean isString = concept.isStringItem();
                boolean isNumeric = concept.isSimpleNumeric();

                for (Fact fact : list) {
                    String text = fact.getInnerText();
                    if (text != null)
                        text = text.trim();
                    if (text == null || StringUtils.isEmpty(text))
                        continue;

                    if (isString) {
                        if (item.getTypeLength() == -1
                                || item.getTypeLength() >= text.length()) {
                            continue;
                        } else {
                            XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
                                    "内容长度超过数据库指定长度("
                                            + item.getTypeLength() + ")",
                                    MsgLevel.Warning, null);
                            msg.setTargetFact(fact);
                            sendMessage(msg);
                        }
                    } else if (isNumeric && item.getTypeLength() > 0) {
                        String[] arr = StringUtils.split(text, '.');
                        int left = arr[0].length();
                        int right = arr.length == 2 ? arr[1].length() : 0;
                        if (right > item.getTypeDecimals())
                            right = item.getTypeDecimals();
                        if (left + right > item.getTypeLength()) {
                            XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
                                    "内容长度超过数据库指定长度("
                                            + item.getNumberLength() + ")",
                                    MsgLevel.Warning, null);
                            msg.setTargetFact(fact);
                            sendMessage(msg);
                        }
                        if (arr.length == 2
                                && arr[1].length() > item.getTypeDecimals()) {
                            XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
                                    "小数位长度超过数据库指定长度("
                                            + item.getNumberLength() + ")",
                                    MsgLevel.Warning, null);
                            msg.setTargetFact(fact);
                            sendMessage(msg);
                        }
                    }

                }
            }
        } catch (Throwable ex1) {
            logger.error("compare db col length", ex1);
        }
    }

}
