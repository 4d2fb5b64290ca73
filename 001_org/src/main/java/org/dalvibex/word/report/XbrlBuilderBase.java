package org.dalvibex.word.report;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.gbicc.xbrl.api.UnitsRegistryPlugin;
import net.gbicc.xbrl.core.AccelerateType;
import net.gbicc.xbrl.core.ContextElementType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.Unit;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.SimpleRuleExecutor;
import org.dalvibex.word.utils.CellGroup;
import org.dalvibex.word.utils.CellValue;
import org.dalvibex.word.utils.Decimal;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * Base for builders that turn Word report content into an XBRL instance, holding the shared
 * currency tables, units, contexts and facts.
 */
public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
    private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);

    /**
     * Detached copy of a cell group's identity fields, with its own cell value maps so values can
     * be collected per group.
     */
    private static class CellGroupCopy extends CellGroup {
        Map<String, CellValue> cellValues = new HashMap<>();
        Map<String, CellValue> extraValues;

        /**
         * A null group gives an empty id, which is how the shared default group in cellGroup is
         * built.
         */
        CellGroupCopy(CellGroup group) {
            if (group != null) {
                this.setConceptName(group.getConceptName());
                this.setGroupType(group.getGroupType());
                this.setId(group.getId());
                this.setName(group.getName());
                this.setParentId(group.getParentId());
                this.setAction(group.getAction());
            } else {
                this.setId("");
            }
        }
    }

    XbrlInstance instance;

    ContextBuilder contextBuilder;
    private UnitBuilder unitBuilder;
    public static final String W_LAYOUT_NSURI = "http://www.i-moss.net/word/layout";
    public static final String GBC_NSURI = "http://www.gbicc.net";

    DocumentMapping mapping;
    protected XmtTemplate _template;
    private TaxonomySet reportTaxonomySet;
    protected TaxonomySet _dts;

    Map<QName, List<Fact>> factsByName;
    private boolean overrideXbrlValue = true;
    private XbrlStorage storage;
    SerialItemContext serialContext;
    boolean serialMode;
    Set<WdRow> rows;
    private Set<String> assertionIds = new HashSet<String>();

    int counter;
    protected WordReport _report;
    protected String ctxIdThisPeriod;
    protected String ctxIdThisPeriodEnd;
    protected String sharesUnitId;
    protected String pureUnitId;
    protected String monetaryUnitId;
    protected String earningPerShareUnitId;
    protected QName qnameDefaultCurrency;

    protected String monenyCode = "CNY";
    Collection<String> collectedIds;
    private ReportSetting reportSetting;
    private String defaultIdentifierValue;
    private String defaultSchemeValue;
    private String periodEndDateValue;
    private String periodStartDateValue;
    private ProcessContext processContext2;
    DataFormatter dataFormatter = new DataFormatter();
    private Map<String, Unit> unitsById;
    ServerContext serverContext;
    Repository repository;
    boolean checkEnabled = true;
    boolean internal = true;
    boolean forceReload;
    CellGroupCopy cellGroup = new CellGroupCopy(null);
    Map<String, CellGroupCopy> groupsById = new HashMap<String, CellGroupCopy>();
    boolean enabled = true;
    Boolean cachedResult;
    String currentKey;
    public static final QName gbiccTag = IQName.get(GBC_NSURI, "tag");
    public static final QName gbiccOtherTags = IQName.get(GBC_NSURI, "otherTags");
    public static final QName gbiccId = IQName.get(GBC_NSURI, "id");
    public static final QName gbiccDec = IQName.get(GBC_NSURI, "dec");
    public static final QName gbiccPriority = IQName.get(GBC_NSURI, "priority");
    public static final QName gbiccNegatedLabel = IQName.get(GBC_NSURI, "negatedLabel");
    public static final QName gbiccCleanValue = IQName.get(GBC_NSURI, "cleanValue");
    protected Map<Fact, DuplicateItem> _duplicateItems = new HashMap<Fact, DuplicateItem>();

    /**
     * Routes messages raised during XBRL processing back to this builder's sendMessage.
     */
    private class BuilderHandlerContext extends HandlerContext {
        public void sendMessage(XbrlMessage xbrlMessage) {
            XbrlBuilderBase.this.sendMessage(xbrlMessage);
        }
    }

    private HashSet<MapItemType> complexRuleItems = new HashSet<MapItemType>();
    StringBuilder numberBuffer = new StringBuilder();
    protected DataInfo _isApp = new DataInfo();
    HashSet<String> excludedNames;
    ExtendBuilder extendBuilder;
    public static EnumSet<AccelerateType> AccelarateTypes = EnumSet
            .of(AccelerateType.CopyRelationshipSet, AccelerateType.NoPresentationLinkProcess,
                    AccelerateType.NoReferenceLinkProcess, AccelerateType.NoRelationshipSetPostProcess,
                    AccelerateType.NoGenericLinkChildValidate);
    ValidateResult validateResult;
    boolean consumed;
    private Map<String, ComplexRule> complexRules;
    private List<Fact> factList;
    protected WordDocument _activeDocument;
    private ProcessContext instanceContext;
    private ProcessContext reuseContext;
    private static Map<String, String> currencyChineseCodes;
    private static Map<String, String> countryNames;
    private static String[] currencySuffixes;
    private static Set<String> currencyNames;
    private static List<EnumCurrency> currencyList;
    Map<String, String> isoCodeCache = new HashMap<String, String>();
    WordProcessContext wordProcessContext;
    KeyContent keyContent;
    Map<Fact, FactLocation> factLocations = new HashMap<Fact, FactLocation>();
    protected HashSet<Fact> __inapplicableFacts = new HashSet<Fact>();
    private UnitsRegistryPlugin unitsRegistryPlugin;
    HashSet<QName> conceptQNames = new HashSet<QName>();
    private IniReader iniReader;
    protected boolean _hasColumnTypeConfig;
    protected boolean _hasPickNameConfig;
    protected PickNameConfig _pickNameConfig;
    private SimpleRuleExecutor simpleRuleExecutor;
    Map<IContentControl, CellGroupCopy> controlGroups = new HashMap<IContentControl, CellGroupCopy>();
    private Map<String, Object> properties;
    private static final String[] fullWidthDigits;
    private static final String[] halfWidthDigits;
    static final char[] whitespaceChars;
    Map<Fact, IWordControl> factControls = new HashMap<Fact, IWordControl>();

    // Loads currency names, aliases, regions and suffixes from TypeDefine.xml
    static {
        try {
            currencySuffixes = new String[0];
            currencyChineseCodes = new ConcurrentHashMap<String, String>();
            countryNames = new ConcurrentHashMap<String, String>();
            currencyList = new ArrayList<EnumCurrency>();
            Set<String> set = new HashSet<String>();
            currencyNames = set;
            // The resource is looked up next to CurrencyValue. If it is missing, every table stays
            // empty and currencySuffixes ends empty.
            InputStream in = CurrencyValue.class.getResourceAsStream("TypeDefine.xml");
            if (in != null) {
                try {
                    XdmDocument doc = new XdmDocument();
                    doc.load(in);
                    Item item = doc.selectSingleItem("/DataType/simpleType/@suffix");
                    if (item != null) {
                        String text = item.getString();
                        // Configured suffixes are separated by '|'. They are merged with the
                        // derived ones at the end of this block.
                        currencySuffixes = text != null ? StringUtils.split(text, '|') : new String[0];
                    }
                    ItemSequence selectItems = doc.selectItems("//enumeration");
                    while (selectItems.moveToNextItem()) {
                        XdmElement node = (XdmElement) selectItems.getNode();
                        String cc = node.getAttributeValue("value");
                        String cn = node.getAttributeValue("text");
                        // Both the name and every alias map to the trimmed code. A later
                        // enumeration with the same name or alias overwrites the earlier code.
                        if (!StringUtils.isEmpty(cc) && !StringUtils.isEmpty(cn)) {
                            currencyChineseCodes.put(cn.trim(), cc.trim());
                        }
                        String alias = node.getAttributeValue("alias");
                        if (!StringUtils.isEmpty(alias) && !StringUtils.isEmpty(cc)) {
                            // Aliases may be separated by '|', ',' or ';', in half-width or
                            // full-width form.
                            String[] items = StringUtils.split(alias, "|,，;；");
                            if (items != null && items.length > 0) {
                                for (String alia : items) {
                                    alia = alia.trim();
                                    if (!StringUtils.isEmpty(alia))
                                        currencyChineseCodes.put(alia, cc.trim());
                                }
                            }
                        }

                        String placeName = node.getAttributeValue("region");
                        if (!StringUtils.isEmpty(placeName)) {
                            for (String country : StringUtils.split(placeName, '|')) {
                                if (!StringUtils.isEmpty(country)) {
                                    countryNames.put(country, country);
                                    // A currency name that starts with one of its regions yields
                                    // the rest as a suffix, e.g. region "ABC" and name "ABCdollar"
                                    // give "dollar".
                                    if (cn.startsWith(country)) {
                                        String suffix = cn.substring(country.length());
                                        // The suffix is kept only if it is non-empty, not already
                                        // configured, and not itself a currency name or alias.
                                        if (suffix.length() > 0 && !ArrayUtils.contains(currencySuffixes, suffix)
                                                && !currencyChineseCodes.containsKey(suffix))
                                            set.add(suffix);
                                    }
                                }
                            }
                        }

                        // Only enumerations with a fuzzy attribute go into currencyList. Names
                        // without one are matched only through the exact maps.
                        String fuzzy = node.getAttributeValue("fuzzy");
                        if (!StringUtils.isEmpty(fuzzy)) {
                            EnumCurrency ec = new EnumCurrency();
                            ec.setAlias(alias);
                            ec.setCurrencyCode(cc);
                            ec.setCurrencyName(cn);
                            ec.setRegion(placeName);
                            ec.setFuzzy(fuzzy);
                            currencyList.add(ec);
                        }
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (String key : currencySuffixes)
                set.add(key);
            // currencySuffixes becomes the union of the configured and derived suffixes, in
            // HashSet order with no duplicates.
            currencySuffixes = currencyNames.toArray(new String[currencyNames.size()]);
        } catch (Throwable e) {
            XbrlBuilderBase.logger.error("init currency info", e);
        }
        // Parallel arrays: index i holds the full-width and the half-width form of digit i.
        fullWidthDigits = new String[]{"\uff10", "\uff11", "\uff12", "\uff13", "\uff14", "\uff15", "\uff16", "\uff17",
                "\uff18", "\uff19"};
        halfWidthDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        // Covers ideographic space, no-break space, zero-width space and the byte order mark as
        // well as ASCII whitespace.
        whitespaceChars = new char[]{'\u3000', ' ', '\t', '\n', '\f', '\r', '\u00a0', '\u200b', '\ufeff'};
    }

    /**
     * A null row is ignored and the set drops duplicate rows. The set is created on the first real
     * row.
     */
    void addPendingRow(WdRow row) {
        if (row == null)
            return;
        if (rows == null)
            rows = new HashSet<WdRow>();
        rows.add(row);
    }

    @Override
    public DocumentMapping getMapping() {
        return this.mapping;
    }

    @Override
    public Map<QName, List<Fact>> getAllFacts() {
        return this.factsByName;
    }

    /**
     * Created lazily on first use, so the storage exists even if none was ever assigned.
     */
    @Override
    public XbrlStorage getStorage() {
        if (this.storage == null)
            this.storage = XbrlStorage.createStorage(0, "http://zip.local/");
        return this.storage;
    }

    @Override
    public XmtTemplate getActiveTemplate() {
        return this._template;
    }

    private UnitBuilder getOrCreateUnitBuilder() {
        if (unitBuilder == null) {
            unitBuilder = new UnitBuilder(this, this.instance, this._report);
        }
        return unitBuilder;
    }

    @Override
    public XbrlInstance getXbrlInstance() {
        return this.instance;
    }

    /**
     * With an instance, facts are read from it. Without one, any existing map is kept, or a new
     * empty one is made.
     */
    @Override
    public void setXbrlInstance(XbrlInstance value) {
        this.instance = value;
        if (this.instance == null) {
            if (this.factsByName == null) {
                int capacity = 512;
                if (this.mapping != null) {
                    // Only the threshold matters: more than about 15000 mappings gives capacity
                    // 8096, e.g. 15000 / 2 / 0.75 + 1 = 10001 > 10000. Fewer, or no mapping, gives
                    // 512.
                    int x = (int) (this.mapping.getAllMapping().size() / 2d / 0.75d) + 1;
                    if (x > 10000) {
                        capacity = 8096;
                    }
                }
                this.factsByName = new HashMap<QName, List<Fact>>(capacity);
            }
        } else {
            this.factsByName = this.instance.getAllFacts(true);
        }
    }

    /**
     * Rescales a fact by the unit option chosen in its scale-unit cell and sets the matching
     * measure. Returns the option used, or null if the mapping, cell, select or option cannot be
     * found.
     */
    public XmtOption ProcessScaleUnit(Fact child, MapItemType itemM, XbrlConcept targetConcept, XdmElement parentElement,
            XdmElement domCtx) {
        String value = child.getInnerText();
        PrefixLocalName pl = null;
        IMapInfo scaleUM = itemM.getOwnerDocument().tryGetMapping(itemM.getScaleUnitRef());
        if (scaleUM == null) {
            logger.error(itemM.getScaleUnitRef() + " ScaleUnitRef not found. return.");
            return null;
        }
        CellValue cellValue = getCellValue(parentElement.getAttributeValue(QNameConstants.id), scaleUM.getName(),
                parentElement,domCtx);
        if (cellValue == null)
            return null;
        MapItemType scaleUMItem = (scaleUM instanceof MapItemType) ? (MapItemType) scaleUM : null;
        if (scaleUMItem == null) {
            return null;
        }
        XmtSelect unitOptions = this._template.getOptions().getSelectById(scaleUMItem.getSelectOptions());
        if (unitOptions == null) {
            return null;
        }
        XmtOption unitOption = unitOptions.getOption(cellValue.getText());
        if (unitOption == null)
            return null;
        // A zero scale means the option carries no multiplier and the text is left unchanged.
        if (unitOption.getScale().compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal valueNumber = Decimal.parse(value);
            if (valueNumber != null) {
                String newValue = valueNumber.multiply(unitOption.getScale()).toPlainString();
                // Trailing zeros are dropped only when scaling up, e.g. "1.5" times 10000 gives
                // "15000.0", which becomes "15000". Scales below one keep their fraction digits.
                if (unitOption.getScale().compareTo(BigDecimal.ONE) > 0) {
                    int pos = newValue.indexOf(".");
                    if (pos != -1) {
                        boolean zero_end = true;
                        for (int j = pos + 1; j < newValue.length(); j++) {
                            if ('0' != newValue.charAt(j)) {
                                zero_end = false;
                                break;
                            }
                        }
                        if (zero_end)
                            newValue = newValue.substring(0, pos);
                    }
                }
                child.setInnerText(newValue);
            }
        }
        String mvalue = null;
        // The text has already been rescaled at this point, so a null return does not mean the
        // fact is untouched.
        if (child.getUnit() == null) {
            return null;
        }
        if (!StringUtils.isEmpty(unitOption.getMeasure())) {
            String measure = unitOption.getMeasure();
            int pos = measure.indexOf("/");
            // "prefix:a/prefix:b" is a divide unit. A '/' in first position is not treated as a
            // divider.
            boolean isMulti = pos > 0;
            QName qMeasure1 = null, qMeasure2 = null;
            String prefix, localName;
            String ns;
            if (isMulti) {
                // When the item has its own unitRef, the numerator comes from the fact's current
                // unit (its first numerator measure, or pure). Only the denominator comes from the
                // option.
                if (!StringUtils.isEmpty(itemM.getUnitRef())) {
                    QName[] measures = child.getUnit().getNumeratorMeasures();
                    if (measures != null && measures.length > 0)
                        qMeasure1 = measures[0];
                    else
                        qMeasure1 = QNameConstants.pure;
                } else {
                    mvalue = measure.substring(0, pos).trim();
                    pl = new PrefixLocalName();
                    XmlHelper.split(mvalue, pl);
                    prefix = pl.prefix;
                    localName = pl.localName;
                    // The utr prefix is bound to the UTR namespace directly. Any other prefix is
                    // resolved through the XBRL core prefix table.
                    if ("utr".equals(prefix)) {
                        ns = "http://www.dalvibex.org/2009/utr";
                    } else {
                        ns = XbrlLoader.getXbrlCore().getNamespaceOfPrefix(prefix);
                    }
                    qMeasure1 = IQName.get(ns, localName);
                }
                String mvalue2 = measure.substring(pos + 1).trim();
                pl = new PrefixLocalName();
                XmlHelper.split(mvalue2, pl);
                prefix = pl.prefix;
                localName = pl.localName;
                ns = null;
                if ("utr".equals(prefix)) {
                    ns = "http://www.dalvibex.org/2009/utr";
                } else {
                    ns = XbrlLoader.getXbrlCore().getNamespaceOfPrefix(prefix);
                }
                qMeasure2 = IQName.get(ns, localName);
            } else {
                mvalue = measure.trim();
                pl = new PrefixLocalName();
                XmlHelper.split(mvalue, pl);
                prefix = pl.prefix;
                localName = pl.localName;
                if ("utr".equals(prefix)) {
                    ns = "http://www.dalvibex.org/2009/utr";
                } else {
                    ns = XbrlLoader.getXbrlCore().getNamespaceOfPrefix(prefix);
                }
                qMeasure1 = IQName.get(ns, localName);
            }

            // The second measure stays null for a single-measure option.
            Unit u = this.getOrCreateUnitBuilder().createUnit(qMeasure1, qMeasure2);
            child.setUnitRef(u);
        }
        return unitOption;
    }

    /**
     * A code like "iso4217:CNY" keeps only the part after ':'. A null setting clears collectedIds
     * and keeps the current currency.
     */
    public void setReportSetting(ReportSetting setting) {
        this.reportSetting = setting;
        if (reportSetting != null) {
            this.overrideXbrlValue = this.reportSetting.isOverrideXbrlValue();
            if (!StringUtils.isEmpty(setting.getDefaultCurrencyCode())) {
                this.monenyCode = setting.getDefaultCurrencyCode().trim();
                int pos = this.monenyCode.indexOf(":");
                if (pos != -1)
                    this.monenyCode = this.monenyCode.substring(pos + 1);
            }
        } else
            this.collectedIds = null;
        // The default currency QName is rebuilt on every call, with or without a setting.
        this.qnameDefaultCurrency = IQName.get("http://www.dalvibex.org/2003/iso4217", this.monenyCode);
    }

    @Override
    public ContextElementType getDefaultContextElement() {
        return this.reportSetting == null ? ContextElementType.None : this.reportSetting.getDefaultContextElement();
    }

    /**
     * The mapping is set only when the report has exactly one document; otherwise it stays null.
     * It is assigned before setXbrlInstance so the fact map can be sized from it.
     */
    protected XbrlBuilderBase(WordReport report, XbrlInstance instance) {
        this._report = report;
        this._template = report.getTemplate();
        if (report.getDocuments().size() == 1) {
            this.mapping = report.getDocuments().get(0).getMapping();
        }
        this.setXbrlInstance(instance);
        this.reportTaxonomySet = report.getTaxonomySet();
    }

    @Override
    public String getDefaultIdentifier() {
        return this.defaultIdentifierValue;
    }

    public void setDefaultIdentifier(String value) {
        this.defaultIdentifierValue = value;
    }

    @Override
    public String getDefaultScheme() {
        return this.defaultSchemeValue;
    }

    public void setDefaultScheme(String value) {
        this.defaultSchemeValue = value;
    }

    @Override
    public String getPeriodEndDate() {
        return this.periodEndDateValue;
    }

    @Override
    public String getCurrentPeriodDurationContextId() {
        return ctxIdThisPeriod;
    }

    @Override
    public String getCurrentPeriodInstantContextId() {
        return ctxIdThisPeriodEnd;
    }

    @Override
    public String getPeriodStartDate() {
        // Defaults the start to January 1 of the end date's year, using its first four characters.
        // An end value shorter than four characters would throw here.
        if (StringUtils.isEmpty(this.periodStartDateValue) && !StringUtils.isEmpty(this.periodEndDateValue)) {
            this.periodStartDateValue = this.periodEndDateValue.substring(0, 4) + "-01-01";
        }
        return this.periodStartDateValue;
    }

    /**
     * The template's contexts normalize the period. The returned pair (start, end) replaces both
     * stored dates, including any start set earlier.
     */
    public void setPeriodEndDate(String value) {
        this.periodEndDateValue = value;
        if (this._template != null) {
            Pair p = this._template.getInstance().getContexts().updateReportPeriod(null, value);
            this.periodStartDateValue = (String) p.getKey();
            this.periodEndDateValue = (String) p.getValue();
        }
        if (StringUtils.isEmpty(this.periodStartDateValue) && !StringUtils.isEmpty(this.periodEndDateValue)) {
            this.periodStartDateValue = this.periodEndDateValue.substring(0, 4) + "-01-01";
        }
    }

    public void setPeriodStartDate(String value) {
        this.periodStartDateValue = value;
    }

    /**
     * Empty or null falls back to CNY. Unlike setReportSetting, no prefix is stripped and
     * qnameDefaultCurrency is not rebuilt.
     */
    public void setDefaultCurrencyCode(String value) {
        this.monenyCode = StringUtils.isEmpty(value) ? "CNY" : value;
    }

    /**
     * Requires an instance. The default currency code is cached against its unit id, and units
     * already in the instance are registered too.
     */
    void initStandardUnits() {
        this.sharesUnitId = this.getOrCreateUnitBuilder().createStdUnit("shares");
        this.pureUnitId = this.getOrCreateUnitBuilder().createStdUnit("pure");
        this.monetaryUnitId = this.getOrCreateUnitBuilder().createStdUnit("iso4217:" + monenyCode);
        isoCodeCache.put(monenyCode, monetaryUnitId);
        for (Unit unit : (List<Unit>) (List) this.instance.getUnits())
            this.registerUnit(unit);
    }

    @Override
    public ProcessContext getProcessContext() {
        // Built lazily from the instance's DTS, so the instance must be set before the first call.
        if (processContext2 == null) {
            processContext2 = new ProcessContext(instance.getOwnerDTS());
        }
        return processContext2;
    }

    /**
     * Looks up the date in the report setting first, then in the template's period dates. It falls
     * back to primeKey when the key is empty or neither source has a value.
     */
    private String resolvePeriodDate(String logicKey, String primeKey) {
        if (!StringUtils.isEmpty(logicKey)) {
            if (this._report.getReportSetting() != null) {
                String v = this._report.getReportSetting().getDateValue(logicKey);
                if (!StringUtils.isEmpty(v))
                    return v;
            }
            XmtPeriodDate date = this._report.getTemplate().getPeriodDate(logicKey);
            if (date != null) {
                return date.getValue();
            }
            return primeKey;
        }
        return primeKey;
    }
}
