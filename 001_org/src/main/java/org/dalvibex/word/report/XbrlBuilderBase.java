/*
 * Turns mapped Word report content into XBRL facts in an instance and then validates that
 * instance. Subclasses supply processDocument and buildRuleCheckResult. This base keeps
 * factsByName as the fact index, a tree of cell groups used to resolve sibling cell values through
 * getCellValue and findCellValue, lazily created unit and context builders, and the text
 * normalisation in splitNumber, formatValue and formatValue2. prepare runs initialize, caches rule
 * items and calls runValidation. runValidation checks the instance and runs formulas, and their
 * messages pass through sendMessage, which rewrites levels by assertion id, complex rule, degrade
 * mode and repository rule levels before recording them in validateResult. A static initializer
 * loads the currency names, aliases, regions and suffixes that all builders share.
 */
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
import java.util.Iterator;
import net.gbicc.xbrl.core.Currencies;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.ScaleCellValue;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import net.gbicc.xbrl.api.UnitMeasures;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.MsgLevel;
import org.dalvibex.word.template.mapping.FixedDataType;
import org.dalvibex.word.template.mapping.FormatStyle;
import org.dalvibex.word.utils.StringHelper;
import system.lang.BigDecimalConstants;
import system.lang.CLRString;
import system.lang.MutableString;
import system.qizx.api.util.time.Date;
import java.io.IOException;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.SchemaRef;
import net.gbicc.xbrl.core.XbrlSchema;
import org.dalvibex.word.tagging.CellDataType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.GenericMutable;
import system.web.HttpUtility;
import net.gbicc.xbrl.core.formula.AssertionSet;
import net.gbicc.xbrl.core.messages.CalcDetail;
import org.dalvibex.word.common.db.IRuleLevel;
import org.dalvibex.word.common.db.impl.RuleLevelCenter;
import org.dalvibex.word.template.mapping.BooleanEnum;
import org.dalvibex.word.template.mapping.MapItem;
import system.text.Html2Text;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.LabelView;
import net.gbicc.xbrl.core.formula.FormulaProcessor;
import org.apache.commons.lang3.SystemUtils;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.MapInfo;
import system.qizx.api.EvaluationException;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.dt.SingleWrappedObject;
import system.xml.XmlNameTable;
import java.io.File;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.template.mapping.CheckLevel;
import org.dalvibex.word.template.mapping.ControlType;
import system.lang.Int32;
import system.message.MessageLevel;
import system.xmlmind.util.ArrayUtil;
import org.dalvibex.word.template.MatchResult;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.DateTimeException;
import org.dalvibex.word.template.mapping.ControlFormulaContext;
import system.qizx.api.Expression;

/**
 * Subclasses must implement processDocument and buildRuleCheckResult. They may override the hooks
 * that do nothing here: lookupFacts, initialize, resolveDuplicateFacts, checkReportMaxValues,
 * clearState, postProcess and applyTypeValue.
 */
public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
    private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);

    /**
     * A node in the cell-value lookup tree. cellValues holds texts read from content controls
     * (resolveCellValue), and extraValues holds values taken from facts (getCellValue).
     * findCellValue searches both maps and then the group named by parentId. Building from a null
     * group gives a root whose id is "".
     */
    private static class CellGroupCopy extends CellGroup {
        Map<String, CellValue> cellValues = new HashMap<>();
        Map<String, CellValue> extraValues;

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

    /**
     * The target instance. Set it through setXbrlInstance so that factsByName is rebuilt to match.
     */
    XbrlInstance instance;

    ContextBuilder contextBuilder;
    private UnitBuilder unitBuilder;
    public static final String W_LAYOUT_NSURI = "http://www.i-moss.net/word/layout";
    public static final String GBC_NSURI = "http://www.gbicc.net";

    DocumentMapping mapping;
    protected XmtTemplate _template;
    private TaxonomySet reportTaxonomySet;
    protected TaxonomySet _dts;

    /**
     * Index of facts by element name, read by findExistingFact, findDuplicateFact, getCellValue
     * and the validation checks. addFact and removeFact keep it in step with the facts this class
     * creates or drops.
     */
    Map<QName, List<Fact>> factsByName;
    private boolean overrideXbrlValue = true;
    private XbrlStorage storage;
    SerialItemContext serialContext;
    boolean serialMode;
    Set<WdRow> rows;
    private Set<String> assertionIds = new HashSet<String>();

    /**
     * Counter for generated ids of the form "T1", "T2" and so on. getOrCreateCellGroup,
     * getCellValue and getControlGroup all increment the same counter, so DOM element ids and
     * control group ids never repeat within one builder.
     */
    int counter;
    protected WordReport _report;
    protected String ctxIdThisPeriod;
    protected String ctxIdThisPeriodEnd;
    protected String sharesUnitId;
    protected String pureUnitId;
    protected String monetaryUnitId;
    protected String earningPerShareUnitId;
    protected QName qnameDefaultCurrency;

    /**
     * The default ISO 4217 code without a prefix. setReportSetting strips any "prefix:" part.
     * initStandardUnits, getIso4217UnitId, getPerShareUnitId and bindUnit compare currencies
     * against this value.
     */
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
    /**
     * Cleared by setDisclosure.
     */
    boolean checkEnabled = true;
    boolean internal = true;
    boolean forceReload;
    /**
     * The root group, returned by getOrCreateCellGroup for the instance element itself. It is not
     * stored in groupsById.
     */
    CellGroupCopy cellGroup = new CellGroupCopy(null);
    /**
     * Cell groups keyed by DOM element id or by a generated "T" id. findCellValue follows parentId
     * through this map.
     */
    Map<String, CellGroupCopy> groupsById = new HashMap<String, CellGroupCopy>();
    boolean enabled = true;
    /**
     * Memo for isRemoveHtmlTag. It stays null while neither the running property nor the regulator
     * decides the answer.
     */
    Boolean cachedResult;
    String currentKey;
    public static final QName gbiccTag = IQName.get(GBC_NSURI, "tag");
    public static final QName gbiccOtherTags = IQName.get(GBC_NSURI, "otherTags");
    public static final QName gbiccId = IQName.get(GBC_NSURI, "id");
    public static final QName gbiccDec = IQName.get(GBC_NSURI, "dec");
    public static final QName gbiccPriority = IQName.get(GBC_NSURI, "priority");
    public static final QName gbiccNegatedLabel = IQName.get(GBC_NSURI, "negatedLabel");
    public static final QName gbiccCleanValue = IQName.get(GBC_NSURI, "cleanValue");
    /**
     * Extra values for a fact that several mapping tags share. getCellValue reads the sub-item
     * whose tag equals the requested item name when the fact's own gbicc tag differs.
     */
    protected Map<Fact, DuplicateItem> _duplicateItems = new HashMap<Fact, DuplicateItem>();

    /**
     * Installed as the loader's handler context in runValidation. Validation messages go to
     * sendMessage(msg), which passes autoChangeLevel=true, so degrade mode can lower their levels.
     */
    private class BuilderHandlerContext extends HandlerContext {
        public void sendMessage(XbrlMessage xbrlMessage) {
            XbrlBuilderBase.this.sendMessage(xbrlMessage);
        }
    }

    /**
     * Mapping items whose complex rules must be compiled. cacheRuleItem fills this set and
     * buildRulesFrom reads it.
     */
    private HashSet<MapItemType> complexRuleItems = new HashSet<MapItemType>();
    /**
     * One scratch buffer reused by splitNumber and trimNumber. Each call resets it, so the two
     * methods must not overlap on the same builder.
     */
    StringBuilder numberBuffer = new StringBuilder();
    protected DataInfo _isApp = new DataInfo();
    HashSet<String> excludedNames;
    ExtendBuilder extendBuilder;
    public static EnumSet<AccelerateType> AccelarateTypes = EnumSet
            .of(AccelerateType.CopyRelationshipSet, AccelerateType.NoPresentationLinkProcess,
                    AccelerateType.NoReferenceLinkProcess, AccelerateType.NoRelationshipSetPostProcess,
                    AccelerateType.NoGenericLinkChildValidate);
    ValidateResult validateResult;
    /**
     * Degrade mode. When it is true and a call allows level changes, sendMessage maps level
     * ordinals 4 and 5 to Warning and Error. reportMissingElement then reports Warning instead of
     * Error, and validateSelectValue skips some option errors. prepare and applyDegradeCheck set
     * it.
     */
    boolean consumed;
    /**
     * Complex rules indexed by rule id, built on the first findComplexRule call and not rebuilt
     * afterwards.
     */
    private Map<String, ComplexRule> complexRules;
    /**
     * Facts that checkAssertion has already warned about, so each fact is reported at most once.
     */
    private List<Fact> factList;
    protected WordDocument _activeDocument;
    /**
     * Process context of the last main formula run, searched first by resolveAssertionId.
     */
    private ProcessContext instanceContext;
    /**
     * Process context of the run that reuses template formulas, searched second by
     * resolveAssertionId.
     */
    private ProcessContext reuseContext;
    private static Map<String, String> currencyChineseCodes;
    private static Map<String, String> countryNames;
    private static String[] currencySuffixes;
    private static Set<String> currencyNames;
    private static List<EnumCurrency> currencyList;
    /**
     * Unit ids keyed by currency code. initStandardUnits seeds it with the default currency, and
     * getStdUnitForCurrency adds further codes.
     */
    Map<String, String> isoCodeCache = new HashMap<String, String>();
    WordProcessContext wordProcessContext;
    KeyContent keyContent;
    /**
     * Facts that runValidation moves to their creation location for the formula run and moves back
     * afterwards.
     */
    Map<Fact, FactLocation> factLocations = new HashMap<Fact, FactLocation>();
    protected HashSet<Fact> __inapplicableFacts = new HashSet<Fact>();
    private UnitsRegistryPlugin unitsRegistryPlugin;
    HashSet<QName> seenQNames = new HashSet<QName>();
    private IniReader iniReader;
    protected boolean _hasColumnTypeConfig;
    protected boolean _hasPickNameConfig;
    protected PickNameConfig _pickNameConfig;
    private SimpleRuleExecutor simpleRuleExecutor;
    /**
     * Cell group of each content control, built by getControlGroup.
     */
    Map<IContentControl, CellGroupCopy> controlGroups = new HashMap<IContentControl, CellGroupCopy>();
    private Map<String, Object> properties;
    /**
     * Paired index by index with halfWidthDigits. isEntityCode passes both to replaceEach to
     * detect full-width digits.
     */
    private static final String[] fullWidthDigits;
    private static final String[] halfWidthDigits;
    /**
     * The characters formatToken checks for before it collapses whitespace.
     */
    static final char[] whitespaceChars;
    Map<Fact, IWordControl> factControls = new HashMap<Fact, IWordControl>();

    // Loads currency names, aliases, regions and suffixes from TypeDefine.xml
    static {
        try {
            // The maps and list are created empty first, so they exist even when the resource is
            // missing or fails to parse. The outer catch only logs.
            currencySuffixes = new String[0];
            currencyChineseCodes = new ConcurrentHashMap<String, String>();
            countryNames = new ConcurrentHashMap<String, String>();
            currencyList = new ArrayList<EnumCurrency>();
            Set<String> set = new HashSet<String>();
            currencyNames = set;
            // The resource is looked up relative to CurrencyValue's package. If it is absent, the
            // merge steps after this block still run on empty data.
            InputStream in = CurrencyValue.class.getResourceAsStream("TypeDefine.xml");
            if (in != null) {
                try {
                    XdmDocument doc = new XdmDocument();
                    doc.load(in);
                    Item item = doc.selectSingleItem("/DataType/simpleType/@suffix");
                    if (item != null) {
                        String text = item.getString();
                        // The suffix attribute is a '|' list: "A|B" gives {"A", "B"}.
                        currencySuffixes = text != null ? StringUtils.split(text, '|') : new String[0];
                    }
                    ItemSequence selectItems = doc.selectItems("//enumeration");
                    while (selectItems.moveToNextItem()) {
                        XdmElement node = (XdmElement) selectItems.getNode();
                        String cc = node.getAttributeValue("value");
                        String cn = node.getAttributeValue("text");
                        if (!StringUtils.isEmpty(cc) && !StringUtils.isEmpty(cn)) {
                            // The display name maps to the code. An entry is stored only when both
                            // attributes are non-empty, and both sides are trimmed.
                            currencyChineseCodes.put(cn.trim(), cc.trim());
                        }
                        String alias = node.getAttributeValue("alias");
                        if (!StringUtils.isEmpty(alias) && !StringUtils.isEmpty(cc)) {
                            // Aliases may be separated by '|', a comma or a semicolon, in half or
                            // full width. Each non-empty alias maps to the same code as the
                            // display name.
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
                            // Every region is recorded in countryNames, which isIncludeCountryName
                            // searches.
                            for (String country : StringUtils.split(placeName, '|')) {
                                if (!StringUtils.isEmpty(country)) {
                                    countryNames.put(country, country);
                                    // A region that prefixes the currency name yields the rest of
                                    // the name as a candidate suffix. Region "AB" with name "ABC"
                                    // adds "C", unless "C" is already a listed suffix or a known
                                    // name or alias.
                                    if (cn.startsWith(country)) {
                                        String suffix = cn.substring(country.length());
                                        if (suffix.length() > 0 && !ArrayUtils.contains(currencySuffixes, suffix)
                                                && !currencyChineseCodes.containsKey(suffix))
                                            set.add(suffix);
                                    }
                                }
                            }
                        }

                        String fuzzy = node.getAttributeValue("fuzzy");
                        // Only entries with a fuzzy attribute go into currencyList, so only those
                        // take part in getFuzzyCurrency.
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
                } catch (Exception e) {
                    // A parse failure keeps whatever entries were loaded before it, and the
                    // finally block still closes the stream.
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The listed suffixes are merged into the derived ones. The array is then rebuilt from
            // that single set, so currencySuffixes and currencySuffixValues hold the same entries.
            for (String key : currencySuffixes)
                set.add(key);
            currencySuffixes = currencyNames.toArray(new String[currencyNames.size()]);
            XbrlBuilderBase.currencySuffixValues = currencyNames;
        } catch (Throwable e) {
            XbrlBuilderBase.logger.error("init currency info", e);
        }
        fullWidthDigits = new String[]{"\uff10", "\uff11", "\uff12", "\uff13", "\uff14", "\uff15", "\uff16", "\uff17",
                "\uff18", "\uff19"};
        halfWidthDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        whitespaceChars = new char[]{'\u3000', ' ', '\t', '\n', '\f', '\r', '\u00a0', '\u200b', '\ufeff'};
    }

    /**
     * Creates the set on first use. A null row is ignored, and a row added twice is kept once.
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

    @Override
    public XbrlStorage getStorage() {
        // Created on first use with fixed arguments. saveDocuments writes entries through this
        // storage.
        if (this.storage == null)
            this.storage = XbrlStorage.createStorage(0, "http://zip.local/");
        return this.storage;
    }

    @Override
    public XmtTemplate getActiveTemplate() {
        return this._template;
    }

    private UnitBuilder getOrCreateUnitBuilder() {
        // The unit builder is bound to the instance current at its creation and is not rebuilt
        // when setXbrlInstance later replaces the instance.
        if (unitBuilder == null) {
            unitBuilder = new UnitBuilder(this, this.instance, this._report);
        }
        return unitBuilder;
    }

    @Override
    public XbrlInstance getXbrlInstance() {
        return this.instance;
    }

    @Override
    public void setXbrlInstance(XbrlInstance value) {
        this.instance = value;
        // Without an instance, an empty map is created only when none exists yet, so an earlier
        // index survives.
        if (this.instance == null) {
            if (this.factsByName == null) {
                int capacity = 512;
                if (this.mapping != null) {
                    // The estimate is half the mapping size divided by load factor 0.75, plus one.
                    // It only switches the capacity from 512 to 8096 when the estimate exceeds
                    // 10000. For example, 30000 entries give 20001 and capacity 8096, while 9000
                    // entries give 6001 and capacity 512.
                    int x = (int) (this.mapping.getAllMapping().size() / 2d / 0.75d) + 1;
                    if (x > 10000) {
                        capacity = 8096;
                    }
                }
                this.factsByName = new HashMap<QName, List<Fact>>(capacity);
            }
        } else {
            // With an instance, the index comes from the instance's own facts and replaces any
            // earlier map.
            this.factsByName = this.instance.getAllFacts(true);
        }
    }

    public XmtOption ProcessScaleUnit(Fact child, MapItemType itemM, XbrlConcept targetConcept, XdmElement parentElement,
            XdmElement domCtx) {
        // Applies a scale-and-unit option chosen in a sibling cell. The item's scaleUnitRef names
        // a mapping whose cell, read in the same group as parentElement, selects an option of that
        // mapping's select list. The option's scale multiplies the fact text and its measure
        // becomes the fact's unit. Returns the option, or null when any link in that chain is
        // missing.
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
        // A zero scale leaves the text untouched, and text that does not parse as a number is also
        // left as it is.
        if (unitOption.getScale().compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal valueNumber = Decimal.parse(value);
            if (valueNumber != null) {
                String newValue = valueNumber.multiply(unitOption.getScale()).toPlainString();
                // Only for scales above 1 is an all-zero fraction cut off: a product printed as
                // "15000.0" is written back as "15000". A scale of 0.01 applied to "1.25" keeps
                // "0.0125".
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
        // The text may already be scaled at this point, so a null return below still leaves the
        // scaled value in the fact.
        String mvalue = null;
        if (child.getUnit() == null) {
            return null;
        }
        if (!StringUtils.isEmpty(unitOption.getMeasure())) {
            String measure = unitOption.getMeasure();
            int pos = measure.indexOf("/");
            // A '/' after the first character splits the measure into numerator and denominator,
            // as in "a:x/b:y". Without a '/', the whole measure is the only numerator.
            boolean isMulti = pos > 0;
            QName qMeasure1 = null, qMeasure2 = null;
            String prefix, localName;
            String ns;
            if (isMulti) {
                // When the item has its own unitRef, the numerator is kept from the fact's current
                // unit: its first numerator measure, or pure when it has none. Only the
                // denominator then comes from the option.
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
                    // The utr prefix gets a fixed namespace. Any other prefix is resolved through
                    // the XBRL core's prefix table.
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

            // For a single measure the denominator passed here is null. The returned unit id
            // replaces the fact's unitRef.
            String u = this.getOrCreateUnitBuilder().createUnit(qMeasure1, qMeasure2);
            child.setUnitRef(u);
        }
        return unitOption;
    }

    public void setReportSetting(ReportSetting setting) {
        this.reportSetting = setting;
        // A null setting clears collectedIds and keeps the current currency code. In both cases
        // qnameDefaultCurrency is rebuilt from monenyCode, so "iso4217:USD" in the setting becomes
        // the code "USD" and its ISO 4217 QName.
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
        this.qnameDefaultCurrency = IQName.get("http://www.dalvibex.org/2003/iso4217", this.monenyCode);
    }

    @Override
    public ContextElementType getDefaultContextElement() {
        return this.reportSetting == null ? ContextElementType.None : this.reportSetting.getDefaultContextElement();
    }

    protected XbrlBuilderBase(WordReport report, XbrlInstance instance) {
        this._report = report;
        this._template = report.getTemplate();
        // The mapping is taken here only when the report has exactly one document; otherwise it
        // stays null at this point.
        if (report.getDocuments().size() == 1) {
            this.mapping = report.getDocuments().get(0).getMapping();
        }
        // Called after the mapping is assigned so that the empty fact map can be sized from it.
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
        // Falls back to January 1 of the end-date year and stores the result: "2023-06-30" gives
        // "2023-01-01". The end date must begin with a four-digit year.
        if (StringUtils.isEmpty(this.periodStartDateValue) && !StringUtils.isEmpty(this.periodEndDateValue)) {
            this.periodStartDateValue = this.periodEndDateValue.substring(0, 4) + "-01-01";
        }
        return this.periodStartDateValue;
    }

    public void setPeriodEndDate(String value) {
        this.periodEndDateValue = value;
        // With a template, its contexts normalise the period. The returned pair's key and value
        // replace the start and end dates, so a start date set earlier through setPeriodStartDate
        // is overwritten.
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

    public void setDefaultCurrencyCode(String value) {
        // An empty value resets the code to "CNY". Unlike setReportSetting, no prefix is stripped
        // and qnameDefaultCurrency is not rebuilt here.
        this.monenyCode = StringUtils.isEmpty(value) ? "CNY" : value;
    }

    void initStandardUnits() {
        // Creates the shares, pure and default-currency units and registers the instance's
        // existing units, so later lookups reuse them. The instance and monenyCode must be final
        // before this call, because the currency unit id is cached under monenyCode.
        this.sharesUnitId = this.getOrCreateUnitBuilder().createStdUnit("shares");
        this.pureUnitId = this.getOrCreateUnitBuilder().createStdUnit("pure");
        this.monetaryUnitId = this.getOrCreateUnitBuilder().createStdUnit("iso4217:" + monenyCode);
        isoCodeCache.put(monenyCode, monetaryUnitId);
        for (Unit unit : (List<Unit>) (List) this.instance.getUnits())
            this.registerUnit(unit);
    }

    @Override
    public ProcessContext getProcessContext() {
        // Created on the first call for the instance's DTS at that moment, then reused.
        if (processContext2 == null) {
            processContext2 = new ProcessContext(instance.getOwnerDTS());
        }
        return processContext2;
    }

    private String resolvePeriodDate(String logicKey, String primeKey) {
        // Resolves a logical date key from the report setting's date values first, then from the
        // template's period dates. When the key is empty or unknown, primeKey is returned
        // unchanged.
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

  
  void initContextIds(DocumentMapping mapping)
  {
    // Sets the current duration and instant context ids. Contexts are first built from the
    // builder's own dates. They are then rebuilt from the template's DEFAULT_DURATION period,
    // whose keys go through resolvePeriodDate, or, without it, from DEFAULT_CURRENT_PERIOD, whose
    // keys are read from template period dates only. Keys that resolve to nothing keep the
    // builder's dates.
    ContextBuilder contextBuilder = getContextBuilder(mapping);
    this.ctxIdThisPeriod = contextBuilder.build(getPeriodStartDate(), getPeriodEndDate());
    this.ctxIdThisPeriodEnd = contextBuilder.build(null, getPeriodEndDate());
    
    String startDate = getPeriodStartDate();
    String endDate = getPeriodEndDate();
    
    XmtPeriod drPeriod = getActiveTemplate().getPeriod("DEFAULT_DURATION");
    if (drPeriod != null)
    {
      startDate = resolvePeriodDate(drPeriod.startDate, startDate);
      endDate = resolvePeriodDate(drPeriod.endDate, endDate);
    }
    else
    {
      XmtPeriod date = getActiveTemplate() != null ? getActiveTemplate().getPeriod("DEFAULT_CURRENT_PERIOD") : null;
      if (date != null)
      {
        if (!StringUtils.isEmpty(date.startDate))
        {
          XmtPeriodDate periodDate = getActiveTemplate().getPeriodDate(date.startDate);
          if (periodDate != null) {
            startDate = periodDate.getValue();
          }
        }
        if (!StringUtils.isEmpty(date.endDate))
        {
          XmtPeriodDate periodDate = getActiveTemplate().getPeriodDate(date.endDate);
          if (periodDate != null) {
            endDate = periodDate.getValue();
          }
        }
      }
    }
    this.ctxIdThisPeriod = contextBuilder.build(startDate, endDate);
    this.ctxIdThisPeriodEnd = contextBuilder.build(null, endDate);
  }
  
  @Override
  public ContextBuilder getContextBuilder(DocumentMapping mapping)
  {
    // The builder is replaced whenever a different mapping object is passed. Alternating between
    // two mappings therefore creates a new ContextBuilder on every switch.
    if (this.contextBuilder == null) {
      this.contextBuilder = new ContextBuilder(this, this.instance, this._report, mapping);
    } else if (this.contextBuilder.getWorkBookMapping() != mapping) {
      this.contextBuilder = new ContextBuilder(this, this.instance, this._report, mapping);
    }
    return this.contextBuilder;
  }
  
  private String getIso4217UnitId(QName xdtMonetaryItemType)
  {
    // Returns null for QNames outside the ISO 4217 namespace. Otherwise it reuses, in order, the
    // default monetary unit, then any registered unit whose only measure is this currency with no
    // denominator. Only then does it create a unit, registering it so the next call finds it.
    if (!xdtMonetaryItemType.getNamespaceURI().equals("http://www.dalvibex.org/2003/iso4217")) {
      return null;
    }
    // The default currency always maps to the main monetary unit.
    if (xdtMonetaryItemType.getLocalPart().equals(this.monenyCode)) {
      return this.monetaryUnitId;
    }
    if (this.unitsById != null) {
      for (Unit unit : this.unitsById.values()) {
        if (unit.getDenominatorMeasures().length == 0)
        {
          QName[] measures = unit.getNumeratorMeasures();
          if ((measures.length == 1) && (measures[0].equals(xdtMonetaryItemType))) {
            return unit.getId();
          }
        }
      }
    }
    String unitId = getOrCreateUnitBuilder().createStdUnit(xdtMonetaryItemType);
    XdmElement unitElem = this.instance.getOwnerDocument().getElementById(unitId);
    if ((unitElem instanceof Unit)) {
      registerUnit((Unit)unitElem);
    }
    return unitId;
  }
  
  private String getPerShareUnitId(QName perShareCurrency)
  {
    // A null or default currency shares one per-share unit built from the default currency. That
    // unit is created once and then kept in earningPerShareUnitId.
    if ((perShareCurrency != null) && (!perShareCurrency.getLocalPart().equals(this.monenyCode))) {
      // A non-default currency reuses a registered unit of the form currency/shares, with exactly
      // one numerator and one denominator, before a new one is created and registered.
      for (Unit unit : this.unitsById.values())
      {
        QName[] denoms = unit.getDenominatorMeasures();
        if (denoms.length == 1) {
          if (denoms[0].equals(QNameConstants.shares))
          {
            QName[] nums = unit.getNumeratorMeasures();
            if ((nums.length == 1) && (nums[0].equals(perShareCurrency))) {
              return unit.getId();
            }
          }
        }
      }
    } else {
      // The default per-share unit is created once and kept in earningPerShareUnitId rather than
      // in unitsById.
      if (StringUtils.isEmpty(this.earningPerShareUnitId)) {
        this.earningPerShareUnitId = getOrCreateUnitBuilder().createUnit(this.qnameDefaultCurrency, QNameConstants.shares);
      }
      
      return this.earningPerShareUnitId;
    }
    String unitId = getOrCreateUnitBuilder().createUnit(perShareCurrency, QNameConstants.shares);
    XdmElement unitElem = this.instance.getOwnerDocument().getElementById(unitId);
    if ((unitElem instanceof Unit)) {
      registerUnit((Unit)unitElem);
    }
    return unitId;
  }
  
  private void registerUnit(Unit unit)
  {
    // Units are keyed by id, so registering a unit whose id is already present replaces the older
    // entry.
    if (unit == null) {
      return;
    }
    if (this.unitsById == null) {
      this.unitsById = new HashMap();
    }
    if (unit != null) {
      this.unitsById.put(unit.getId(), unit);
    }
  }
  
  private QName parseCurrencyCode(String text)
  {
    // "iso4217:USD" gives the ISO QName for USD, while a value with any other prefix gives null. A
    // bare code is accepted when Currencies or the repository knows it. Any other text is treated
    // as a currency name and translated through getCurrencyIso4217Code, and it gives null when no
    // code is found.
    if (StringUtils.isEmpty(text)) {
      return null;
    }
    int pos = text.indexOf(":");
    boolean isQName = false;
    if (pos != -1)
    {
      String prefix = text.substring(0, pos);
      if (!prefix.equalsIgnoreCase("iso4217")) {
        return null;
      }
      isQName = true;
      text = text.substring(pos + 1);
    }
    if ((!isQName) && (!Currencies.IsValidCode(text)) && ((this.repository == null) || (!this.repository.isValidCurrencyCode(text))))
    {
      String code = getCurrencyIso4217Code(text);
      if (!StringUtils.isEmpty(code)) {
        return IQName.get("http://www.dalvibex.org/2003/iso4217", code);
      }
      return null;
    }
    return IQName.get("http://www.dalvibex.org/2003/iso4217", text);
  }
  
  void addFact(Fact fact)
  {
    // No duplicate check is made here. Callers that must avoid duplicates run findDuplicateFact
    // first, as buildCustomHeadItem does.
    List<Fact> list = (List)this.factsByName.get(fact.getNodeName());
    if (list == null)
    {
      list = new ArrayList();
      this.factsByName.put(fact.getNodeName(), list);
    }
    list.add(fact);
  }
  
  Fact findExistingFact(Fact fact, XdmElement toParent)
  {
    // Looks for a fact that sits under toParent and matches by XdtEqual2. A non-nil match is
    // returned for reuse.
    List<Fact> list = (List)this.factsByName.get(fact.getNodeName());
    if ((list == null) || (list.size() <= 0)) {
      return null;
    }
    for (Fact f : list) {
      if ((f.getParent() == toParent) && (f.XdtEqual2(fact)))
      {
        if (!f.isNil())
        {
          logDebug("find exists fact in instance: " + f);
          return f;
        }
        // A nil match is detached from its parent but stays in factsByName, and the search moves
        // on to the next candidate.
        f.getParent().removeChild(f);
      }
    }
    return null;
  }
  
  Fact findDuplicateFact(Fact fact)
  {
    // A duplicate shares the new fact's parent and matches it by XdtEqual. For numeric concepts
    // the units must also match by UEqual. The fact itself is never reported as its own duplicate.
    XbrlConcept concept = null;
    List<Fact> list = (List)this.factsByName.get(fact.getNodeName());
    if ((list == null) || (list.isEmpty())) {
      return null;
    }
    for (Fact f : list) {
      if ((f != null) && (fact != f) && (f.getParent() == fact.getParent()) && (f.XdtEqual(fact)))
      {
        if (concept == null) {
          concept = fact.getConcept();
        }
        if ((concept != null) && (concept.isNumeric()))
        {
          if (f.UEqual(fact)) {
            return f;
          }
        }
        else {
          return f;
        }
      }
    }
    return null;
  }
  
  void removeFact(Fact fact)
  {
    // Removes the fact from the index only; the DOM is untouched. The two-argument overload can
    // also detach the node.
    List<Fact> list = (List)this.factsByName.get(fact.getNodeName());
    if (list != null) {
      list.remove(fact);
    }
  }
  
  public void setDisclosure(boolean flag)
  {
    this.checkEnabled = flag;
  }
  
  public boolean isInternal()
  {
    return this.internal;
  }
  
  public void setInternal(boolean internal)
  {
    this.internal = internal;
  }
  
  private CellValue findCellValue(CellGroupCopy group, String conceptTag)
  {
    // Searches the group's control values first, then its fact values, then its ancestors. The
    // walk stops at a group that is its own parent (the root: id "" and a missing parentId read as
    // "") or at a parent id not present in groupsById.
    CellValue result = group.cellValues.get(conceptTag);
    if (result != null) {
      return result;
    }
    if (group.extraValues != null)
    {
      result = group.extraValues.get(conceptTag);
      if (result != null) {
        return result;
      }
    }
    String parentId = group.getParentId();
    if (parentId == null) {
      parentId = "";
    }
    if (!parentId.equals(group.getId()))
    {
      group = this.groupsById.get(parentId);
      if (group != null) {
        return findCellValue(group, conceptTag);
      }
    }
    return null;
  }
  
  void setServerContext(ServerContext serverContext)
  {
    // Formula validation is re-enabled first, so a null context leaves it enabled. Otherwise the
    // flag follows the running parameters, and the repository used for currency and rule-level
    // lookups is taken from the context.
    this.enabled = true;
    this.serverContext = serverContext;
    if (serverContext != null)
    {
      this.enabled = serverContext.getRunningParams().isValidateFormula();
      this.repository = serverContext.getRepository();
    }
  }
  
  boolean isRemoveHtmlTag()
  {
    // A non-empty running property "remove.message.html.tag" decides the answer. Otherwise it is
    // true only for one fixed regulator name in the template. Without a server context the result
    // is false.
    if ((this.cachedResult == null) && (this.serverContext != null))
    {
      String tmp = this.serverContext.getRunningParams().getProperty("remove.message.html.tag");
      if (!StringUtils.isEmpty(tmp)) {
        this.cachedResult = XmlBoolean.valueOf(tmp);
      }
      if ((this.cachedResult == null) && (this._template != null)) {
        if ("上海交易所（债券部）".equals(this._template.getRegulator())) {
          this.cachedResult = Boolean.valueOf(true);
        }
      }
    }
    return this.cachedResult == null ? false : this.cachedResult.booleanValue();
  }
  
  abstract boolean processDocument(DocumentFile paramDocumentFile, WordProcessContext paramWordProcessContext)
    throws ValidateException;
  
  static void logDebug(Object message)
  {
    logger.debug(message);
  }
  
  static void logError(Object message)
  {
    logger.error(message);
  }
  
  private CellGroupCopy getOrCreateCellGroup(XdmElement domElement)
  {
    // Maps a DOM element to its cell group, creating groups for its ancestors first. An element
    // without an id gets a generated "T" id written into the DOM, except the instance and document
    // nodes. The instance maps to the root cellGroup, and a chain that ends without reaching the
    // instance gives null.
    if (domElement == null) {
      return null;
    }
    CellGroupCopy group = null;
    String id = domElement.getAttributeValue(QNameConstants.id);
    if ((StringUtils.isEmpty(id)) && (domElement != this.instance) && (!(domElement instanceof XdmDocument)))
    {
      id = "T" + ++this.counter;
      domElement.setAttribute(QNameConstants.id, id);
    }
    if (domElement == this.instance) {
      return this.cellGroup;
    }
    group = this.groupsById.get(id);
    if (group != null) {
      return group;
    }
    XdmElement parent = (XdmElement)domElement.getParent();
    CellGroupCopy parentGroup = getOrCreateCellGroup(parent);
    if (parentGroup != null)
    {
      // The copy takes the parent's fields, then the id is replaced and the parentId is set to the
      // parent's id, which is what findCellValue follows upward.
      group = new CellGroupCopy(parentGroup);
      group.setId(id);
      group.setParentId(parentGroup.getId());
      this.groupsById.put(id, group);
      return group;
    }
    return null;
  }
  
  private String resolveUserBindValue(String expression)
  {
    return this._template.getUserDefinedBindValue(expression);
  }
  
  boolean buildCustomHeadItem(String itemPath, String value, DocumentMapping mainMapping)
  {
    // The path is split on '/' after its leading slash is removed. Every step except the last
    // names a tuple concept, and the last names the concept of the fact to create. For example,
    // "/a/b/c" places a "c" fact under the first "b" fact, which sits under the first "a" fact.
    String[] items = StringUtils.split(StringUtils.removeStart(itemPath, "/"), '/');
    XdmElement element = this.instance;
    String leaf = items[(items.length - 1)];
    for (int i = 0; i < items.length - 1; i++)
    {
      // A step whose concept is unknown is logged and skipped, so the next step attaches to the
      // same element.
      XbrlConcept c = this._dts.getConcept(items[i]);
      if (c == null) {
        logger.debug(items[i] + " concept not found, when build custom head item.");
      } else {
        QName qname = c.getQName();
        List<Fact> list = (List)this.factsByName.get(qname);
        // An existing fact of the step's concept is reused, taking the first one in index order.
        // Otherwise a new fact is appended under the current element and indexed.
        if ((list != null) && (list.size() != 0)) {
          element = (XdmElement)list.get(0);
        } else {
          Fact fact = this.instance.createFact(c.getQName());
          element.appendChild(fact);
          addFact(fact);
          element = fact;
        }
      }
    }
    XbrlConcept concept = this._dts.getConcept(leaf);
    if (concept == null)
    {
      logger.error("header concept not found: " + leaf);
      return false;
    }
    // The value is resolved as a template user binding, then normalised by formatValue for the
    // leaf concept, with no item or control.
    String full = resolveUserBindValue(value);
    full = formatValue(full, concept, null, null, this._isApp);
    Fact fact = this.instance.createFact(concept.getQName());
    fact.setInnerText(full);
    
    ContextBuilder contextBuilder = getContextBuilder(mainMapping);
    String contextRef = null;
    try
    {
      // The context comes from the context builder for the main mapping. Failures are logged and
      // leave contextRef unset, so the fallback below applies.
      contextRef = contextBuilder.build(concept);
    }
    catch (Exception e)
    {
      LoggingService.Error(e);
    }
    if (!StringUtils.isEmpty(contextRef)) {
      fact.setAttribute("contextRef", contextRef);
    }
    try
    {
      // no context built for the concept: fall back to the default period contexts
      if (fact.getAttribute(QNameConstants.contextRef) == null) {
        // Instant takes the end-date-only context and Duration the start-to-end context. Any other
        // period type leaves contextRef unset.
        switch (concept.getPeriodType())
        {
        case Instant: 
          fact.setContextRef(this.ctxIdThisPeriodEnd);
          break;
        case Duration: 
          fact.setContextRef(this.ctxIdThisPeriod);
        }
      }
    }
    catch (Exception e)
    {
      LoggingService.Error(e);
    }
    // Numeric header facts get decimals INF and the default monetary, shares or pure unit by
    // concept type, so initStandardUnits must have run first.
    if (concept.isNumeric())
    {
      fact.setAttribute("decimals", "INF");
      if (concept.isMonetaryItem()) {
        fact.setUnitRef(this.monetaryUnitId);
      } else if (concept.isSharesItem()) {
        fact.setUnitRef(this.sharesUnitId);
      } else {
        fact.setUnitRef(this.pureUnitId);
      }
    }
    // Empty items that are not string items are marked nil instead of carrying empty text.
    if ((concept.isItem()) && 
      (!concept.isStringItem()) && (StringUtils.isEmpty(fact.getInnerText()))) {
      fact.setNil(true);
    }
    element.appendChild(fact);
    // The fact stays in the DOM even when a duplicate exists; only the indexing is skipped, and
    // the method still returns true.
    if (findDuplicateFact(fact) == null) {
      addFact(fact);
    }
    return true;
  }
  
  Map<Fact, DuplicateItem> getDuplicateItems()
  {
    return this._duplicateItems;
  }
  
  public CellValue getCellValue(String groupId, String conceptTag, XdmElement node, XdmElement templateContext)
  {
    // Resolves the value of mapping item conceptTag as seen from group groupId. The order is:
    // cached values in the group and its ancestors; a tuple child of node tagged with conceptTag;
    // for items outside tuples, a fact from XbrlInstanceBuilder.findOrCreateFact; then facts of
    // the item's concept, narrowed to one. Every hit is cached in the group's extraValues, so
    // later calls return the same object.
    if (groupId == null) {
      groupId = "";
    }
    CellGroupCopy group = this.groupsById.get(groupId);
    if (group != null)
    {
      CellValue result = findCellValue(group, conceptTag);
      if (result != null) {
        return result;
      }
    }
    // An unknown group id first builds node's group chain. The lookup still uses groupId, so this
    // only helps when groupId is node's own id.
    if (group == null)
    {
      getOrCreateCellGroup(node);
      group = this.groupsById.get(groupId);
    }
    IMapInfo mapInfo = this.mapping.getMapping(conceptTag);
    // Tuple case: the item's parent is a tuple concept whose prefixed name equals node's name, so
    // the value is read from node's direct child fact whose gbicc tag equals conceptTag.
    if ((group != null) && (mapInfo != null) && (mapInfo.getParent() != null) && ((mapInfo.getParent() instanceof MapConcept)) && (((MapConcept)mapInfo.getParent()).getConcept().equals(node.getPrefixedName())))
    {
      XdmNode node2 = node.getFirstChild();
      while (node2 != null)
      {
        if ((node2 instanceof Fact))
        {
          Fact fact = (Fact)node2;
          if ((fact != null) && (conceptTag != null) && (conceptTag.equals(fact.getAttributeValue(gbiccTag))))
          {
            ScaleCellValue value = new ScaleCellValue();
            value.setName(conceptTag);
            value.setValue(fact.getInnerText());
            value.setScale(fact.getInnerText());
            value.setGroupId(groupId);
            if (group.extraValues == null) {
              group.extraValues = new HashMap();
            }
            group.extraValues.put(conceptTag, value);
            return value;
          }
        }
        node2 = node2.getNextSibling();
      }
    }
    if ((group != null) && (mapInfo != null) && ((mapInfo instanceof MapItemType)))
    {
      MapItemType itemType = (MapItemType)mapInfo;
      XbrlConcept concept = this.instance.getOwnerDTS().getConcept(itemType.getConcept());
      if (concept != null)
      {
        // Only items without a parent concept and outside tuples may come from findOrCreateFact,
        // which is available only when this builder is an XbrlInstanceBuilder.
        if ((StringUtils.isEmpty(itemType.getParentConcept())) && (!(itemType.getParent() instanceof MapTuple)))
        {
          if (group.extraValues == null) {
            group.extraValues = new HashMap();
          }
          CellValue result = group.extraValues.get(conceptTag);
          if ((result == null) && ((this instanceof XbrlInstanceBuilder)))
          {
            XbrlInstanceBuilder instanceBuilder = (XbrlInstanceBuilder)this;
            Fact fact = instanceBuilder.findOrCreateFact(itemType);
            String value = fact != null ? fact.getInnerText() : null;
            // When the fact found carries a different tag, it is shared with other items. The
            // sub-item recorded in _duplicateItems for this item's name then supplies the value.
            if ((fact != null) && (!StringUtils.equals(fact.getAttributeValue(WordDocument.gbiccTag), itemType.getName())))
            {
              DuplicateItem dup1 = this._duplicateItems.get(fact);
              if (dup1 != null) {
                for (DuplicateSubItem item : dup1.getSubItems()) {
                  if (StringUtils.equals(item.getTag(), itemType.getName()))
                  {
                    value = item.getValue();
                    break;
                  }
                }
              }
            }
            if (!StringUtils.isEmpty(value))
            {
              ScaleCellValue scaleCellValue = new ScaleCellValue();
              result = scaleCellValue;
              result.setName(conceptTag);
              scaleCellValue.setValue(value);
              scaleCellValue.setScale(value);
              scaleCellValue.setGroupId(groupId);
              group.extraValues.put(conceptTag, result);
              
              return result;
            }
          }
          if (result != null) {
            return result;
          }
        }
        QName qname = concept.getQName();
        List<Fact> list = (List)this.factsByName.get(qname);
        if ((list == null) || (list.size() == 0)) {
          // lookupFacts is consulted only when the index has no facts for the concept; the base
          // version returns null.
          list = lookupFacts(qname, conceptTag, itemType, node, templateContext);
        }
        if ((list != null) && (list.size() > 1))
        {
          List<Fact> matches = new ArrayList();
          // Narrowing at instance level keeps facts whose tag contains conceptTag as a substring,
          // so a tag "A10" also matches "A1". For items with axis values, a fact must also have
          // the context that the item would build now.
          if ((node != null) && (node == this.instance)) {
            for (Fact fact : list)
            {
              String value = fact.getAttributeValue(WordDocument.gbiccTag);
              if ((value != null) && (value.contains(conceptTag))) {
                if ((itemType.getAxisValues() == null) || (itemType.getAxisValues().size() <= 0))
                {
                  matches.add(fact);
                }
                else
                {
                  String ctxId1 = getContextBuilder(getMapping()).build(fact.getConcept(), itemType);
                  String ctxId2 = fact.getContextRef();
                  if (StringUtils.equals(ctxId1, ctxId2)) {
                    matches.add(fact);
                  }
                }
              }
            }
          }
          if (matches.size() == 1)
          {
            list.clear();
            list.add(matches.get(0));
          }
          else
          {
            // take the fact whose parent is the nearest ancestor of the group element
            XdmElement parentNode = node;
            Fact bestMatch = null;
            while (parentNode != null)
            {
              for (Fact fact : list) {
                if (fact.getParent() == parentNode)
                {
                  bestMatch = fact;
                  break;
                }
              }
              if (bestMatch != null) {
                break;
              }
              parentNode = parentNode.getParent();
            }
            // When no fact's parent lies on node's ancestor chain, the list keeps all its
            // candidates.
            if ((bestMatch instanceof Fact))
            {
              list.clear();
              list.add(bestMatch);
            }
          }
        }
        if ((list != null) && (list.size() > 0))
        {
          Fact fact = list.get(0);
          // A fact directly under the group's element wins; for group "" that element is the
          // instance itself. Otherwise a value is returned only when exactly one candidate is
          // left, so an ambiguous list ends in null.
          XdmElement activeInstance = StringUtils.isEmpty(groupId) ? this.instance : this.instance.getOwnerDocument().getElementById(groupId);
          if (activeInstance != null) {
            for (Fact f : list) {
              if (f.getParent() == activeInstance)
              {
                ScaleCellValue scaleCellValue = new ScaleCellValue();
                scaleCellValue.setName(conceptTag);
                scaleCellValue.setValue(f.getInnerText());
                scaleCellValue.setScale(f.getInnerText());
                scaleCellValue.setGroupId(groupId);
                if (group.extraValues == null) {
                  group.extraValues = new HashMap();
                }
                group.extraValues.put(conceptTag, scaleCellValue);
                return scaleCellValue;
              }
            }
          }
          if (list.size() == 1)
          {
            ScaleCellValue scaleCellValue = new ScaleCellValue();
            scaleCellValue.setName(conceptTag);
            scaleCellValue.setValue(fact.getInnerText());
            scaleCellValue.setScale(fact.getInnerText());
            scaleCellValue.setGroupId(groupId);
            if (group.extraValues == null) {
              group.extraValues = new HashMap();
            }
            group.extraValues.put(conceptTag, scaleCellValue);
            return scaleCellValue;
          }
        }
      }
    }
    return null;
  }

	
	/**
	 * 查找匹配的Fact集合，此处不做查找，总是返回空。
	 * @param name 概念名称。
	 * @param xbrlContext 上下文节点。
	 * @return 匹配的事实。
	 */
	List<Fact> lookupFacts(QName name, String contextId, MapItemType factType, XdmElement xbrlContext, XdmElement itemTemp) {
		// getCellValue calls this hook when the index holds no facts of the concept. Null means
		// there are no candidates.
		return null;
	}
	
	/**
	 * 设置事实的计量单位。
	 * @param child 事实。
	 * @param factType 映射项。
	 * @param concept 事实的概念。
	 */
	protected void bindUnit(Fact child, MapItemType factType, XbrlConcept concept, XdmElement xbrlTable, XdmElement block) {
		// Chooses the fact's unit in two passes. First, for items with a unit cell or a fixed
		// type, the unit text is parsed as a currency: monetary and decimal items get a plain
		// currency unit, and EPS or per-share items get currency/shares. The unit cell is read in
		// the table's group and then in the root group; EPS items default to the builder's
		// currency. If nothing was set, the fallback chain below applies.
		boolean found = false;
		// 读取模板中货币标记。
		if (!StringUtils.isEmpty(factType.getUnitRef()) || factType.getFixedType() != FixedDataType.None) {
			String unitName = StringUtils.EMPTY;
			if (StringUtils.isEmpty(factType.getUnitRef()) == false) {
				// 单位配置：相对于当前单元格的单位引用名称。
				CellValue cell = getCellValue(xbrlTable.getAttributeValue("id"), factType.getUnitRef(), xbrlTable, block);
				if (cell == null) {
					cell = getCellValue("", factType.getUnitRef(), xbrlTable, block);
				}
				if (cell != null ) {
					unitName = cell.getValue();
				}
			}
			
			if(factType.getFixedType() == FixedDataType.EPS && StringUtils.isEmpty(unitName)){
				unitName = this.monenyCode;
			}
			
			// 如果提取到单位配置，则直接应用，进行XBRL单位设置。
			if (StringUtils.isEmpty(unitName) == false) {
				// 货币类型
				QName currency = this.parseCurrencyCode(unitName);
				if (concept.isMonetaryItem()) {
					if (currency != null) {
						// 货币项直接设置ISO-4217货币。
						String unitId = this.getIso4217UnitId(currency);
						if (unitId != null) {
							child.setUnitRef(unitId);
							found = true;
						}
					}
				} else if (factType.getFixedType() == FixedDataType.EPS
						|| QNameConstants.numPerShareItemType.equals(concept.getSchemaTypeName())){
					// 每股收益或者每股单位
					if (currency != null) {					
						child.setUnitRef(getPerShareUnitId(currency));
						found = true;
					}
					
					
				} else if (QNameConstants.decimalItemType.equals(concept.getSchemaTypeName())) {
					// 当指定了单位，则构造货币单位(ISO-4217)！
					if (currency != null ) {
						// TODO 并不是所有有货币名称的都是ISO-4217，这里有很多局限性。
						String unitId = this.getIso4217UnitId(currency);
						if (unitId != null) {
							child.setUnitRef(unitId);
							found = true;
						}
					}
				} 
			}
		}
			
		if (found == false) {
			// Fallback order: the default monetary unit, then the shares unit, then the measures
			// the units-registry plugin gives for the concept's schema type. Pure is used when the
			// plugin gives nothing.
			if (concept.isMonetaryItem()) {				
				 // 货币项直接设置ISO-4217货币。
				child.setUnitRef( monetaryUnitId);
			} else if(concept.isSharesItem()) {
				child.setUnitRef(sharesUnitId);
			} else {
				/**解析数值项的单位并设置 */
				
				UnitsRegistryPlugin unitsPlugin = getUnitsPlugin();
				if(unitsPlugin != null){
					UnitMeasures unitMeasures = unitsPlugin.getMeasures(getTaxonomySet(), concept.getSchemaTypeName(), null);
					
					if(unitMeasures != null && unitMeasures.getNumeratorMeasures() != null 
							&& unitMeasures.getNumeratorMeasures().length > 0){
						
						String unit = findOrCreateUnit(unitMeasures);
						
						if(unit != null){
							child.setUnitRef(unit);
							found = true;
						}
					}
				}
				
				/**如果没获取则设置默认单位 */
				if(!found)
					child.setUnitRef(pureUnitId);
			}
		}
	}
	

	/**
	 * 在当前文档中查找或创建单位定义。
	 * @param unitMeasures
	 * @return
	 */
	private String findOrCreateUnit(UnitMeasures unitMeasures) {
		// Reuses a registered unit whose measures equal unitMeasures, otherwise creates and
		// registers one. Null measures, or measures without a numerator, give null, which bindUnit
		// answers with pure.
		if(unitMeasures == null)
			return null;
		
		if(unitMeasures.getNumeratorMeasures() == null || unitMeasures.getNumeratorMeasures().length == 0)
			return null;
		
		if(unitsById != null){
			for(Unit unit : unitsById.values()){			
				if(unitMeasures.isEquals(unit)){
					return unit.getId();
				}
			}
		}
		
		String unitID = getOrCreateUnitBuilder().createUnit(unitMeasures);
		XdmElement element = instance.getOwnerDocument().getElementById(unitID);
		if(element instanceof Unit)
			registerUnit((Unit) element);
		
		return unitID;
	}
	/**
	 * 缓存含有复杂计算规则的映射项。
	 * @param factType 映射项。
	 */
	protected void cacheRuleItem(MapItemType factType){
		// Only items that carry at least one complex rule are cached.
		if (factType != null && factType.getComplexRules() !=  null && factType.getComplexRules().length > 0) {
			complexRuleItems.add(factType);
		}
	}

	/**
	 * 处理千分位的数字格式。<br/>
	 */
	public String splitNumber(String text, XbrlConcept concept) {
		// Strips number formatting and some leading or trailing words from a numeric text. It
		// returns the bare number when the rest of the text allows it, otherwise the cleaned text.
		if (text == null)
			return text;

		numberBuffer.setLength(0);
		numberBuffer.append(text);
		
		int modifyed = 0;
		// 去除空白和千分位分隔符
		for (int i = text.length() - 1; i > -1; i--) {
			char ch = numberBuffer.charAt(i);
			if (CLRString.isWhitespace(ch)) {
				numberBuffer.deleteCharAt(i);
				modifyed = 1;
			} else if (ch == ',' || ch == '，') {
				numberBuffer.deleteCharAt(i);
				modifyed = 1;
			} else if(ch == '．') {
				numberBuffer.setCharAt(i, '.');
				modifyed = 1;
			}
		}
		
		if (modifyed > 0) {
			text = numberBuffer.toString();
		}

		// 去除内容前导字符。
		if (text.startsWith("约") ) {
			String suffix = text.substring(1);
			if (StringHelper.isDigital(suffix)) {
				return suffix;
			}
		} else if (text.startsWith("小于") || text.startsWith("大于")) {
			String suffix = text.substring(2);
			// 兼容 小于0.1 情形
			if (StringHelper.isDigital(suffix)) {
				return suffix;
			}
			else if(suffix.startsWith("等于")){
				// 兼容 大于等于0.1 情形
				suffix = suffix.substring(2);
				if (StringHelper.isDigital(suffix)) {
					return suffix;
				}
			}
		} else if (text.startsWith("不超过")) {
			String suffix = text.substring(3);
			if (StringHelper.isDigital(suffix)) {
				return suffix;
			}
		}
		
		if (concept != null){ 
			if(concept.isSharesItem()){
				// 去除股票项后缀。
				if((( text.endsWith("股）") || text.endsWith("股)")))){
					// 查找括号位置
					int startIndex = text.indexOf("（");
					if(startIndex == -1){
						startIndex = text.indexOf("(");
					}
					
					if(startIndex != -1){
						String itemText = text.substring(0, startIndex);
						// 前半部分是纯数字，检查括号内是否含有数字。
						if(StringHelper.isDigital(itemText)){
							// Takes the bracket body without its closing "股）". "1000（普通股）" leaves
							// "普通", which has no digit, so "1000" is returned. "1000（其中100股）"
							// contains digits and is kept whole.
							String suffix = text.substring(startIndex + 1, text.length() - 2).trim();
							boolean numberChar = false; 
							for(int j = 0; j < suffix.length(); j++){
								if(Character.isDigit(suffix.charAt(j))){ 
									numberChar = true;
									break;
								}
							}
							
							// 括号内没有数字，返回数字
							if(!numberChar){
								return itemText;
							}
						}
					}					
				}else if(text.endsWith("股") && text.length() > 2){
					String itemText = text.substring(0, text.length() - 1);
					
					char ch = itemText.charAt(itemText.length() - 1);
					if(ch == 'A' || ch == 'B' || ch == 'H'){
						itemText = itemText.substring(0, itemText.length() - 1);
					}
					
					itemText = StringUtils.replace(itemText , ",", "");
					if(StringHelper.isDigital(itemText)){
						return itemText;
					}					
				}
				
			}
		}
		
		return text;
	}

	/**
	 * 去除数值中的空格。<br/>
	 */
	public String trimNumber(String text) {
		// Removes every whitespace character. When nothing was removed, the same string instance
		// is returned; null gives "".
		if (text == null) {
			return StringUtils.EMPTY;
		}

		numberBuffer.setLength(0);
		numberBuffer.append(text);
		// 去除空白字符
		for (int i = numberBuffer.length() - 1; i > -1; i--) {
			char ch = numberBuffer.charAt(i);
			if (CLRString.isWhitespace(ch)) {
				numberBuffer.delete(i, i+1);
			}
		}
		
		return numberBuffer.length() == text.length() ? text : numberBuffer.toString();
	}	
	
	public String trim(String text) {
		return CLRString.trim(text);
	}



	/**
	 * 格式化指定的值。<br/>
	 * @param control 内容控件或为空。
	 * @param info 错误信息。
	 */
	protected String formatValue(String value, XbrlConcept concept,
			MapItemType factType, IWordControl control, DataInfo info) {
		// Normalises user text for a concept. info is reset first and collects the inapplicable
		// and format-error flags. Fixed item types are reformatted from the control's text when a
		// control is given, with an Error message when non-empty input formats to empty. Numeric
		// concepts then go through splitNumber and suffix handling, dates are normalised and
		// parsed, booleans map yes/no words, and time styles are normalised.
		info.reset();
		String oldVal = value;
		// Empty input returns "" before the fixed-type step, so no format message is sent for it.
		if (StringUtils.isEmpty(value)) {
			value = StringUtils.EMPTY;
			return value;
		}
		
		if(factType != null){
			// 自动格式化机构编码、名称等固定类型
			switch(factType.getFixedType()){
				case EntityCode:
					value = control != null ? control.text() : value;
					value = value != null ? CLRString.trim(value) : null;
					String newValue = XbrlBuilderBase.formatEntityCode(value);
					if(!StringUtils.isEmpty(value) && StringUtils.isEmpty(newValue)){
						this.sendMessage(new XbrlMessage("COMMON", "无效格式：" + value, MsgLevel.Error, null), false);
					}
					value = newValue;
					break;
				
				case EntityName:
					// 自动格式化机构名称
					value = control != null ? control.text() : value;
					newValue = XbrlBuilderBase.formatEntityName(value);
					if(!StringUtils.isEmpty(value ) && StringUtils.isEmpty(newValue)){
						this.sendMessage(new XbrlMessage("COMMON", "无效格式：" + value, MsgLevel.Error, null), false);
					}
					value = newValue;
					break;
				case Token:
					value = control != null ? control.text() : value;
					value = XbrlBuilderBase.formatToken(value);
					break;
				case CodeSegment:
					value = control != null ? control.text() : value;
					newValue = XbrlBuilderBase.formatCodeSegment(value);
					if(!StringUtils.isEmpty(value ) && StringUtils.isEmpty(newValue)){
						this.sendMessage(new XbrlMessage("COMMON", "无效格式：" + value, MsgLevel.Error, null), false);
					}
					value = newValue;
					break;
				case CreditCode:
					value = control != null ? control.text() : value;
					newValue = XbrlBuilderBase.formatCreditCode(value);
					if(!StringUtils.isEmpty(value) && StringUtils.isEmpty(newValue)){
						this.sendMessage(new XbrlMessage("COMMON", "无效格式：" + value, MsgLevel.Error, null), false);
					}
					value = newValue;
					break;
				default:
					break;
			}
		}
		
		if (concept != null) {
			if (concept.isSimpleNumeric()) {
				// 去除首尾空格！
				value = CLRString.trim(value);
				if("-".endsWith(value)){
					return StringUtils.EMPTY;
				}
				
				// 千分位符号在模式中已经设置，这里不做处理。
				if (control != null && factType !=null && factType.getFormatStyle() ==  FormatStyle.NoComma && value.contains(",") == false) {
					value.contains("，");
				}
				
				// A text that splitNumber reduces to a plain number is returned at once.
				value = this.splitNumber(value, concept);

				if (StringHelper.isDigital(value)) {					 					
					return value;
				}
				// A placeholder text marks the value as not applicable and gives "".
				if (StringHelper.isEmptyPlaceholder(value)) {
					info.setApplicable(false);
					value = StringUtils.EMPTY;
					oldVal = StringUtils.EMPTY;		
					return value;
				}
				// 按最后一个字符处理百分号、千分号和括号等
				if(value.length() > 0){
					char ch = value.charAt(value.length() - 1);
					switch (ch) {
						case '%':
						case '％':
							// 百分比类型处理
							String unit = value.substring(0, value.length() - 1);
							BigDecimal num = DataFixer.decimalValueOf(unit);
							// "12.5%" gives "0.125", while a percent item keeps "12.5". A base
							// that is not a number only loses its percent sign.
							if (num == null || (factType != null && factType.isPercentItem())) {
								// 百分比映射项或非数字时，仅去除百分号。
								value = unit;
							} else {
								// 实际百分比是指x.xx%，而XBRL的百分比是指0.xxxx
								value = num.divide(new BigDecimal(100)).toPlainString();
							}
							break;
							
						case '‰':
							// 千分比类型处理
							String unit2 = value.substring(0, value.length() - 1);
							// "3‰" gives "0.003"; a base that is not a number keeps its sign.
							BigDecimal num2 = DataFixer.decimalValueOf(unit2);
							if (num2 != null) {
								value = num2.divide(new BigDecimal(1000)).toPlainString();
							}
							break;
							
						case '）':
						case ')':
							// 括号类型的负数
							if(value.charAt(0) == '(' || value.charAt(0) == '（'){
								value = "-" + value.substring(1, value.length() - 1);
							}
							
							// 其他情况留给后面计算
							break;
							
						default:
							// Spaces are removed when that makes the text parse as a number.
							// Otherwise, when the text contains MERGEFORMAT, the part after that
							// marker is kept if it parses as a number.
							String noSpace = StringUtils.replace(value, " ", "");
							if (Decimal.parse(noSpace) != null) {
								value = noSpace;
								break;
							}
							if(value.contains("MERGEFORMAT")){
								String text = "MERGEFORMAT";
								String gText = value.substring(value.indexOf(text) + text.length());
								BigDecimal perBigDecimalValue = Decimal.parse(gText);
								
								if(perBigDecimalValue != null){
									value = gText;
								}
							}
							break;
					}					
				}
								
				// 如果有值必须是数字。也有"不适用"或"适用"的填写结果，此时无需调整。
				if (value.length() > 0 && StringHelper.isDigital(value) == false) {
					BigDecimal sum = null;
					int fIndex = value.indexOf("/");
					// "5年" gives "5". A text that is not numeric is marked not applicable and
					// keeps its processed form.
					if (value.length() > 1 && value.endsWith("年")) {
						String v = value.substring(0, value.length() -1 );
						
						sum = Decimal.parse(v);
						if(sum != null){
							value = v;
						} else {
							info.setApplicable(false);
						}						
					} else if (value.endsWith("元/股")){
						String v = value.replace("元/股", "");
						sum = Decimal.parse(v.trim());
						if(sum != null){
							value = v;		
						} else {							
							value = oldVal.trim();
							info.setApplicable(false);
						}
					} else if(fIndex != -1){
						try {
							// "3/4" gives "0.75", divided with DECIMAL128 precision and returned
							// at once. A zero divisor or a side that is not a number is caught,
							// marked not applicable, and the text is returned.
							BigDecimal left = BigDecimalConstants.valueOf(value.substring(0, fIndex).trim());
							BigDecimal right = BigDecimalConstants.valueOf(value.substring(fIndex + 1));
							
							value = left.divide(right, java.math.MathContext.DECIMAL128).toPlainString();
							return value;
						} catch(Exception ex){
							info.setApplicable(false);
							return value;
						} 
					} else if(value.endsWith("百分点")){
						// Percentage points are turned into a signed fraction. "增加1.5个百分点" becomes
						// "1.5" and then "0.015"; "减少2百分点" becomes "-2" and then "-0.02". When
						// "个百分点" is absent, the first replace changes nothing, and the text is
						// reprocessed with "百分点" removed.
						String v = value.replace("个百分点", "");
						if(v.charAt(v.length() - 1) == '点' && v.length() != 3){
							v = value.replace("百分点", "");
						}
						
						if(v.startsWith("增加")){
							v = StringUtils.replace(v, "增加", "");
						} else if(v.startsWith("减少")){
							v = "-" + StringUtils.replace(v, "减少", "");
						} else if(v.startsWith("上升")){
							v = StringUtils.replace(v, "上升", "");
						} else if(v.startsWith("下降")){
							v = "-" + StringUtils.replace(v, "下降", "");
						} else if(v.startsWith("降低")){
							v = "-" + StringUtils.replace(v, "降低", "");
						} else if(v.startsWith("提高")){
							v = StringUtils.replace(v, "提高", "+");
						} 
						
						sum = Decimal.parse(v.trim());
						if (sum != null) {
							// 百分点 = 增加（减少）的百分比，即1个百分点=1%。
							if (factType != null && !BigDecimal.ONE.equals(factType.getBaseScale())) {
								if (factType.getFormatStyle() == FormatStyle.PercentChange) {
									return v;
								}
								return v;
							}
							value = sum.divide(BigDecimal.valueOf(100)).toPlainString();
						} else {
							value = oldVal.trim();
							info.setApplicable(false);
						}
						
					} else if(concept.isSharesItem() && value.endsWith("股")){
						
						// "1000股" gives "1000". When that fails, a trailing "A股" is tried instead.
						String v = value.replace("股", "");
						sum = Decimal.parse(v.trim());
						
						if(sum == null){
							if(value.endsWith("A股")){
								v = value.replace("A股", "");
								sum = Decimal.parse(v.trim());
							}					
						}
						
						if(sum != null){
							value = v;
						} else {
							value = oldVal.trim();
							info.setApplicable(false);
						}
						
					} else if (value.endsWith("）") || value.endsWith(")")) {											
						MutableString sb = new MutableString();
						// The text outside the bracket is returned when the bracketed text is not
						// a currency name and the outer text parses. Otherwise the original
						// trimmed text is kept and marked not applicable.
						String text = StringHelper.getPrimaryText(value, sb);
						if (!isCurrencyName(sb.value)) {
							sum = Decimal.parse(text.trim());
							if (sum != null) {
								return text;
							}
						}
						value = oldVal.trim();
						info.setApplicable(false);
					} else {
						value = oldVal.trim();
						info.setApplicable(false);
					}
				} 
			} else if (concept.isTypeOf(ConceptType.DateItem)
					|| concept.isTypeOf(ConceptType.DateTimeItem)) {
				// Date parts are unified: "年", "月", "." and "/" all become "-", and whitespace is
				// removed. "2023年6月30日" becomes "2023-6-30" once "日" is dropped, and is then
				// parsed.
				value = CLRString.trimAll(StringUtils.replaceChars(value, "年月.//", "----"));
				if(oldVal != value){
					value = value.replace("日", "");
				}
				// Texts longer than 10 characters return the original input. Year-only concepts
				// return the normalised text without parsing.
				if(value.length() <= 10){
					Date date;
					try {
						if (concept.isTypeOf(ConceptType.GYearItem)) {
							if (value != null && value.length() == 4)
								return value;
							else
								return value;
						}

						date = StringHelper.tryParseDate(value);
						if(date != null){
							value = date.toString();
							return value;
						} else {
							// A date that cannot be parsed sets the format-error flag and returns
							// the normalised text.
							info.setFormatError(true);
							return value;
						}
					} catch (Exception e) {
						return value;
					}
				}else {
					value = oldVal;
					return value;
				}
			} else if(concept.isTypeOf(ConceptType.TimeItem)){
				value = StringHelper.normalizeTime(value);
			} else if (concept.isTypeOf(ConceptType.BooleanItem)) {
				String trimmed = CLRString.trim(value);
				// Maps "true", "是" (yes) and "适用" (applicable) to "true"; "false", "否" (no) and
				// "不适用" (not applicable) to "false"; "/" and "——" to empty. Other text is tried by
				// its primary part, including short texts of up to three characters that begin
				// with the yes or no character.
				if ("true".equals(trimmed) || "是".equals(trimmed)  || "适用".equals(trimmed)) {
					value = "true";
				} else if ("false".equals(trimmed) || "否".equals(trimmed) || "不适用".equals(trimmed)) {
					value = "false";
				} else if("/".equals(trimmed) || "——".equals(trimmed)){
					value = "";
				}else {
					String primaryText = StringHelper.getPrimaryText(trimmed, null);
					if("是".equals(primaryText) || "适用".equals(primaryText)){
						value = "true";
					} else if("否".equals(primaryText) || "不适用".equals(primaryText)){
						value = "false";
					} else if(primaryText.length() <= 3 && primaryText.startsWith("是")){
						value = "true";
					} else if(primaryText.length() <= 3 && primaryText.startsWith("否")){
						value = "false";
					}
						
				}
			}  else if (factType != null) {
				switch(factType.getFormatStyle()) {
					case TimeHhmm:
					case Time:
						value = StringHelper.normalizeTime(value);
						break;
					default:
						break;
				}
			}
		}
		return value;	
	}

	boolean built;
	int buildCount;
	boolean formatEnabled = true;
	/**
	 * Word processing context set by checkValidateRequest. sendMessage's scenario checks,
	 * fillIgnoreAssertionIds, addKeyContentValue, getRuleExecutor and getExtendBuilder read it, so
	 * checkValidateRequest must run before them.
	 */
	WordProcessContext processContext;

	public static String formatCodeSegment(String value) {
		if (StringUtils.isEmpty(value))
			return "";

		// Full-width dashes and tildes are unified to '-' before ranges are checked.
		value = CLRString.trim(value);
		value = StringUtils.replace(value, "－", "-");
		value = StringUtils.replace(value, "~", "-");
		value = StringUtils.replace(value, "～", "-");
		int index = StringUtils.indexOf(value, '-');
		for (; index != -1;) {
			// A dash at either end means an open range and rejects the whole value with "".
			if (index == 0 || index == value.length() - 1)
				return "";

			// One whitespace character on each side of a dash is removed: "600000 - 600010"
			// becomes "600000-600010".
			if (CLRString.isWhitespace(value.charAt(index + 1))) {
				value = new StringBuilder(value).delete(index + 1, index + 2).toString();
			}
			if (CLRString.isWhitespace(value.charAt(index - 1))) {
				value = new StringBuilder(value).delete(index - 1, index).toString();
				index--;
			}

			// 同时存在多个-，允许。
			int find = StringUtils.indexOf(value, '-', index + 1);
			index = -1;
			if (find > -1)
				index = find;
		}

		// Entries are split on spaces, commas, enumeration commas and semicolons. Every
		// dash-separated part must pass isEntityCode, otherwise the result is "". The surviving
		// entries are joined with "、".
		String[] oldValues = StringUtils.split(value, " 　\n\r，,、；\t;；");
		List<String> newValues = new ArrayList<String>();
		char sep = '、';
		for (int i = 0; i < oldValues.length; i++) {
			String str = oldValues[i];
			String[] segs = StringUtils.split(str, '-');
			for (String s : segs) {
				if (!isEntityCode(s)) {
					return "";
				}
			}
			newValues.add(str);
		}
		return StringUtils.join(newValues.toArray(new String[0]), sep);
	}

	public static String formatCreditCode(String value) {
		if (StringUtils.isEmpty(value))
			return "";

		// Only splits on the separators and rejoins with "、": "A,B C" gives "A、B、C". The parts
		// themselves are not checked.
		value = CLRString.trim(value);

		String[] oldValues = StringUtils.split(value, " 　\n\r，,、；\t;；");
		List<String> newValues = new ArrayList<String>();
		char sep = '、';
		for (int i = 0; i < oldValues.length; i++) {
			newValues.add(oldValues[i]);
		}
		return StringUtils.join(newValues.toArray(new String[0]), sep);
	}

	private void recordMissingRef(String name) {
		// Each missing name is logged once per builder.
		if (excludedNames == null)
			excludedNames = new HashSet<String>();
		if (excludedNames.contains(name) == false) {
			excludedNames.add(name);
			LoggingService.Error(name + " mulRef not found. return.");
		}
	}

	String formatValue2(IWordControl ctrol, String baseValue, MapItemType item, XdmElement itemElem, GenericMutable<BigDecimal> scale) {
		// Turns a control's text into the fact value for item and reports the applied multiplier
		// in scale, which starts at 1. The steps, in order, are: select-option mapping, group
		// options, percent-change trimming, sign switch, antonym negation, base scale, and finally
		// the mulRef or cell scale. item is dereferenced from the select step on, so callers must
		// pass a non-null item.
		scale.value = BigDecimal.ONE;
		String newValue = baseValue;
		if (item != null && item.getXbrlConcept() != null && item.getXbrlConcept().isSimpleNumeric()) {
			newValue = CurrencyValue.toAnsiDigitals(newValue);
		}

		if(!StringUtils.isEmpty(newValue) && !StringUtils.isEmpty(item.getSelectOptions())) {
			XmtSelect sel = this._template.getOptions().getSelectById(item.getSelectOptions());
			if(sel != null) {
				// Currency-type items return at once with only a leading "其中" ("of which") and a
				// following colon removed, and scale stays 1.
				if("currency".equals(item.getKeyCode(KeyActionType.ContentType))){
					newValue = CLRString.trim(newValue);
					if(newValue.startsWith("其中")) {
						newValue = newValue.substring(2).trim();
						if(newValue.startsWith(":") || newValue.startsWith("：")) {
							newValue = newValue.substring(1).trim();
						}
					}
					return newValue;
				}
				String ss = sel.getValue(newValue);
				// The option value "空" stands for an empty value.
				if (ss.equals("空"))
					ss = "";

				if (sel.isCombined()) {
					// Combined selects are matched by matchOptions, which sets scale to zero and
					// returns the matched option value.
					return matchOptions(ctrol, newValue, item, itemElem, scale, sel);
				}

				if ("_buildInISO4217".equals(sel.getId()) && ss != null) {
					ss.equals(newValue);
				}
				// 未匹配到选项时原样返回，去除首尾空白
				if (newValue == ss)
					ss = CLRString.trim(ss);
				newValue = ss;
			}
		}

		// Each tab- or space-separated token is mapped through the select and unmapped tokens are
		// dropped. The rest are joined with the select's separator, or "|" by default: "a b" gives
		// "va|vb".
		if (!StringUtils.isEmpty(item.getGroupOptions())) {
			if (!StringUtils.isEmpty(newValue)) {
				XmtSelect sel = _template.getOptions().getSelectById(
						item.getSelectOptions());
				if (sel != null) {
					String seperator = StringUtils.isEmpty(sel
							.getOptionSeparator()) ? "|" : sel
							.getOptionSeparator();
					StringBuilder newOption = new StringBuilder();
					char spliter = newValue.contains("\t") ? '\t' : ' ';
					String[] oldValues = StringUtils.split(newValue, spliter);
					for (String oldValue : oldValues) {
						String newText = sel.getValue(oldValue);
						if (!StringUtils.isEmpty(newText)) {
							if (newOption.length() == 0)
								newOption.append(newText);
							else
								newOption.append(seperator).append(newText);
						}
					}
					if (newOption.length() > 0)
						newValue = newOption.toString();
				}
			}
		}

		if (item.getFormatStyle() == FormatStyle.PercentChange) {
			if (!StringUtils.isEmpty(newValue)) {
				newValue = StringHelper.trimPercentChange(newValue);
			}
		}

		boolean isSignSwitch = false;
		// The sign is flipped by multiplying by MapItemType.Negated. The flag stops a negative
		// base scale from being applied on top of it.
		if (item.hasKeyAction(KeyActionType.SignSwitch)) {
			BigDecimal v = DataFixer.decimalValueOf(newValue);
			if (v != null) {
				newValue = v.multiply(MapItemType.Negated).toPlainString();
				isSignSwitch = true;
			}
		}

		// Antonym negation is skipped for items with the IgnoreAntonym dummy key code. Inside a
		// LockSign section it is skipped too, as it is inside a SignRefStatement section whose
		// table found its reference statement item.
		boolean isAntonymNegated = ctrol != null && ctrol.isAntonymNegated() && !item.hasKeyCode(KeyActionType.Dummy, "IgnoreAntonym");
		boolean isLockSign = false;
		if (isAntonymNegated) {
			MapSection section = item.getTrueSection();
			isLockSign = section != null && section.hasKeyAction(KeyActionType.LockSign);

			if (section != null && section.hasKeyAction(KeyActionType.SignRefStatement)) {
				WdTable table = XdmHelper.getOwnerTable(ctrol.getDom());
				if (table != null && table.isRefStatementItemFound()) {// 跟随索引标签正负号，不再跟随实际反义词
					isAntonymNegated = false;
				}
			}
		}

		// 反义词导致的负号
		if (isAntonymNegated && !isLockSign) {
			BigDecimal v = DataFixer.decimalValueOf(newValue);
			if (v != null) {
				newValue = v.multiply(MapItemType.Negated).toPlainString();
			}
		}

		// A base scale of 0 or 1 is ignored. A negative base scale is applied only when no sign
		// change happened yet and a negated label is in force. A positive one multiplies the
		// value, and a Percent cell uses MapItemType.Percent instead: base scale 10000 turns "1.5"
		// into 15000 with scale 10000.
		if (item.getBaseScale().compareTo(BigDecimal.ONE) != 0 && item.getBaseScale().compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal v = DataFixer.decimalValueOf(newValue);
			if (v != null) {
				if (item.getBaseScale().compareTo(BigDecimal.ZERO) < 0) {
					if (isSignSwitch == false && isAntonymNegated == false) {
						if (ctrol != null && ctrol.isNegatedLabel()
								|| (_template.isEnableNegatedLabel() && !_template.isAutoEnableNegatedLabel())) {
							newValue = v.multiply(item.getBaseScale()).toPlainString();
						}
					}
				}
				else {
					WdCell cell = ctrol != null ? ctrol.getTargetCell() : null;
					CellDataType dataType = cell != null ? cell.getDataType() : CellDataType.None;
					switch (dataType) {
					case Percent://占比
						scale.value = MapItemType.Percent;
						newValue = Decimal.multiply(v, MapItemType.Percent).toPlainString();
						break;
					default:
						scale.value = item.getBaseScale();
						newValue = Decimal.multiply(v, item.getBaseScale()).toPlainString();
						break;
					}
				}
			}
		}

		if (StringUtils.isEmpty(newValue))
			return "";

		// With a mulRef, a Number cell on an unscaled item is multiplied by the percent factor,
		// and a PercentNumber cell is returned unchanged. Otherwise the cell's own scale wins, and
		// only then is the referenced mapping's scale cell looked up.
		if (!StringUtils.isEmpty(item.getMulRef())) {
			// 单元格中确定了单位，以单位为准，根据%变更
			WdCell cell = ctrol != null ? ctrol.getTargetCell() : null;
			CellDataType dataType = cell != null ? cell.getDataType() : CellDataType.None;
			switch (dataType) {
			case Number://数值
				if (item.getBaseScale().compareTo(BigDecimal.ZERO) == 0 || item.getBaseScale().compareTo(BigDecimal.ONE) == 0) {
					BigDecimal v = DataFixer.decimalValueOf(newValue);
					if (v != null) {//百分比
						scale.value = MapItemType.Percent;
						return Decimal.multiply(v, MapItemType.Percent).toPlainString();
					}
				}
				break;
			case PercentNumber://百分比数字
				return newValue;
			default:
				break;
			}

			if (cell != null && cell.isScaleValueSpecified()) {
				BigDecimal scaleRef = cell.getScaleValue();
				BigDecimal v = DataFixer.decimalValueOf(newValue);
				if (v != null) {
					scale.value = scaleRef;
					return Decimal.multiply(v, scaleRef).toPlainString();
				}
			}

			// 查找mulRef对应的一般项
			IMapInfo mulRef = item.getOwnerDocument().getMapping(item.getMulRef());
			if (mulRef == null) {//不存在对应的映射
				recordMissingRef(item.getMulRef());
				return newValue;
			}

			ScaleCellValue scaleGroup = null;
			CellValue mulRefCell = null;
			// When mulRef names the item itself, the value text is handed to a ScaleCellValue as
			// its own scale.
			if (StringUtils.equals(item.getMulRef(), item.getName())) {
				// 完全一致
				mulRefCell = scaleGroup = new ScaleCellValue();
				scaleGroup.setScale(newValue);
			} else {
				String gid = itemElem == null ? "" : itemElem.getAttributeValue(QNameConstants.id);
				mulRefCell = getCellValue(gid, mulRef.getName(), itemElem, ctrol != null ? ctrol.getDom() : null);
			}
			if (mulRefCell == null)
				return newValue;

			scaleGroup = (ScaleCellValue) mulRefCell;
			if (scaleGroup.isValid() == false) {
				logger.error(item.getMulRef() + " mulRef is not valid. return.");
				return newValue;
			}
			BigDecimal mul = (BigDecimal) scaleGroup.getScale();
			try {
				// For mappings with a scale-reference radius type, the multiplier is also stored
				// as a scaleRef attribute on controls of items that carry complex rules.
				if (this.mapping.hasScaleRefRadiusType()) {
					if (item != null && item.getComplexRules().length > 0 && ctrol != null) {
						ctrol.getDom().setAttribute("scaleRef", mul.toPlainString());
					}
				}
				scale.value = mul;
				// A multiplier of 1 leaves the text as it is, though scale still records 1.
				if (mul.compareTo(BigDecimal.ONE) != 0) {
					BigDecimal v = DataFixer.decimalValueOf(newValue);
					if (v != null) {
						newValue = Decimal.multiply(v, mul).toPlainString();
					}
				}
			} catch (Exception e) {
				LoggingService.Error(item.getMulRef() + " mulRef * baseValue error. return.");
				return newValue;
			}
		}
		else {
			// 未配置mulRef，比如反义词，百分比情况！
			WdCell cell = ctrol != null ? ctrol.getTargetCell() : null;
			// Without a mulRef, only a scale given on the target cell itself is applied.
			if (cell != null && cell.isScaleValueSpecified()) {
				BigDecimal scaleRef = cell.getScaleValue();
				BigDecimal v = DataFixer.decimalValueOf(newValue);
				if (v != null) {
					scale.value = scaleRef;
					return Decimal.multiply(v, scaleRef).toPlainString();
				}
			}
		}
		// String items are trimmed at the end; other values are returned as computed.
		if (item != null && item.getXbrlConcept() != null && item.getXbrlConcept().isStringItem()) {
			return CLRString.trim(newValue);
		}
		return newValue;
	}

	String formatValueWithoutSelect(IWordControl ctrol, String baseValue, MapItemType item, XdmElement itemElem, GenericMutable<BigDecimal> scale) {
		// The select id is cleared only for the duration of the call and restored in finally, so
		// the item is not left changed even when formatValue2 throws.
		String select = null;
		if (item != null) {
			select = item.getSelectOptions();
			try {
				item.setSelectOptions(null);
				return formatValue2(ctrol, baseValue, item, itemElem, scale);
			}
			finally {
				item.setSelectOptions(select);
			}
		}
		else {
			return formatValue2(ctrol, baseValue, item, itemElem, scale);
		}
	}

	public ExtendBuilder getExtendBuilder() {
		// Created on first use with the current DTS and instance. It takes the template-formula
		// flag from processContext only if that context is already set at that moment.
		if (extendBuilder == null) {
			extendBuilder = new ExtendBuilder(_dts, instance, this);
			if(processContext != null)
				extendBuilder.usingTemplateFormula = processContext.isUsingTemplateFormula();
		}
		return extendBuilder;
	}

	void setExtendBuilder(ExtendBuilder eb) {
		this.extendBuilder = eb;
	}

	private void buildRulesFrom(IMapInfo group) {
		// Walks the mapping tree depth first. An item's rules are built only when it has complex
		// rules and either contains a general rule or was cached by cacheRuleItem.
		if (group == null || group.getChildren() == null)
			return;
		for (IMapInfo first : group.getChildren()) {
			MapItemType item = first instanceof MapItemType ? (MapItemType) first : null;
			if (item != null) {
				if (item.getComplexRules() != null && item.getComplexRules().length > 0
						&& (item.containsGeneralRule() || complexRuleItems.contains(item))) {
					getExtendBuilder().buildRule(item);
				}
			}
			if (first.getChildren() != null && first.getChildren().size() > 0) {
				buildRulesFrom(first);
			}
		}
	}

	void buildAndCompile(IMapInfo mapping) {
		// Order matters here: all rules are added first, then compiled in one pass, and then the
		// extend builder's rule data is cleared.
		buildRulesFrom(mapping);

		// 编译构建，所有规则已经添加
		try {
			getExtendBuilder().getFormulaBuilder().compileFormulas();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 规则也可以清理了
		getExtendBuilder().clear();
	}

	void removeFact(Fact fact, boolean removeNode) {
		// Removes the fact from the index and, when asked, detaches it from its parent.
		List<Fact> facts = factsByName.get(fact.getNodeName());
		if (facts != null)
			facts.remove(fact);
		if (removeNode) {
			XdmElement parent = fact.getParent();
			if (parent != null)
				parent.removeChild(fact);
		}
	}

	private List<IXbrlDocument> collectDocumentsToRemove() {
		// When the extension schema exists but is empty and official schemas are configured, and
		// the instance has exactly one schemaRef pointing at that extension schema, the reference
		// is replaced in the instance by refs to each official schema. The extension schema and
		// the files marked removable are then returned for deletion. A missing official schema
		// stops the process before the instance is touched.
		boolean found = false;

		List<IXbrlDocument> docs = new ArrayList<IXbrlDocument>();
		XbrlSchema schema = this.getExtendBuilder().getTargetSchema();

		// 检查是否需要替换
		if (this.getExtendBuilder().getOfficialSchemas() != null && this.getExtendBuilder().getOfficialSchemas().length > 0
				&& (schema == null || schema.getElements().size() == 0)) {// 没有任何成员，
			List<?> list = instance.elements(QNameConstants.schemaRef);
			if (list.size() == 1) {
				if (list.get(0) instanceof SchemaRef) {// 仅一个schemaRef
					SchemaRef schemaRef = (SchemaRef) list.get(0);
					if (schema != null && schemaRef.getAbosoluteHref().equals(schema.getBaseURI())) {// 扩展schema
						List<XbrlSchema> offcialSchemas = new ArrayList<XbrlSchema>();
						// 获取官方schema
						for (String uri : this.getExtendBuilder().getOfficialSchemas()) {
							IXbrlDocument offical = this._dts.getDocument(uri);
							if (offical instanceof XbrlSchema) {
								offcialSchemas.add((XbrlSchema) offical);
							} else {
								return docs;// 官方schema不存在，取消处理
							}
						}
						found = true;
						for (XbrlSchema xsd : offcialSchemas) {
							SchemaRef offcialRef = instance.createSchemaRef(xsd.getBaseURI());
							instance.insertBefore(offcialRef, schemaRef);
						}
						// 删除旧的
						instance.removeChild(schemaRef);
						docs.add(schema);
					}
				}
			}
		}

		if (found) {
			for (String canRemovedUri : this.getExtendBuilder().getCanRemoveFiles()) {
				IXbrlDocument doc = this._dts.getDocument(canRemovedUri);
				if (doc != null)
					docs.add(doc);
			}
		}
		return docs;
	}

	// 设置实例文件的存储路径
	void setCurrentKey(String baseUri, String instanceName) {
		if (StringUtils.isEmpty(instanceName))
			instanceName = "instance.xbrl";
		// For example, base "out" with no instance name gives the key "out/instance.xbrl".
		currentKey = baseUri + "/" + instanceName;
	}

	boolean saveDocuments(String baseUri, String instanceName, boolean forceSave) {
		// Deletes the discarded documents from storage, writes the instance when forced or
		// modified, then writes each DTS document under baseUri that changed. Documents are
		// flagged unmodified after writing. Any write failure returns false and skips the rest; an
		// empty baseUri returns false at once.
		if (StringUtils.isEmpty(baseUri))
			return false;

		List<IXbrlDocument> discardDocument = collectDocumentsToRemove();
		// 删除该文件
		for (IXbrlDocument doc : discardDocument) {
			try {
				this.getStorage().removeEntry(doc.getBaseURI());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (StringUtils.isEmpty(instanceName))
			instanceName = "instance.xbrl";

		currentKey = baseUri + "/" + instanceName;
		try {
			if (forceSave || instance.getOwnerDocument().isModified()) {
				this.getStorage().putEntry(currentKey, instance.getOwnerDocument());
				instance.getOwnerDocument().setModified(false);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		for (IXbrlDocument doc : this._dts.getDocuments()) {
			if (discardDocument.contains(doc))
				continue;

			// Only DTS documents whose local path starts with baseUri are written.
			String localPath = HttpUtility.toLocalPath(doc.getDocUri());
			if (localPath.startsWith(baseUri) == false)
				continue;
			try {
				if (forceSave || doc.isModified()) {
					this.getStorage().putEntry(doc.getBaseURI(), doc);
					doc.setModified(false);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	private void cacheRuleItems(IMapInfo first) {
		// Recursively caches items that contain a general rule; buildRulesFrom later compiles
		// their complex rules.
		if (first.getChildren() == null || first.getChildren().size() <= 0)
			return;
		for (IMapInfo item : first.getChildren()) {
			if (item instanceof MapItemType) {
				MapItemType entity = (MapItemType) item;
				if (entity != null && entity.containsGeneralRule()) {
					cacheRuleItem(entity);
				}
			}
			if (item.getChildren() != null)
				cacheRuleItems(item);
		}
	}

	// 将处理过程中的消息转发给构建器
	private class MessageContext extends HandlerContext {
		public void sendMessage(XbrlMessage xbrlMessage) {
			XbrlBuilderBase.this.sendMessage(xbrlMessage);
		}
	}

	void prepare(WordProcessContext pro) {
		//云端验证模式，可以降级验证
		if(pro != null && pro.getValidateRequest() != null) {
			consumed = pro.getValidateRequest().isDowngradeVerify();
			this.applyDegradeCheck();
		}
		else {
			this.applyDegradeCheck();
		}
		try {
			this.initialize();
		}
		catch(Throwable e) {
			e.printStackTrace();
		}

		try {
			// Rule items are cached only when formula validation is requested, or when there is no
			// process context at all.
			if (mapping != null && (pro == null || pro.isValidateFormula())) {
				this.cacheRuleItems(mapping);
			}
			this.runValidation(pro);
		} catch (Exception e) {
			e.printStackTrace();
			LoggingService.Error(e);
		} finally {
			// validateResult must already be set, normally by checkValidateRequest, because this
			// block and runValidation read it. Its details are dropped unless a report builder
			// will consume them.
			if (this.validateResult.getReportBuilder() == null) {
				// 清除记录
				this.validateResult.clearDetails();
			}
		}
	}

	void initialize() {}

	/**
	 * 清理由此引擎产生的事实元数据属性。
	 */
	void clearGbiccAttributes() {
		if (instance == null)
			return;
		// Marks the instance modified so that saveDocuments writes the stripped version.
		instance.getOwnerDocument().setModified(true);

		for (List<Fact> list : factsByName.values()) {
			for (Fact e : list) {
				// Other-tags attributes are removed only when a tag attribute was present.
				if (e.removeAttributeNode(gbiccTag) != null)
					e.removeAttributeNode(gbiccOtherTags);
				e.removeAttributeNode(gbiccId);
				e.removeAttributeNode(WordDocument.gbcScaleRef);

				String id = e.getId();
				// Ids that start with "f" are kept; for example "f3" stays and "T12" is removed.
				if (StringUtils.isEmpty(id) || !"f".equals(id.subSequence(0, 1))) {
					e.removeAttributeNode(QNameConstants.id);
				}
			}
		}
	}

	void clearFactIds() {
		for (List<Fact> list : factsByName.values()) {
			for (Fact e : list) {
				String id = e.getId();
				// Keeps ids that start with "f" and removes any other id.
				if (StringUtils.isEmpty(id) || !"f".equals(id.subSequence(0, 1))) {
					e.removeAttributeNode(QNameConstants.id);
				}
			}
		}
	}

	private ComplexRule findComplexRule(String id) {
		// Built once from every mapping item's rules that have an id. Each rule's parent is set to
		// its item on the way, which sendMessage and checkAssertion rely on.
		if (complexRules == null) {
			complexRules = new HashMap<String, ComplexRule>();
			if (this.mapping != null) {
				for (IMapInfo model : mapping.getAllMapping().values()) {
					MapItem item = model instanceof MapItem ? (MapItem) model : null;
					if (item == null)
						continue;
					if (item.getComplexRules() != null) {
						for (ComplexRule rule : item.getComplexRules()) {
							String tag = rule.getId();
							if (!StringUtils.isEmpty(tag)) {
								rule.setParent(item);
								complexRules.put(tag, rule);
							}
						}
					}
				}
			}
		}
		return complexRules.get(id);
	}

	@Override
	public void sendMessage(XbrlMessage msg) {
		// Messages sent this way allow level changes in degrade mode.
		this.sendMessage(msg, true);
	}

	private String getAssertionSetId(ProcessContext ctx, String id) {
		if (ctx != null) {
			try {
				// One assertion set gives its id; several give their non-empty ids joined with
				// '|', such as "s1|s2". Errors are printed and give null.
				AssertionSet[] assertionSets = ctx.formula().getAssertionSets(id);
				if (assertionSets != null) {
					if (assertionSets.length == 1)
						return assertionSets[0].getId();
					else if (assertionSets.length > 1) {
						StringBuilder sb = new StringBuilder();
						for (AssertionSet a : assertionSets) {
							String val = a.getId();
							if (!StringUtils.isEmpty(val)) {
								if (sb.length() > 0) {
									sb.append("|");
								}
								sb.append(val);
							}
						}
						return sb.toString();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}

	private String resolveAssertionId(String id) {
		// Checks the main formula run's context first, then the template-reuse run's context.
		String s = getAssertionSetId(instanceContext, id);
		if (!StringUtils.isEmpty(s))
			return s;
		s = getAssertionSetId(reuseContext, id);
		if (!StringUtils.isEmpty(s))
			return s;
		return null;
	}

	@Override
	public void sendMessage(XbrlMessage msg, boolean autoChangeLevel) {

		// Filters a message, rewrites its level and records it in validateResult. Some messages
		// are dropped before any level work: empty texts, divide-by-zero notes, fixed ids and
		// catalogs, and element-type errors on items flagged to ignore them. Formula messages are
		// then leveled by complex rule, GLOBAL_ prefix, text prefix and repository rule level, in
		// that order. Other messages may be lowered in degrade mode.
		String message = msg.getMessage();
		// HTML messages are converted to plain text when configured; a conversion that leaves
		// nothing becomes "_".
		if (isRemoveHtmlTag() && message != null && message.contains(">")) {
			if (StringHelper.isHtml(message)) {
				message = Html2Text.toText(message);
				if (StringUtils.isEmpty(message))
					message = "_";
				msg.setMessage(message);
			}
		}

		if (message == null || message.trim().length() == 0) {
			return;
		}

		if (message.contains("divide by zero")) { // 忽略除数为0的消息。
			return;
		}

		String id = msg.getId();
		if ("21221".equals(id) && "Formula".equals(msg.getCatalog()) && message.contains("同名参数")) {
			logger.warn("IGNORE: Message: " + message);
			return;
		}

		if ("70016.4".equals(id) || (msg.getMessage() != null && msg.getMessage().startsWith("通用弧"))) {
			logger.warn("IGNORE: " + msg.getMessage());
			return;
		}

		// In the XBRL catalog, ids 304 and 51 are only logged. 8006 and 8006.x messages are
		// dropped for items whose mapping carries IgnoreElementTypeCheck.
		if ("XBRL".equals(msg.getCatalog())) {
			if (StringUtils.equalsIgnoreCase("304", id) || StringUtils.equalsIgnoreCase("51", id)) {
				logger.warn(message);
				return;
			} else if (id != null && (id.startsWith("8006.") || id.equals("8006"))) {
				Fact fact = msg.getTargetFact();
				if (fact != null) {
					String itemRef = fact.getAttributeValue(gbiccTag);
					IMapInfo map = mapping.getMapping(itemRef);
					MapItemType itemType = map instanceof MapItemType ? (MapItemType) map : null;
					if (itemType != null)
						if (itemType.hasKeyAction(KeyActionType.IgnoreElementTypeCheck)) {
							return;
						}
				}
			}
		} else if (StringUtils.equalsIgnoreCase("Formula", msg.getCatalog())) {
			if ("0".equals(id) && message.contains("invalid value")) {
				logger.warn(message);
				return;
			}
		}

		// Messages whose level value is below Note's, other than OK, are not recorded. A 90001
		// formula detail among them still runs checkAssertion.
		if (msg.getLevel().intValue() < MsgLevel.Note.intValue() && msg.getLevel() != MsgLevel.OK) {
			if ("90001".equals(msg.getId()) && "Formula".equals(msg.getCatalog())) {
				CalcDetail calcDetail = msg.getDetail();
				if (calcDetail != null) {
					this.checkAssertion(calcDetail);
				}
			}
			return;
		}

		String assertionId = null, errorMsg = null;
		ComplexRule complexRule = null;
		// Recorded 90001 formula messages also run checkAssertion on their detail.
		if ("90001".equals(msg.getId()) && "Formula".equals(msg.getCatalog())) {
			CalcDetail calcDetail = msg.getDetail();
			if (calcDetail != null) {
				assertionId = calcDetail.getAssertionId();

				this.checkAssertion(calcDetail);

			}
		}

		MsgLevel oldMsgLevel = msg.getLevel();
		MsgLevel level = null;
		// Formula messages, and ids 90000 and 90002, carry their assertion id as a String tag.
		if ("90000".equals(id) || "90002".equals(id) || "Formula".equals(msg.getCatalog())) {
			Object tag = msg.getTag();
			assertionId = tag instanceof String ? (String) tag : null;

			if (!StringUtils.isEmpty(assertionId)) {
				// The assertion id is mapped to its assertion-set ids, and the message is recorded
				// as an error rule under them.
				String m = resolveAssertionId(assertionId);
				if (!StringUtils.isEmpty(m)) {
					validateResult.addErrorRule(m, msg);
				}

				// A matching complex rule filters the message by scenario and records its rule
				// item. It then replaces the message level with the rule's own level, mapped in
				// degrade mode.
				complexRule = findComplexRule(assertionId);
				if (complexRule != null) {
					if (!processContext.isScenarioOf(complexRule.getScenarioCondition())) {
						return;
					}
					if (!StringUtils.isEmpty(complexRule.getRuleItem())) {
						m = complexRule.getRuleItem();
						validateResult.addErrorRule(m, msg);
					}
					level = complexRule.getMsgLevel();
					if (autoChangeLevel && consumed) {
						// levels are mapped by their position in MsgLevel
						switch (level.ordinal()) {
						case 4:
							level = MsgLevel.Warning;
							break;
						case 5:
							level = MsgLevel.Error;
							break;
						default:
							break;
						}
					}
					msg.setLevel(level);
					MapItemType map = complexRule.getParent() instanceof MapItemType ? complexRule.getParent() : null;
					if (map != null) {
						errorMsg = map.getName();
					}
				} else if (assertionId.startsWith("GLOBAL_ERROR")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Error);
					}
				} else if (assertionId.startsWith("GLOBAL_WARN")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Warning);
					}
				} else if (assertionId.startsWith("GLOBAL_NOTE")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Note);
					}
				} else if (assertionId.startsWith("GLOBAL_INFO")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Info);
					}
				} else if (assertionId.startsWith("GLOBAL_FATAL")) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						msg.setLevel(MsgLevel.Fatal);
					}
				} else if (assertionId.startsWith("GLOBAL_OK")) {
					msg.setLevel(MsgLevel.OK);
				} else if (msg.getLevel() == MsgLevel.OK) {
					msg.setLevel(MsgLevel.OK);
				} else if (msg.getLevel() == MsgLevel.OK) {
					msg.setLevel(MsgLevel.OK);
					// 确定级消息无须变换级别
				} else if (autoChangeLevel && consumed) {
					msg.setLevel(MsgLevel.Warning);
				}
			} else {
				// Without a String tag, degrade mode first lowers the message to Warning. A
				// CalcDetail tag can then supply the assertion id for the same GLOBAL_ prefix and
				// complex-rule handling.
				if (autoChangeLevel && consumed) {
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
						// 确定级消息无须变换级别
					} else
						msg.setLevel(MsgLevel.Warning);
				}

				CalcDetail calcDetail = msg.getTag() instanceof CalcDetail ? (CalcDetail) msg.getTag() : null;
				if (calcDetail != null && !StringUtils.isEmpty(calcDetail.getAssertionId())) {
					assertionId = calcDetail.getAssertionId();
					if (assertionId.startsWith("GLOBAL_ERROR")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Error);
						}
					} else if (assertionId.startsWith("GLOBAL_WARN")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Warning);
						}
					} else if (assertionId.startsWith("GLOBAL_NOTE")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Note);
						}
					} else if (assertionId.startsWith("GLOBAL_INFO")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Info);
						}
					} else if (assertionId.startsWith("GLOBAL_FATAL")) {
						if (msg.getLevel() == MsgLevel.OK) {
							msg.setLevel(MsgLevel.OK);
						} else {
							msg.setLevel(MsgLevel.Fatal);
						}
					}

					if (!StringUtils.isEmpty(assertionId)) {
						complexRule = findComplexRule(assertionId);
						if (complexRule != null) {
							if (!processContext.isScenarioOf(complexRule.getScenarioCondition())) {
								return;
							}
							if (!StringUtils.isEmpty(complexRule.getRuleItem())) {
								String m = complexRule.getRuleItem();
								validateResult.addErrorRule(m, msg);
							}
							level = complexRule.getMsgLevel();
							if (autoChangeLevel && consumed) {
								switch (level.ordinal()) {
								case 4:
									level = MsgLevel.Warning;
									break;
								case 5:
									level = MsgLevel.Error;
									break;
								default:
									break;
								}
							}
							msg.setLevel(level);
							MapItemType map = complexRule.getParent() instanceof MapItemType ? complexRule
									.getParent() : null;
							if (map != null) {
								errorMsg = map.getName();
							}
						}
					}
				}
			}

			// A bracketed text prefix overrides the level and is cut off: "[WARN]x" becomes a
			// Warning with text "x".
			message = msg.getMessage();
			if (!StringUtils.isEmpty(message)) {
				if (message.startsWith("[WARN]")) {
					msg.setLevel(MsgLevel.Warning);
					msg.setMessage(message.substring("[WARN]".length()));
				} else if (message.startsWith("[ERROR]")) {
					msg.setLevel(MsgLevel.Error);
					msg.setMessage(message.substring("[ERROR]".length()));
				} else if (message.startsWith("[INFO]")) {
					msg.setLevel(MsgLevel.Info);
					msg.setMessage(message.substring("[INFO]".length()));
				} else if (message.startsWith("[FATAL]")) {
					msg.setLevel(MsgLevel.Fatal);
					msg.setMessage(message.substring("[FATAL]".length()));
				}
			}

			// A rule level found in the repository for this identifier, report type, assertion and
			// department is applied last, so it overrides all earlier choices.
			if (!StringUtils.isEmpty(assertionId)) {
				try {
					RuleLevelCenter center = this.processContext.getServerContext().getRepository().getRuleLevelCenter();
					if (center != null && !StringUtils.isEmpty(assertionId)) {
						String type = _report.getReportSetting().getReportType();
						if (StringUtils.isEmpty(type) && _report.getTemplate() != null)
							type = _report.getTemplate().getReportType();
						String deptCode = this.processContext != null ? this.processContext.getDeptCode() : null;
						IRuleLevel rule = center.find(defaultIdentifierValue, type, assertionId, deptCode);
						if (rule != null) {
							msg.setLevel(rule.getMsgLevel());
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} else if (autoChangeLevel && consumed && !"REPORT".equals(msg.getCatalog())) {
			switch (msg.getLevel().ordinal()) {
			case 4:
				msg.setLevel(MsgLevel.Warning);
				break;
			case 5:
				msg.setLevel(MsgLevel.Error);
				break;
			default:
				break;
			}
			// Select-value messages and 8006.1 messages keep their original level when the item's
			// DegradeCheck is False.
			if ("SELECT_VALUE".equals(msg.getCatalog()) || ("8006.1".equals(id) && "XBRL".equals(msg.getCatalog()))) {
				Fact fact = msg.getTargetFact();
				if (fact != null) {
					String itemRef = fact.getAttributeValue(WordDocument.gbiccTag);
					if (!StringUtils.isEmpty(itemRef)) {
						IMapInfo item = mapping.getMapping(itemRef);
						MapItemType itemType = item instanceof MapItemType ? (MapItemType) item : null;
						if (itemType != null && itemType.getDegradeCheck() == BooleanEnum.False) {
							msg.setLevel(oldMsgLevel);
						}
					}
				}
			}
		} else if ("8006.1".equals(id) && "XBRL".equals(msg.getCatalog())) {
			Fact fact = msg.getTargetFact();
			if (fact != null) {
				String itemRef = fact.getAttributeValue(WordDocument.gbiccTag);
				if (!StringUtils.isEmpty(itemRef)) {
					IMapInfo map = mapping.getMapping(itemRef);
					MapItemType itemType = map instanceof MapItemType ? (MapItemType) map : null;
					if (itemType != null && itemType.isDegradeCheck()) {
						switch (msg.getLevel().ordinal()) {
						case 4:
							msg.setLevel(MsgLevel.Warning);
							break;
						case 5:
							msg.setLevel(MsgLevel.Error);
							break;
						default:
							break;
						}
					}
				}
			}
		}

		if (validateResult != null) {
			// A message that arrived as OK is recorded as OK. OK results of a non-global complex
			// rule are not recorded at all.
			if (oldMsgLevel == MsgLevel.OK) {
				msg.setLevel(MsgLevel.OK);
			}
			if (msg.getLevel() == MsgLevel.OK && !StringUtils.isEmpty(assertionId)
					&& !assertionId.startsWith("GLOBAL_") && complexRule != null) {
				return;
			}

			validateResult.addError(msg, errorMsg);
		}
	}

	private void checkAssertion(CalcDetail task){
		// Looks for facts that feed a complex rule's calculation from outside the row region the
		// rule belongs to. The region is the nearest ancestor of the rule's item that has a row
		// model. Each such fact with a non-zero value gets one MUST warning asking for the
		// matching region entry. Errors are logged and never propagate.
		try {
			if(task == null || StringUtils.isEmpty(task.getAssertionId()))
				return;
			ComplexRule rule = findComplexRule(task.getAssertionId());
			if(rule == null)
				return;
			if(rule.getParent() == null)
				return;
			// 规则构建检查结果树
			buildRuleCheckResult(rule, task, CheckResultEnum.OK);		
			
			//是否有行范围
			IExtendRegion rowRegion = null;		
			IMapInfo parent = rule.getParent();
			while(parent != null)
			{
				IExtendRegion region = null;
				if(parent instanceof IExtendRegion)
					region = (IExtendRegion)parent;
				if(region != null && region.getRowModel() != null)
				{
					rowRegion = region;
					break;
				}
				parent = parent.getParent();
			}
			if(rowRegion == null)
				return;
			for(CalcDetail.Contribution item : (List<CalcDetail.Contribution>) (List) task.getChildFacts())
			{
				Fact fact = item.getFact();
				if(fact == null)
					continue;
				boolean valid = false;
				MapInfo notAllow = null;
				MapInfo validInfo = null;
				String ids = fact.getAttributeValue(WordDocument.gbiccTag);
				if(!StringUtils.isEmpty(ids))
				{
					IMapInfo info = this.mapping.getMapping(ids);
					if(info instanceof MapInfo)
						notAllow = (MapInfo)info;
					if(notAllow != null)
					{
						// A fact whose main tag lies inside the region is accepted.
						if(notAllow.isDescedantsOf(rowRegion))
						{
							continue;
						}					
					}
				}
				// Other tags are '|' separated. One of them inside the region also accepts the
				// fact.
				ids = fact.getAttributeValue(WordDocument.gbcOtherTags);
				if(!StringUtils.isEmpty(ids))
				{
					String [] rs = StringUtils.split(ids, '|');
					for(String id : rs)
					{
						IMapInfo info = this.mapping.getMapping(id);
						if(info instanceof MapInfo)
						{
							notAllow = (MapInfo)info;
							if(notAllow.isDescedantsOf(rowRegion))
							{
								valid = true;
								validInfo = notAllow;
								break;
							}
						}
					}
				}
				if(!valid)
				{
					if(notAllow != null)
					{
						// Facts with a zero value, and facts already in factList, produce no
						// message.
						if(BigDecimal.ZERO.compareTo(fact.getDecimal()) != 0)
						{
							if(factList != null && factList.contains(fact))
							{
								
							}
							else
							{
								if(factList == null)
									factList = new ArrayList<Fact>();
								factList.add(fact);
								MsgLevel errorLeve = MsgLevel.Warning;
								MapItemType mt = notAllow instanceof MapItemType?(MapItemType)notAllow:null;
								String value = mt != null ? mt.formatValue(fact.getInnerText()): fact.getInnerText();

								StringBuilder sb = new StringBuilder();
								sb.append("请填写“");
								sb.append(CLRString.trimAll(rowRegion.toString()));
								sb.append("”中“");				
								sb.append(notAllow.toString());
								sb.append("”的内容：");				
								sb.append(value);
								XbrlMessage message = new XbrlMessage("MUST", sb.toString(), errorLeve, null);
								message.setTag(task);
								if(validInfo != null)
									message.setTag(validInfo.getName());
								if(message.getTag() == null)
									message.setTag(rowRegion.getName());
								this.sendMessage(message);							
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.error("check fina statement items", e);
		}
	}	
	/**
	 * Called by checkAssertion for each rule detail, with OK as the initial result.
	 */
	protected abstract void buildRuleCheckResult(ComplexRule rule,CalcDetail task,final CheckResultEnum checkResult) ;


	/**
	 * Hook that runValidation calls before the instance checks; it does nothing here.
	 */
	protected void checkReportMaxValues(Map<QName, List<Fact>> factsByName) {
		//子类检查事实项值是否超过最大值
	}

	/*
	 * 验证实例文档并运行公式
	 * */
	private void runValidation(final WordProcessContext instanceProcessContext) 
	{
		// Validates the instance and runs formulas. The extension schema is compiled first.
		// Structural validation runs with formulas off, then formulas run with request parameters,
		// then template formulas are reused for any used assertion ids. Messages reach sendMessage
		// through BuilderHandlerContext. Handler contexts are detached from the DTS chain at the
		// end.
		if(instance == null)
			return;
		validateResult.setStarted(true);
		
		if(extendBuilder != null)
			extendBuilder.compileExtendedSchema();
		XbrlLoader loader = XbrlLoader.create(_report.getTaxonomySet());

		HandlerContext hc = new BuilderHandlerContext();

		// The first pass checks structure only. Calculation, formula and attribute-value checks
		// are off until the formula flag is set below.
		hc.getOptions().setValidateCalculation(false); // 验证计算关系
		hc.setDefaultLang("zh-CN");
		hc.getOptions().setValidateFormula(false); // 验证公式
		hc.getOptions().setValidateXmlAttributeValue(false); // 验证属性值
		hc.getOptions().setTraceLoading(false);
		hc.getOptions().setAccelerateType(AccelarateTypes);
		hc.getOptions().setOptimizeTupleValidate(true); // 优化容器验证
		hc.getOptions().setValidateTupleModel(false);
		
		hc.getOptions().setLabelView(LabelView.Label); // 显示标签
		if(mapping.isSupportIntervalCalc()){
			hc.getOptions().setOption("SUPPORT_INTERVAL_CAL", true);
		}
		if(mapping.isFallbackIntervalCalc()){
			hc.getOptions().setOption("FALLBACK_INTERVAL_CAL", true);
		}		
		instance.getOwnerDTS().getHandlerContext();
		loader.setHandlerContext(hc);

		// The rule executor's final checks run before the facts are validated.
		getRuleExecutor().checkLast();

		List<IMapInfo> noAllowRepeatList = new ArrayList<IMapInfo>();
		Map<IMapInfo,List<Fact>> noAllowRepeatFacts = new HashMap<IMapInfo,List<Fact>>();
		
		for(IMapInfo info : getMapping().getAllMapping().values()){
			if( info.hasKeyAction(KeyActionType.NoAllowRepeat) ){
				noAllowRepeatList.add(info);
			}			
		}
		
		// Each NoAllowRepeat tuple mapping is paired with the full fact list of its concept once
		// at least one fact carries its tag.
		for(IMapInfo info : getMapping().getNoAllowRepeatTuple()){
			if(info instanceof MapConcept){
				String conceptName = ((MapConcept) info).getConcept();
				XbrlConcept concept = instance.getOwnerDTS().getConcept(conceptName);
				if(concept == null)
					continue;
				List<Fact> t = this.factsByName.get(concept.getQName());
				if(t == null || t.size() == 0)
					continue;
				for(Fact fact : t){
					if(StringUtils.equals(fact.getAttributeValue("tag","http://www.gbicc.net"), info.getName())){
						if(!noAllowRepeatFacts.containsKey(info))
							noAllowRepeatFacts.put(info, t);
					}						
				}					
			}
		}

		// The pre-checks run in this order: max values, entity identifier and report year, column
		// lengths, repeated names, duplicate resolution.
		checkReportMaxValues(this.factsByName);

		// 添加identifier schema、identifier value、period date信息
		validateEntityIdentifier();
		checkColumnLengths();		//检查列长度
		checkDuplicateNames(noAllowRepeatFacts);
		resolveDuplicateFacts();	

		// 开始系统验证
		XmlNameTable names = instance.getOwnerDocument().getNameTable();
		// The name table is made writable before validation.
		if(names != null && names.isReadOnly())
			names.setReadOnly(false);
		loader.validateInstance(instance);

		// Formulas run when there is no process context or the context requests them; their
		// exceptions are ignored rather than stopping the run.
		boolean formula = instanceProcessContext == null || instanceProcessContext.isValidateFormula();
		
		hc.getOptions().setValidateFormula(formula);
		hc.getOptions().setIgnoreFormulaException(true);
		hc.getOptions().setTraceFormula(false);
		// All facts' calculation details are requested for report types starting with "GB" or when
		// the template asks for them.
		if(_template != null && (_template.getReportType().startsWith("GB") || _template.isOutputCalcDetailAllFacts()))
		{
			hc.getOptions().setOption("OUTPUT_CALC_DETAIL_ALL_FACTS", true);
		}
		
		// Names collected by addCollectedName are handed to the processor as assertion ids that
		// require values on both sides.
		if(assertionIds != null && !assertionIds.isEmpty())
			hc.getOptions().setOption("REQUIRE_TWO_SIDE_VAL_ASSERTION_IDS",assertionIds);
		
		
		if (extendBuilder != null && extendBuilder.isContainFormula()
				&& formula) {			
			try {				
				// Facts are moved to their creation location for the formula run; the finally
				// block moves them back even after a failure.
				if(this.factLocations != null){
					for(FactLocation fl : this.factLocations.values()){
						fl.GotoCreateLocation();
					}
				}
				
				instance.getOwnerDTS().setHandlerContext(hc);
				ProcessContext processContext = new ProcessContext(instance.getOwnerDTS());
				this.instanceContext = processContext;
				FormulaProcessor formulaProcessor = new FormulaProcessor(processContext);				
				// Request formula parameters are copied into a fresh map, which the request fields
				// below extend.
				Map<QName, ItemSequence> params = mergeParams(new HashMap<QName, ItemSequence>(),instanceProcessContext != null?instanceProcessContext.getFormulaParams():null);
				if(instanceProcessContext != null && instanceProcessContext.getValidateRequest() != null )
				{
					try {	
						if(!StringUtils.isEmpty(instanceProcessContext.getValidateRequest().getDisclosureDate()))
						{
							String reportDate = instanceProcessContext.getValidateRequest().getDisclosureDate();
							SingleMoment date = null;
							// The disclosure date is used as is when valid, otherwise after
							// DataFixer fixes it, and is bound as an xs:date. A date that is still
							// invalid is left out.
							if(DataFixer.isValiateDate(reportDate))
							{
								date = SingleMoment.date(Date.parseDate(reportDate));
							}
							else
							{
								reportDate = DataFixer.fixDateValue(reportDate);
								if(DataFixer.isValiateDate(reportDate))
								{
									date = SingleMoment.date(Date.parseDate(reportDate));
								}
							}
							
							if(date != null)
							{
								QName parameterReportDate = IQName.get(
										"http://www.galnevel.com.cn/cbm", "disclosureDate");
								params.put(parameterReportDate, new ResultSequence(date));
							}
						}
						
						String bondCodes = instanceProcessContext.getValidateRequest().getBondCodes();
						if(StringUtils.isNotEmpty(bondCodes))
						{
							// Bond codes are '|' separated; each one becomes a string item in a
							// single sequence parameter.
							String[] items = StringUtils.split(bondCodes, "|");
							if(items != null)
							{
								ResultSequence bonds = new ResultSequence();
								for(String item : items)
								{
									bonds.addItem(new SingleString(item));
								}
								QName parameterBondCodes = IQName.get(
										"http://www.galnevel.com.cn/cbm", "bondCodes");
								params.put(parameterBondCodes, bonds);
							}
						}
						
						String disclosurePeriodCode = instanceProcessContext.getValidateRequest().getDisclosurePeriodCode();
						if(StringUtils.isNotEmpty(disclosurePeriodCode))
						{
							ResultSequence items = new ResultSequence();
							items.addItem(new SingleString(disclosurePeriodCode));
							QName parameterDisclosurePeriodCode = IQName.get(
									"http://www.galnevel.com.cn/cbm", "disclosurePeriodCode");
							params.put(parameterDisclosurePeriodCode, items);
						}

						
						String disclosurePeriodName = instanceProcessContext.getValidateRequest().getDisclosurePeriodName();
						if(StringUtils.isNotEmpty(disclosurePeriodName))
						{
							ResultSequence items = new ResultSequence();
							items.addItem(new SingleString(disclosurePeriodName));
							QName parameterDisclosurePeriodName = IQName.get(
									"http://www.galnevel.com.cn/cbm", "disclosurePeriodName");
							params.put(parameterDisclosurePeriodName, items);
						}

						
						String reportMonth = instanceProcessContext.getValidateRequest().getReportMonth();
						if(StringUtils.isNotEmpty(reportMonth))
						{
							ResultSequence items = new ResultSequence();
							items.addItem(new SingleString(reportMonth));
							QName parameterReportMonth = IQName.get(
									"http://www.galnevel.com.cn/cbm", "reportMonth");
							params.put(parameterReportMonth, items);
						}
					} catch (Throwable e) {
						logger.error("bind request params:", e);
					}
				}
				
				// 忽略的assertion id按不输出相对应的问题
				fillIgnoreAssertionIds(params);				
				// Rule ids marked as not to be checked are passed in before the processor runs.
				formulaProcessor.process(instance,params);
				processContext.clear();
				
				FormulaBuilder fb = this.getExtendBuilder().getFormulaBuilder();
				// Template formulas whose assertion ids were used run again against the official
				// taxonomy set. Their context is kept in reuseContext for resolveAssertionId.
				if(fb != null && fb.getUsedAssertionIds() != null && fb.getUsedAssertionIds().size() > 0){
					TaxonomySet dts = this.extendBuilder.getOfficialTaxonomySet();
					ProcessContext pc = new ProcessContext(dts);
					pc.setHandlerContext(hc);
					pc.setFormulaContext(dts.getFormulaContext() != null?dts.getFormulaContext().clone():null);
					pc.getHandlerContext().setDefaultLang("zh-CN");
					this.reuseContext = pc;
					
					FormulaProcessor fp = new FormulaProcessor(pc);
					fb.addPeriodDateParameters(params);
					fp.process(instance, fb.getUsedAssertionIds(), params);	
					
					StringBuilder sb = new StringBuilder();
					sb.append("[").append(getDefaultIdentifier()).append(" ").append(_template.getReportType());
					sb.append(" ").append(getPeriodEndDate()).append("]");
					sb.append(" Reuse template formula: ").append(fb.getUsedAssertionIds().size());
					logger.info(sb.toString());
					
					// The reuse context gets a fresh handler context before it is cleared, so it
					// no longer points at this builder.
					pc.setHandlerContext(new HandlerContext());
					pc.clear();
				}				
				
			}  catch (Exception e) {
				if (SystemUtils.IS_OS_WINDOWS)
					logger.error("validate instance", e);
				logger.error(e.getMessage());
				
			} finally {
				if(this.factLocations != null){
					for(FactLocation fl : this.factLocations.values()){
						fl.GotoTarget();
					}
				}
			}			

		}
		
		// clearState and postProcess run even when no formulas ran.
		clearState();

		postProcess();
		
		TaxonomySet dts = instance.getOwnerDTS();
		// Handler contexts are detached from the instance DTS and all its base taxonomy sets,
		// including their process contexts.
		while(dts != null){
			dts.setHandlerContext(null);
			ProcessContext pc = dts.getProcessContext();
			if(pc != null){
				pc.setHandlerContext(null);
			}
			dts = dts.getBaseTaxonomySet();
		}
	}

	/*
	 * 把规则级别为“请勿校验”的规则ID作为忽略参数传给公式处理
	 */
	private void fillIgnoreAssertionIds(Map<QName, ItemSequence> params)
	{
		try{
			// Rule levels of type IgnoreVerify for this identifier and report type are passed to
			// the formula processor as a set of ids. With none, no parameter is added; errors are
			// logged.
			RuleLevelCenter resp = processContext.getServerContext().getRepository().getRuleLevelCenter();
			if(resp == null)
				return;
			List<IRuleLevel> ruleLevels = resp.findAll(this.defaultIdentifierValue, this._template.getReportType(), null);
			if(ruleLevels == null || ruleLevels.isEmpty())
				return;
			Set<String> ignoreIds = null;
			for(IRuleLevel item : ruleLevels)
			{
				//“请勿校验”的规则不输出
				switch(item.getMsgLevel())
				{
					case IgnoreVerify:
					{
						if(!StringUtils.isEmpty(item.getRuleId()))
						{
							if(ignoreIds == null)
								ignoreIds = new HashSet<String>();
							ignoreIds.add(item.getRuleId());
						}
						break;
					}
				}
			}
			if(ignoreIds != null && !ignoreIds.isEmpty())
			{
				ResultSequence value = new ResultSequence(new SingleWrappedObject(ignoreIds));
				QName key = IQName.get("http://dalvibex.org/2022/assertion-severity", "ignoreIDs");
				params.put(key, value);
			}
			return;
		}catch(Throwable e)
		{
			logger.error("fill ignore assertionIDs",e);
		}
	}
	/**
	 * Hook run in runValidation before instance validation; it does nothing here.
	 */
	protected void resolveDuplicateFacts()
	{
		
	}
	/**
	 * @param src
	 *            原始数据
	 * @param params
	 *            贵所提供数据
	 */
	private Map<QName, ItemSequence> mergeParams(Map<QName, ItemSequence> src,
			Map<QName, ItemSequence> params) {
		// Each source sequence is drained with moveToNextItem and its items are copied into a new
		// ResultSequence, so the result holds new sequences and the source ones are left at their
		// end. Entries of params overwrite entries of src with the same key.
		if (params == null)
			return src;
		Map<QName, ItemSequence> result = src;
		if (result == null)
			result = new HashMap<QName, ItemSequence>();
		for (Map.Entry<QName, ItemSequence> entry : params.entrySet()) {
			ResultSequence t = new ResultSequence();
			ItemSequence xs = entry.getValue();
			try {
				while (xs.moveToNextItem()) {
					t.addItem(xs.getCurrentItem());
				}
			} catch (EvaluationException e) {
				e.printStackTrace();
			}			
			result.put(entry.getKey(), t);
		}
		return result;
	}

	public String getLabel(Fact fact) {
		// Returns the first label whose language starts with "zh" and whose role is empty or the
		// standard label role. The fact's DTS is used, or this builder's when the fact has none.
		// Without such a label, the fact's prefixed name is returned.
		XbrlConcept c = fact.getConcept();
		if (c != null) {
			TaxonomySet dts = fact.getOwnerDTS();
			if (dts == null)
				dts = _dts;
			List<Label> labels = (List<Label>) (List) c.getLabels(dts);
			for (Label t : labels) {
				String lang = t.getLang();
				if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
					String role = t.getRole();
					if (!StringUtils.isEmpty(role)
							&& !"http://www.dalvibex.org/2003/role/label".equals(role))
						continue;
					return t.getInnerText();
				}
			}
		}
		return fact.getPrefixedName();
	}

	@Override
	public String getLabel(TaxonomySet dts, XbrlConcept c) {
		// Same label choice as getLabel(Fact); a null concept gives "".
		if (dts == null)
			dts = _dts;
		if (c != null && dts != null) {
			List<Label> labels = (List<Label>) (List) c.getLabels(dts);
			for (Label t : labels) {
				String lang = t.getLang();
				if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
					String role = t.getRole();
					if (!StringUtils.isEmpty(role)
							&& !"http://www.dalvibex.org/2003/role/label".equals(role))
						continue;
					return t.getInnerText();
				}
			}
		}
		return c != null ? c.getPrefixedName() : "";
	}

	void postProcess() {

	}
	public static  boolean isIncludeCountryName(String s)
	{
		// Tests every prefix from the longest down to one character: "ABCD" checks "ABCD", "ABC",
		// "AB" and "A" against the region names.
		if(StringUtils.isEmpty(s))
			return false;
		int c = s.length();
		while(c > 0)
		{
			String t = s.substring(0, c);
			if(countryNames.containsKey(t))
				return true;
			c--;
		}
		return false;
	}

	// 币种后缀set
	private static Set<String> currencySuffixValues;

	/**
	 * 根据币种,模糊查找对应的币种.
	 *
	 * @param currency 币种中文名或iso code
	 * @param message  如果找到多个,最佳匹配排在首位,并将候选币种名称作为提示信息存入;
	 * @return 如果未找到,返回空;
	 */
	public static EnumCurrency getFuzzyCurrency(String currency, MutableString message) {
		// Every fuzzy entry with a positive score becomes a candidate. The lowest score wins, and
		// on a tie the entry listed first stays.
		if (StringUtils.isEmpty(currency))
			return null;

		if (currencyList == null)
			return null;

		int minScore = -1;
		EnumCurrency ec = null;
		List<EnumCurrency> temp = null;
		for (EnumCurrency c : currencyList) {
			int score = c.matchFuzzy(currency);
			if (score > 0) {
				if (minScore == -1 || score < minScore) {
					minScore = score;
					ec = c;
				}

				if (temp == null) {
					temp = new ArrayList<EnumCurrency>();
				}
				temp.add(c);
			}
		}

		if (ec != null) {
			// 如果命中项不在头位置,则移动到第一个;
			if (temp.indexOf(ec) != 0) {
				temp.remove(ec);
				temp.add(0, ec);
			}

			if (message != null) {
				// 构建提示信息
				for (int i = 0; i < temp.size(); i++) {
					if (i == 0) {
						message.value = "请明确币种名称：" + temp.get(i).getCurrencyName();
					} else {
						message.value += "、" + temp.get(i).getCurrencyName();
					}
				}
			}
		}

		return ec;
	}

	public static Map<String, String> getCurrencyChineseCodeMap() {
		return currencyChineseCodes;
	}

	/**
	 * 返回币种后缀；
	 *
	 * @return 币种后缀数组
	 */
	public static String[] getCurrencySuffix() {
		// The array holds the same entries as getCurrencySuffixSet, built once by the static
		// initializer.
		return currencySuffixes;
	}

	/**
	 * 获取币种后缀的集合；
	 *
	 * @return currencySuffixValues
	 */
	public static Set<String> getCurrencySuffixSet() {
		return currencySuffixValues;
	}

	/**
	 * 获取币种中文对应的ISO Code
	 *
	 * @param currChinese 币种中文
	 * @return 返回币种中文的ISO Code
	 */
	public static String getDefaultCurrencyCode(String currChinese) {
		return currChinese != null ? currencyChineseCodes.get(currChinese) : null;
	}

	/**
	 * 获取币种中文对应的ISO Code
	 *
	 * @param currChinese 币种中文
	 * @return 返回币种中文的ISO Code
	 */
	public String getCurrencyIso4217Code(String currChinese) {
		// The repository is asked first, with the period end date. The static name map is the
		// fallback.
		if (StringUtils.isEmpty(currChinese)) {
			return null;
		}

		String iso4217Code = repository != null ? repository.getCurrencyCode(currChinese, periodEndDateValue) : null;
		if (!StringUtils.isEmpty(iso4217Code)) {
			return iso4217Code;
		}

		return currencyChineseCodes != null ? currencyChineseCodes.get(currChinese) : null;
	}

	Map<String, String> ensureCurrencyCodeMap() {
		if (currencyChineseCodes == null) {
			getCurrencyIso4217Code("美元X");
		}

		return currencyChineseCodes;
	}

	/**
	 * 根据币种简码获取iso标准单位
	 *
	 * @param currency 币种简码
	 */
	String getStdUnitForCurrency(String currency) {
		if (StringUtils.isEmpty(currency))
			return null;

		// One unit per currency code is created and cached, so repeated calls return the same id.
		String unit = isoCodeCache.get(currency);
		if (unit != null)
			return unit;

		unit = getOrCreateUnitBuilder().createStdUnit("iso4217:" + currency);

		isoCodeCache.put(currency, unit);
		return unit;
	}

	/**
	 * 根据币种查找iso标准单位
	 *
	 * @param currency 币种中文
	 */
	String getCurrencyStdUnit(String currency) {
		// A name without a code gives null, and no unit is created.
		String code = getCurrencyIso4217Code(currency);
		if (!StringUtils.isEmpty(code))
			return getStdUnitForCurrency(code);
		return null;
	}

	String addKeyContentValue(MapItemType dataType, Fact fact, String text, IWordControl tag) {
		// The KeyContent is shared through processContext when there is one, so builders using the
		// same context add to the same key content. Failures are printed and give null.
		if (keyContent == null) {
			if (processContext == null)
				keyContent = new KeyContent(this);
			else {
				keyContent = processContext.getKeyContent();
				if (keyContent == null) {
					keyContent = new KeyContent(this);
					processContext.setKeyContent(keyContent);
				}
			}
		}

		try {
			return keyContent.addKeyValue(dataType, fact, text, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private UnitsRegistryPlugin unitsPlugin;

	public UnitsRegistryPlugin getUnitsPlugin() {
		return unitsPlugin;
	}

	public void setUnitsPlugin(UnitsRegistryPlugin unitsPlugin) {
		this.unitsPlugin = unitsPlugin;
	}

	protected Set<String> getDeptCodes() {
		// Four known regulator names map to the codes SSE, K, BOND and ABS. The template's
		// regulator contributes its code, and the config.ini common/regulator entries, separated
		// by '|', add theirs. Unknown entries are added verbatim.
		Set<String> set = new HashSet<String>();
		String regulator = this._template.getRegulator();
		if ("上海交易所".equals(regulator)) {
			set.add("SSE");
		} else if ("上海交易所（科创板）".equals(regulator)) {
			set.add("K");
		} else if ("上海交易所（债券部）".equals(regulator)) {
			set.add("BOND");
		} else if ("上海交易所（ABS）".equals(regulator)) {
			set.add("ABS");
		}

		IniReader option = loadTemplateConfig();
		if (option != null) {
			String str = option.getValue("common", "regulator");
			if (!StringUtils.isEmpty(str)) {
				for (String s : StringUtils.split(str, '|')) {
					if ("上海交易所".equals(s)) {
						set.add("SSE");
					} else if ("上海交易所（科创板）".equals(s)) {
						set.add("K");
					} else if ("上海交易所（债券部）".equals(s)) {
						set.add("BOND");
					} else if ("上海交易所（ABS）".equals(s)) {
						set.add("ABS");
					} else {
						set.add(s);
					}
				}
			}
		}

		return set;
	}

	protected String getDeptName(String code) {
		// Maps the four codes, in any case, to display names. An empty code under the main
		// regulator gives that regulator's display name, and any other code is returned as given.
		String upperCode = code != null ? code.toUpperCase() : "";
		if (!StringUtils.isEmpty(upperCode)) {
			if ("SSE".equals(upperCode)) {
				return "主板";
			} else if ("K".equals(upperCode)) {
				return "科创板";
			} else if ("BOND".equals(upperCode)) {
				return "信用债";
			} else if ("ABS".equals(upperCode)) {
				return "资产支持证券";
			}
		}

		return StringUtils.isEmpty(code) && "上海交易所".equals(this._template.getRegulator()) ? "主板" : code;
	}

	/**
	 * 设置验证要求,主要是可能的主体代码或历史事实项中值
	 *
	 * @param context 处理上下文
	 */
	void checkValidateRequest(WordProcessContext context) {
		// Stores the process context and, once, its validate result, then compares the validation
		// request with the template. Mismatches of company code, report year, department or report
		// type are sent as Fatal REPORT messages with autoChangeLevel=false, so degrade mode does
		// not lower them. A missing company code is filled in from the template.
		this.processContext = context;

		if (validateResult == null) {
			this.validateResult = context.getValidateResult();
		}

		if (context.getValidateRequest() == null)
			return;

		String stockCode = context.getValidateRequest().getCompanyCode();
		if (!StringUtils.isEmpty(stockCode) && _template != null) {
			String entityCode = _template.getInstance().getContexts().getEntityIdentifier();

			if (!stockCode.equals(entityCode)) {
				XbrlMessage msg = new XbrlMessage();
				msg.setCatalog("REPORT");
				msg.setMessage(
						new StringBuilder().append("Word报告属性中主体代码（").append(entityCode).append("）和公告主体代码（").append(stockCode)
								.append("）不一致。").toString());
				msg.setLevel(net.gbicc.xbrl.core.MsgLevel.Fatal);

				sendMessage(msg, false);
			}
		}

		String reportYear = context.getValidateRequest().getReportYear();

		// The request year is compared with the first '-' part of the template's report end date.
		if (!StringUtils.isBlank(reportYear) && _template != null) {
			String reportDate = _template.getInstance().getContexts().getReportEndDate();
			String reportYear2 = StringUtils.isNotBlank(reportDate) ? reportDate.split("-")[0] : "";
			if (!reportYear.equals(reportYear2)) {
				XbrlMessage msg = new XbrlMessage();
				msg.setCatalog("REPORT");
				msg.setMessage(new StringBuilder().append("Word报告属性中年度（").append(reportYear2).append("）和报告年度（")
						.append(reportYear).append("）不一致。").toString());
				msg.setLevel(net.gbicc.xbrl.core.MsgLevel.Fatal);

				sendMessage(msg, false);
			}
		}

		String deptCode = context.getValidateRequest().getDeptCode();
		if (!StringUtils.isEmpty(deptCode) && _template != null) {
			Set<String> codes = getDeptCodes();
			if (codes != null && codes.size() > 0) {
				if (!codes.contains(deptCode)) {
					XbrlMessage msg = new XbrlMessage();
					msg.setCatalog("REPORT");
					msg.setMessage(new StringBuilder().append("您当前上传公告所用模板，不适用：").append(getDeptName(deptCode)).toString());
					msg.setLevel(net.gbicc.xbrl.core.MsgLevel.Fatal);

					sendMessage(msg, false);
				}
			}
		}

		// 未提供主体代码时，使用报告中的主体代码
		if (_template != null && StringUtils.isBlank(stockCode)) {
			context.getValidateRequest().setCompanyCode(_template.getInstance().getContexts().getEntityIdentifier());
		}

		// 公告类型代码不为空时，需与报告模板类型吻合
		String typeCode = context.getValidateRequest().getTypeCode();
		if (_template != null && !StringUtils.isEmpty(typeCode)) {
			String reportType = _template.getReportType();
			if (!StringUtils.isEmpty(reportType)) {
				boolean match = true;

				// The repository may map a type code to several report types; without such a
				// mapping, the code must equal the template's report type.
				String[] typeCodes = context.getServerContext().getRepository().getReportTypes(typeCode, deptCode);
				if (typeCodes == null || typeCodes.length == 0) {
					match = typeCode.equals(reportType);
				} else {
					match = ArrayUtils.contains(typeCodes, reportType);
				}

				if (!match) {
					String typeName = context.getValidateRequest().getTypeName();
					XbrlMessage msg = new XbrlMessage();
					msg.setCatalog("REPORT");
					StringBuilder b = new StringBuilder();
					b.append("Word报告类型[").append(reportType).append("]和公告类型[").append(typeCode);
					if (!StringUtils.isEmpty(typeName))
						b.append(" - ").append(typeName);
					b.append("]不匹配。");
					msg.setMessage(b.toString());
					msg.setLevel(net.gbicc.xbrl.core.MsgLevel.Fatal);

					sendMessage(msg, false);
				}
			}
		}
	}

	void warnIfNotLatestVersion() {
		// Sent with autoChangeLevel=false so that the Warning level stays.
		sendMessage(
				new XbrlMessage("COMMON", "Word报告没有升级到最新版本，请视情况决定是否升级！", net.gbicc.xbrl.core.MsgLevel.Warning, null),
				false);
	}

	/**
	 * 取得当前报告实例文件依赖的taxonomy集合
	 * 
	 * @return 返回Taxonomy集合对象;
	 */
	@Override
	public TaxonomySet getTaxonomySet() {
		return this._dts;
	}

	/**
	 * 设置报告使用的taxonomy集合;
	 * 
	 * @param value taxonomy集合
	 */
	@Override
	public void setTaxonomySet(TaxonomySet value) {
		this._dts = value;
	}

	@Override
	public Set<Fact> getInapplicableFacts() {
		return __inapplicableFacts;
	}

	private IniReader configReader;

	IniReader loadTemplateConfig() {
		// Looks for config.ini in the template folder, then under the server report home. A found
		// file is cached together with the column_type and pick_name flags. When no file is found,
		// nothing is cached and the lookup repeats on the next call.
		if (configReader == null) {
			String configFile = StorageGate.makePath(_template.getTemplateFullPath(), "config.ini");

			try {
				if (!new File(configFile).exists() && serverContext != null) {
					configFile = StorageGate
							.makePath(StorageGate.makePath(serverContext.getReportHome(), _template.getReportTemplatePath()),
									"config.ini");
				}

				if (new File(configFile).exists()) {
					IniReader reader = new IniReader(configFile);
					configReader = reader;

					_hasColumnTypeConfig = !reader.getKeys("column_type").isEmpty();

					_hasPickNameConfig = !reader.getKeys("pick_name").isEmpty();

					if (_hasPickNameConfig) {
						_pickNameConfig = new PickNameConfig(reader);
					}
				}
			} catch (IOException e) {
				logger.error("load template config.ini", e);
			}
		}

		return configReader;
	}

	void validateEntityIdentifier() {
		try {
			// The config lists identifier concepts separated by '|'. Their non-empty fact values
			// are compared with the default identifier, and a Fatal message is sent when values
			// exist but none matches.
			IniReader option = loadTemplateConfig();
			if (option == null)
				return;

			String value = option.getValue("common", "identifier");
			String reportYear = option.getValue("common", "reportYear");
			if (StringUtils.isEmpty(value))
				return;

			String code = getDefaultIdentifier();

			String[] names = StringUtils.split(value, '|');
			String storeValue = null;
			boolean find = false;
			for (String name : names) {
				XbrlConcept concept = _dts.getConcept(name);
				if (concept != null) {
					List<Fact> list = factsByName.get(concept.getQName());
					if (list != null) {
						for (Fact fact : list) {
							String text = fact.getInnerText().trim();
							if (StringUtils.isEmpty(text))
								continue;

							// All values seen before a match are joined with "、", for example
							// "A、B".
							storeValue = (storeValue == null ? text : new StringBuilder(storeValue).append("、").append(text).toString());
							if (StringUtils.equals(text, code)) {
								find = true;
								break;
							}
						}
					}
				}

				if (find)
					break;
			}

			if (!find && storeValue != null) {

				String msg = new StringBuilder().append("Word报告属性中公司代码（").append(code).append("）和Word中所填写公司代码（")
						.append(storeValue).append("）不一致。").toString();

				sendMessage(new XbrlMessage("REPORT", msg, net.gbicc.xbrl.core.MsgLevel.Fatal, null));
			}

			// The report year check runs even when the identifier check sent a message.
			String reportYear2 = getReportYear2();
			validateReportYear(reportYear, reportYear2);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取报告年度
	 * 
	 * @return reportYear2
	 */
	String getReportYear2() {
		// The first four characters of the period end date, or "" when there is none.
		String reportYear2 = "";
		if (!StringUtils.isEmpty(periodEndDateValue)) {
			String year = periodEndDateValue.substring(0, 4);
			reportYear2 = year;
		}
		return reportYear2;
	}

	/**
	 * 校验Word属性的年度和Word报告年度是否一致
	 * 
	 * @param reportYear  年度对应的元素名称,以|分隔
	 * @param reportYear2 报告年度
	 */
	private void validateReportYear(String reportYear, String reportYear2) {
		if (StringUtils.isEmpty(reportYear)) {
			return;
		}
		try {
			// Compares the first four characters of each fact of the '|' listed concepts with the
			// year. The last fact seen is tagged on the Fatal message sent when no value matches.
			String[] names = StringUtils.split(reportYear, '|');
			String year = reportYear2.substring(0, 4);
			String storeValue = null;
			boolean find = false;
			Fact fact = null;
			for (String name : names) {
				XbrlConcept concept = instance.getOwnerDTS().getConcept(name);
				if (concept != null) {
					QName key = concept.getQName();
					if (key != null && factsByName.containsKey(key)) {
						for (Fact fact1 : factsByName.get(key)) {
							String value = CLRString.trimAll(fact1.getInnerText());
							if (StringUtils.isEmpty(value)) {
								continue;
							}
							if (value.length() > 4) {
								value = value.substring(0, 4);
							}
							storeValue = storeValue == null ? value : new StringBuilder(storeValue).append("、").append(value).toString();
							fact = fact1;
							if (StringUtils.equals(value, year)) {
								find = true;
								break;
							}
						}
					}
				}

				if (find)
					break;
			}

			if (!find && storeValue != null) {
				String msg = new StringBuilder().append("Word报告属性中报告年份(").append(year).append(")和Word中所填写报告年份(")
						.append(storeValue).append(")不一致。").toString();
				XbrlMessage m = new XbrlMessage("REPORT", msg, net.gbicc.xbrl.core.MsgLevel.Fatal, null);
				m.setTag(fact);
				sendMessage(m);
			}
		} catch (Exception e) {
			logger.error("年度比较", e);
		}
	}

	String getSectionOptionGroupTitle(MapSection map) {
		// An empty title falls back to the primary section's title, then to the section's own
		// title.
		if (StringUtils.isEmpty(map.getOptionGroupTitle())) {
			IMapInfo t = mapping.getMapping(map.getPrimarySection());
			if (t instanceof MapSection)
				return ((MapSection) t).getOptionGroupTitle();

			return map.getTitle();
		}
		return map.getOptionGroupTitle();
	}

	private SimpleRuleExecutor ruleExecutor;

	SimpleRuleExecutor getRuleExecutor() {
		// Created on first use; scenario conditions are copied only if processContext is already
		// set at that moment.
		if (ruleExecutor == null) {
			ruleExecutor = new SimpleRuleExecutor(this);

			if (processContext != null)
				ruleExecutor.setScenarioConditions(processContext.getScenarioCondition());
		}
		return ruleExecutor;
	}

	boolean active = true;
	boolean started;
	boolean allowed = true;


	@Override
	public CellValue getCellValue(String map, XdmElement parent,
			org.dalvibex.word.tagging.IContentControl control, XdmElement domCtx) {
		// A parent without an id gets a generated "T" id first, unless it is the instance. A value
		// from the control's group wins; otherwise the lookup goes through the parent's group.
		if (parent != null
				&& StringUtils.isEmpty(parent.getAttributeValue(QNameConstants.id))
				&& parent != instance) { // 父元素id不存在则自动生成。
			String id = new StringBuilder("T").append(++counter).toString();
			parent.setAttribute(QNameConstants.id, id);
		}

		// 优先从控件中取值。
		if (control != null) {
			CellValue value = resolveCellValue(map, control);
			if (value != null)
				return value;
		}

		if (parent != null) {
			String gid = parent.getAttributeValue(QNameConstants.id);
			return getCellValue(gid, map, parent, domCtx);
		}
		return null;
	}

	/**
	 * 转化为表格数字项目。
	 * 
	 * @param xid
	 *            控件标签。
	 * @param control
	 *            内容控件。
	 * @return 单元格数据。
	 */
	private CellValue resolveCellValue(String xid,
			org.dalvibex.word.tagging.IContentControl control) {
		// Looks the value up in the control's group chain. A matching named content control is
		// read and cached in the group as a plain CellValue holding its text.
		CellGroupCopy group = getControlGroup(control);
		if (group != null) {
			CellValue value = findCellValue(group, xid);
			if (value != null) {
				return value;
			}
			org.dalvibex.word.tagging.IContentControl cc2 = control
					.findContentControl(xid);
			if (cc2 != null) {
				String text = cc2.text();
				value = new CellValue();
				value.setGroupId(group.getId());
				value.setName(xid);
				value.setText(text);
				value.setValue(text);
				group.cellValues.put(xid, value);
				return value;
			}
		}
		return null;
	}

	private CellGroupCopy getControlGroup(
			org.dalvibex.word.tagging.IContentControl control) {
		// Builds one group per control, following parent controls up to EmptyControl.NULL, whose
		// group is the root with id "". Each new group gets a fresh "T" id and is also registered
		// in groupsById, so findCellValue can climb from it.
		CellGroupCopy group = controlGroups.get(control);
		if (group != null) {
			return group;
		}
		if (control == org.dalvibex.word.tagging.EmptyControl.NULL) {
			group = new CellGroupCopy(null);
			controlGroups.put(control, group);
			return group;
		}

		org.dalvibex.word.tagging.IContentControl parent = control
				.getParentControl();
		if (parent == null) {
			parent = org.dalvibex.word.tagging.EmptyControl.NULL;
		}
		CellGroupCopy parentGroup = getControlGroup(parent);
		// The copy takes the parent group's fields, then its id is replaced by a fresh "T" id, so
		// each control has its own group id, and its parentId names the parent group.
		group = new CellGroupCopy(parentGroup);
		String id = new StringBuilder("T").append(++counter).toString();
		group.setId(id);
		group.setParentId(parentGroup.getId());
		groupsById.put(id, group);

		controlGroups.put(control, group);
		return group;
	}

	/**
	 * 提交校验信息。
	 * 
	 * @param xpath
	 * @param tag
	 */
	void reportMissingElement(String xpath, String tag) {
		StringBuilder msg = new StringBuilder();
		msg.append("元素未找到：").append(xpath);

		XbrlMessage m = new XbrlMessage();
		m.setTag(tag);
		m.setMessage(msg.toString());
		m.setId("0");
		// In degrade mode a missing element is only a Warning.
		m.setLevel(consumed ? MessageLevel.Warning : MessageLevel.Error); // 降级报告。
		sendMessage(m);
	}

	/**
	 * 应用降级检查，根据参数确定执行降级。
	 */
	void applyDegradeCheck() {
		// Acts only while degrade mode is off. A report type listed in the running parameters
		// turns it on. A template DegradeCheck of True or False then overrides that result.
		if (!consumed) {
			if (serverContext != null) {
				if (_template != null) {
					String[] params = serverContext.getRunningParams()
							.getDowngradeReportTypes();
					String type = _template.getReportType();
					if (!StringUtils.isEmpty(type)
							&& ArrayUtils.contains(params, type)) {
						consumed = true;
					}

					// 根据模版属性做降级处理。
					if (_template.getDegradeCheck() != BooleanEnum.None) {
						switch (_template.getDegradeCheck()) {
						case True:
							consumed = true;
							break;
						case False:
							consumed = false;
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 是否降级校验。
	 */
	boolean isDegraded() {
		return consumed;
	}

	/**
	 * 检查一个值是否实体代码。
	 * 
	 * @param value
	 *            输入值。
	 * @return 如果实体是代码返回true否则false。
	 */
	public static boolean isEntityCode(String value) {
		// Text that parses as an int counts as a code, such as "600000". Text containing
		// full-width digits does not. Otherwise only six-character values starting with "S" pass,
		// such as "S12345".
		if (Int32.parse(value, Integer.MIN_VALUE) != Integer.MIN_VALUE)
			return true;

		// 含有不允许的字符则不是实体代码。
		String s = StringUtils.replaceEach(value, fullWidthDigits, halfWidthDigits);
		if (!StringUtils.equals(value, s)) {
			return false;
		}

		return value != null && value.startsWith("S") && value.length() == 6;
	}

	/**
	 * 检查一个字符串是否确实是个实体代码。
	 * 
	 * @param value
	 *            输入值。
	 * @return 如果实体是代码返回true否则false。
	 */
	public static boolean isEntityCodeStrict(String value) {
		// Applies the same checks as isEntityCode.
		if (Int32.parse(value, Integer.MIN_VALUE) != Integer.MIN_VALUE)
			return true;

		// 含有不允许的字符则不是实体代码。
		String s = StringUtils.replaceEach(value, fullWidthDigits, halfWidthDigits);
		if (!StringUtils.equals(value, s)) {
			return false;
		}

		return value != null && value.startsWith("S") && value.length() == 6;
	}

	/**
	 * 处理实体代码值，去除括号。
	 * 
	 * @param value
	 * @return
	 */
	public static String formatEntityCode(String value) {
		// Bracketed parts are removed, but a bracket that itself holds an entity code, after any
		// "IB" suffix is dropped, rejects the whole value with "". A "." suffix and a trailing
		// "IB" are cut from each part. One part must be a code or the result is ""; with several
		// parts, non-codes are dropped and the rest joined.
		if (value != null)
			value = CLRString.trim(value);
		if (StringUtils.isEmpty(value))
			return "";
		// 处理括号。
		value = StringUtils.replace(value, "（", "(");
		value = StringUtils.replace(value, "）", ")");

		// 去掉括号内部内容。
		int a = value.indexOf("(");
		while (a != -1) {
			int a2 = value.indexOf(")", a + 1);
			if (a2 > a) {
				// 括号内含有实体代码则返回空。
				String inner = value.substring(a + 1, a2);
				// The recursion applies the same rules to the bracket content, so "600000(600001)"
				// gives "".
				inner = formatEntityCode(StringUtils.removeEnd(inner, "IB"));
				if (!StringUtils.isEmpty(inner)) {
					return "";
				}
				value = new StringBuilder().append(value.substring(0, a))
						.append(value.substring(a2 + 1)).toString();
				a = value.indexOf("(");
			} else {
				a = -1;
			}
		}

		String[] parts = StringUtils.split(value, " 　\n\r，,、；\t;；：:");
		if (parts.length == 1) {
			String val = StringUtils.removeEnd(parts[0], "IB"); // 删除后缀
			int a2 = val.indexOf(".");
			if (a2 != -1) {
				String val2 = val.substring(0, a2);
				if (isEntityCode(val2)) {
					return val2;
				}
				return "";
			} else {
				if (isEntityCode(val)) {
					return val;
				}
				return "";
			}
		} else {
			int sep = ' ';
			// 含顿号时用顿号分隔，默认空格。
			if (value.contains("、")) {
				sep = '、';
			}
			for (int i = 0; i < parts.length; i++) {
				String val = StringUtils.removeEnd(parts[i], "IB"); // 删除后缀
				parts[i] = val;
				int a2 = val.indexOf(".");
				if (a2 != -1) {
					parts[i] = val.substring(0, a2);
				}
			}
			// Removes parts from the end so that removal does not shift the parts still to be
			// checked.
			for (int i = parts.length - 1; i > -1; i--) {
				if (!isEntityCode(parts[i])) {
					parts = (String[]) ArrayUtil.removeAt(parts, i);
				}
			}
			return StringUtils.join(parts, (char) sep);
		}
	}

	/**
	 * 处理Token值，移除空格、回车、制表符，合并为一个空格。
	 * 
	 * @param value
	 * @return
	 */
	public static String formatToken(String value) {
		// 首尾不需要空格，移除多个空格为1个。
		if (CLRString.indexOfAny(value, whitespaceChars) >= 0) {
			// Splits on spaces, tabs, CR and LF and rejoins with single spaces: " a  b\n" gives "a
			// b". Text without any listed whitespace is returned unchanged.
			StringBuilder sb = new StringBuilder();
			for (String s : StringUtils.split(value.trim(), " \t" + '\n'
					+ '\r')) {
				if (s.length() == 0)
					continue;
				sb.append(s).append(" ");
			}
			String s = sb.toString();
			sb.setLength(0);
			return CLRString.trim(s);
		}
		return value;
	}

	/**
	 * 处理实体名称：去掉括号内内容，以顿号连接。
	 * 
	 * @param value
	 * @return
	 */
	public static String formatEntityName(String value) {
		// Removes bracketed text, splits on the separators, keeps only the text after a half- or
		// full-width colon, drops two fixed venue names and joins the rest with "、". "名称：A B"
		// gives "A、B".
		if (StringUtils.isEmpty(value))
			return "";
		// 处理括号。
		value = StringUtils.replace(value, "（", "(");
		value = StringUtils.replace(value, "）", ")");

		// 去掉括号内部内容。
		int a = value.indexOf("(");
		while (a != -1) {
			int a2 = value.indexOf(")", a + 1);
			if (a2 > a) {
				value = new StringBuilder().append(value.substring(0, a))
						.append(value.substring(a2 + 1)).toString();
				a = value.indexOf("(");
			} else {
				a = -1;
			}
		}

		String[] parts = StringUtils.split(value, " 　\n\r，,、；\t;；");
		List<String> names = new ArrayList<String>();
		int spl = '、';
		for (int i = 0; i < parts.length; i++) {
			String val = parts[i];
			int a2 = val.indexOf(":");
			if (a2 != -1) {
				parts[i] = val.substring(a2 + 1).trim();
			} else {
				a2 = val.indexOf("：");
				if (a2 != -1) {
					parts[i] = val.substring(a2 + 1).trim();
				}
			}
			String n = parts[i];
			if (!StringUtils.isEmpty(n)) {
				if ("银行间市场".equals(n) || "上海证券交易所".equals(n)) {
					continue;
				}
				names.add(n);
			}
		}
		return StringUtils.join(names.toArray(new String[0]), (char) spl);
	}

	/**
	 * 测试辅助功能。
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		System.out
				.println(formatEntityCode("912312银行间市场 192122（银行间市场）"));

		for (String s : StringUtils.split("A|B,C", "|,")) {
			System.out.println(s);
		}
	}

	/**
	 * 运行时扩展参数集。
	 */
	private Map<String, Object> extraProperties;

	@Override
	public Object getParameterValue(String localName) {
		// Runtime parameters set through setParameter take precedence over template period dates.
		// An empty name gives "", and an unknown one gives null.
		if (StringUtils.isEmpty(localName))
			return "";
		// 优先级先取运行时参数
		if (extraProperties != null) {
			Object obj = extraProperties.get(localName);
			if (obj != null)
				return obj;
		}

		// 取模版中取参数，报告期
		if (_template != null) {
			XmtPeriodDate period = _template.getPeriodDate(localName);
			if (period != null && !StringUtils.isEmpty(period.getValue())) {
				return period.getValue();
			}
		}
		return null;
	}

	/**
	 * 设置扩展参数，允许在检查事件中访问参数。
	 * 
	 * @param name
	 *            参数名称。
	 * @param value
	 *            参数值，设置null删除参数。
	 */
	void setParameter(String name, Object value) {
		// A null value removes the parameter.
		if (extraProperties == null) {
			extraProperties = new HashMap<String, Object>();
		}
		if (value != null) {
			extraProperties.put(name, value);
		} else {
			extraProperties.remove(name);
		}
	}

	/**
	 * 清理状态，默认不做任何处理。
	 */
	void clearState() {
	}

	/**
	 * 从概念中创建Fact。<br>
	 * 注意返回的Fact已经添加到实例中。
	 * 
	 * @param concept
	 *            概念。
	 * @return Fact数据。
	 */
	Fact createFact2(XbrlConcept concept) {
		// The fact is appended to the instance root and indexed; a null concept gives null.
		if (concept != null) {
			Fact fact = instance.createFact(concept.getQName());
			instance.appendChild(fact);
			addFact(fact);
			return fact;
		}

		return null;
	}

	/**
	 * 合法选项或多选项值校验。<br>
	 * <p>
	 * 内置支持多选框选项校验，多个选项用短号、制表符方式隔开。
	 * </p>
	 * 
	 * @param c
	 *            控件。
	 * @param type
	 *            控件类型。
	 * @param fact
	 *            事实。
	 * @param value
	 *            选框选项文本或选项值（选项控件文本）。
	 */
	void validateSelectValue(IWordControl c, MapItemType type, Fact fact,
			String value) {

		// API长度校验
		if (_template != null && type != null && !StringUtils.isEmpty(value)
				&& type.containsKeyAction(KeyActionType.ApiLength)) {

			// Checks a value against the item's ApiLength rule and against its select options.
			// Multi-choice values pass when every '、' or tab part names an option, or starts with
			// an other-item option's text. A Word combined select uses the validOption flag left
			// by matchOptions. A value outside the options sends a SELECT_VALUE message at the
			// item's check level, with some exemptions in degrade mode.
			validateApiLength(type, fact, value);
		}

		if (_template != null && type != null && !StringUtils.isEmpty(value)
				&& !StringUtils.isEmpty(type.getSelectOptions())) {

			// Items whose option check level is Ignore skip option validation, but the ApiLength
			// check above has already run.
			if (type.getCheckOption() == CheckLevel.Ignore) {
				return;
			}
			// 去掉空格、换行
			value = CLRString.trim(value);
			if (StringUtils.isEmpty(value))
				return;
			// 有效选项校验
			if (!StringUtils.isEmpty(type.getSelectOptions())
					&& !StringUtils.isEmpty(value)) {
				if (_template != null) {
					XmtSelect select = _template.getOptions().getSelectById(
							type.getSelectOptions());
					if (select != null) {
						ControlType controlType = type.getControlType();

						boolean valid = select.isValidOption(value);
						// One fixed concept is always validated as a multiple choice.
						if (controlType != ControlType.MultipleCombobox
								&& "clcid-cgi:DongShiJianShiGaoJiGuanLiRenYuanZhiWu"
										.equals(type.getConcept())) {
							controlType = ControlType.MultipleCombobox;
						}
						// A custom checkbox whose value contains the select's separator, "、" or
						// "|" is validated as a multiple choice.
						if (!valid && controlType == ControlType.CustomCheckbox) {
							String sep = select.getOptionSeparator();
							if ((StringUtils.isEmpty(sep) || !StringUtils
									.contains(value, sep))
									&& !StringUtils.contains(value, "、")
									&& !StringUtils.contains(value, "|"))
								;
							else {
								controlType = ControlType.MultipleCombobox; // 内容包含分隔符
							}
						}
						// Removing every non-other option text and collapsing repeated "、" must
						// leave nothing, or only "、". Options "A" and "B" with value "A、B" leave
						// "、", which is valid.
						if (!valid
								&& (controlType == ControlType.CustomMultiCheck || controlType == ControlType.MultipleCombobox)) {
							String content = value;
							for (XmtOption op : select.getOptions()) {
								if (op.isOtherItem()) { // 其他项
									continue;
								}
								content = StringUtils.replace(content,
										op.getText(), "");
							}

							// 合并连续的分隔符
							while (true) {
								String s = StringUtils.replace(content, "、、",
										"、");
								if (StringUtils.equals(s, content)) {
									break;
								}
								content = s;
							}
							if (StringUtils.isEmpty(content)
									|| "、".equals(content)) {
								valid = true;
							}

							// 增加文本值校验。
							if (!valid) {
								// Otherwise each "、" part must equal an option's text or value, or
								// start with an other-item option's text.
								boolean foundError = false;
								String[] parts = StringUtils.split(value, '、');
								for (String part : parts) {
									boolean valid2 = false;
									for (XmtOption value2 : select.getOptions()) {
										if (StringUtils.equals(value2.getText(),
												part)
												|| StringUtils.equals(
														value2.getValue(), part)) {
											valid2 = true;
											break;
										} else {
											if (value2.isOtherItem()) {
												String t = value2.getText();
												if (part.startsWith(t)) {
													valid2 = true;
													break;
												}
											}
										}
									}
									if (!valid2) {
										foundError = true;
										break;
									}
								}
								valid = !foundError;
							}
						}

						// 兼容：可多选“\t”分隔
						if (!valid && value.contains("\t")
								&& type.getControlType() == ControlType.CustomCheckbox) {
							boolean foundError = false;
							String[] parts = StringUtils.split(value, '\t');
							for (String part : parts) {
								boolean valid2 = false;
								for (XmtOption value2 : select.getOptions()) {
									if (StringUtils.equals(value2.getText(),
											part)
											|| StringUtils.equals(
													value2.getValue(), part)) {
										valid2 = true;
										break;
									}
								}
								if (!valid2) {
									foundError = true;
									break;
								}
							}
							valid = !foundError;
						}

						// For combined selects the stored validOption attribute decides, replacing
						// the checks above.
						if (select.isCombined() && c != null) { // 验证结果
							String val = c.getDom().getAttributeValue(
									"validOption");
							valid = "true".equals(val);
						}

						// For the built-in applicability select, a check mark picks the answer and
						// writes it into the fact. "√适用□不适用" gives "true". "□适用√不适用" gives "false"
						// because "不适用" follows the mark and ends the text.
						if ("_buildInAppliance".equals(select.getId())  // 内置选项
								&& value.contains("不适用")
								&& value.contains("√")) {
							String a = CLRString.trimAll(value);
							int ia = a.indexOf("√");
							if ((ia + 4) <= a.length()) {
								String k = a.substring(ia + 1, ia + 3);
								String k2 = a.substring(ia + 1, ia + 4);
								if ("适用".equals(k)) {
									fact.setInnerText("true");
									valid = true;
								} else if ("不适用".equals(k2) && a.length() == (ia + 4)) {
									fact.setInnerText("false");
									valid = true;
								}
							}
						}

						// In degrade mode, "不适用" or "/", a value whose text before "*" is a valid
						// option, and currency-like values on currency items are not reported.
						if (!valid) {
							if (isDegraded()
									&& ("不适用".equals(value) || "/".equals(value))) {
								return;
							}
							// 增加根据固定值校验。
							if (isDegraded() && value.contains("*")) {
								String s0 = value.substring(0,
										value.indexOf("*"));
								if (!StringUtils.isEmpty(s0)) {
									if (select.isValidOption(s0)) {
										return;
									}
								}
							}

							// 降级时忽略币种类选项。
							String k = type.getKeyCode(KeyActionType.ContentType);
							if (isDegraded()
									&& ("currency".equals(k) || type.toString()
											.contains("币种"))
									&& (value.contains("币种")
											|| value.contains("其他") || value
												.contains("货币"))) {
								return;
							}

							String id = type.toString();
							StringBuilder msg = new StringBuilder();
							msg.append("“").append(id)
									.append("”【").append(value)
									.append("】不在下拉选项中，可能错误。");
							if (type.getControlType() == ControlType.CustomMultiCheck
									|| type.getControlType() == ControlType.MultipleCombobox) {
								msg.append("（可多选，各项之间使用短号分隔）");
							}

							String message = msg.toString();
							MsgLevel level = MsgLevel.Warning;
							switch (type.getCheckOption()) {
							case Error:
								level = MsgLevel.Error;
								break;
							case Fatal:
								level = MsgLevel.Fatal;
								break;
							default:
								break;
							}
							XbrlMessage m = new XbrlMessage("SELECT_VALUE",
									message, level, null);
							// The target fact lets sendMessage restore the original level for
							// items whose DegradeCheck is False.
							m.setTargetFact(fact); // 标记需要提交Fact。
							sendMessage(m);
						}
					}
				}
			}
		}
	}

	/**
	 * A spare root group with id "".
	 */
	CellGroupCopy emptyGroup = new CellGroupCopy(null);

	/**
	 * Read by findControl to get the control a fact came from.
	 */
	Map<Fact, IWordControl> controlByFact = new HashMap<Fact, IWordControl>();

	private String matchOptions(IWordControl control, String value,
			MapItemType fi, XdmElement de, GenericMutable<BigDecimal> total,
			XmtSelect ctrl) {
		// Matches a combined select. A single-choice item returns the first matching option's
		// value and marks the control's validOption as true. A multi-choice item returns the
		// original text and sets validOption only when every part matched. A matched option may
		// push type values and X or Y values into other concepts through applyTypeValue. total is
		// set to zero.
		total.value = BigDecimal.ZERO;
		String srcValue = value;

		MatchResult m = new MatchResult();
		m.setDTS(this.getTaxonomySet());
		m.setMapping(this.getMapping());

		XmtOption other = null;
		List<String> ss = new ArrayList<String>();
		ss.add(value);

		boolean single = fi.getControlType() != ControlType.MultipleCombobox
				&& fi.getControlType() != ControlType.CustomMultiCheck;

		if (!single) {
			ss.clear();
			// 多选时先取出文本中整体出现的选项，剩余部分再按顿号拆分
			if (value.contains("、")) {
				// Option texts that occur whole are pulled out first, so texts containing "、" are
				// not split. With option "A、B", the value "A、B、C" gives the parts "A、B" and "C"
				// once the leftover "、" is trimmed.
				for (XmtOption opt : ctrl.getOptions()) {
					if (StringUtils.isEmpty(opt.getFormat())) {
						String subs = StringUtils.replace(value, opt.getText(),
								"");
						if (!StringUtils.equals(value, subs)) {
							ss.add(opt.getText());
							value = subs;
						}
					}
				}
				String s = value;
				while (true) {
					s = StringUtils.replace(value, "、、", "、"); // 去掉多余的顿号
					if (StringUtils.equals(value, s)) {
						if (value.startsWith("、"))
							value = value.substring(1);
						if (value.endsWith("、"))
							value = value.substring(0, value.length() - 1);
						break;
					}
					value = s;
				}
			}
			for (String s : StringUtils.split(value, '、'))
				ss.add(s);
		}
		boolean ok = true;
		for (String s : ss) {
			boolean matched = false;
			for (XmtOption opt : ctrl.getOptions()) {
				// The other-item option is only remembered here and is tried after the regular
				// options, for this part and for every later part.
				if (opt.isOtherItem()) {
					other = opt;
					continue;
				}
				if (opt.isMatch(s, m)) {
					matched = true;
					if (!StringUtils.isEmpty(opt.getTypeValue())
							&& !StringUtils.isEmpty(opt.getTypeConcept())) {
						String[] concepts = StringUtils.split(
								opt.getTypeConcept(), '|');
						String[] values = StringUtils.split(
								opt.getTypeValue(), '|');

						for (int i = 0; i < concepts.length; i++) {
							String concept = concepts[i].trim();
							applyTypeValue(i < values.length ? values[i] : "",
									concept, control, fi, de, ctrl, m);
						}
					}

					if (!StringUtils.isEmpty(m.getX())
							&& !StringUtils.isEmpty(opt.getXConcept())) {
						applyConceptValues(opt.getXConcept(), m.getX(),
								control, m, fi, de, ctrl);
					}
					if (!StringUtils.isEmpty(m.getY())
							&& !StringUtils.isEmpty(opt.getYConcept())) {
						applyConceptValues(opt.getYConcept(), m.getY(),
								control, m, fi, de, ctrl);
					}

					if (single) {
						if (control != null)
							control.getDom().setAttribute("validOption", "true");
						return m.getValue();
					}
				}
			}
			if (other != null && other.isMatch(s, m)) {
				matched = true;
				if (!StringUtils.isEmpty(other.getTypeValue())
						&& !StringUtils.isEmpty(other.getTypeConcept())) {
					String[] concepts = StringUtils.split(
							other.getTypeConcept(), '|');
					String[] values = StringUtils.split(other.getTypeValue(),
							'|');

					for (int i = 0; i < concepts.length; i++) {
						String concept = concepts[i].trim();
						applyTypeValue(i < values.length ? values[i] : "",
								concept, control, fi, de, ctrl, m);
					}
				}
				if (!StringUtils.isEmpty(m.getX())
						&& !StringUtils.isEmpty(other.getXConcept())) {
					applyConceptValues(other.getXConcept(), m.getX(), control,
							m, fi, de, ctrl);
				}
				if (!StringUtils.isEmpty(m.getY())
						&& !StringUtils.isEmpty(other.getYConcept())) {
					applyConceptValues(other.getYConcept(), m.getY(), control,
							m, fi, de, ctrl);
				}
				if (single) {
					if (control != null)
						control.getDom().setAttribute("validOption", "true");
					return m.getValue();
				}
			}
			ok = ok && matched;
		}
		if (ok) {
			if (control != null)
				control.getDom().setAttribute("validOption", "true");
		}

		return srcValue;
	}

	boolean applyTypeValue(String value, String concept, IWordControl ctrl,
			MapItemType fi, XdmElement de, XmtSelect op, MatchResult m) {
		// Hook that matchOptions and applyConceptValues call to set a concept's value; it does
		// nothing here and returns false.
		return false;
	}

	private void applyConceptValues(String conceptValues, String mValue,
			IWordControl ctrl, MatchResult m, MapItemType fi, XdmElement de,
			XmtSelect op) {
		// Each '|' group is a '+' expression that ends in one applyTypeValue call. Concept names
		// contribute the matched value. Quoted literals are appended, numbers are added, and other
		// text is appended. With "c1+10" and matched value "5", c1 gives "5", then 10 is added, so
		// c1 receives "15". The last concept name in the group is the target.
		String[] ss = StringUtils.split(conceptValues, '|');
		String oldValue = mValue;
		for (int i = 0; i < ss.length; i++) {
			String concept = ss[i].trim();
			String[] vs = StringUtils.split(concept, '+');
			String value = "";
			Boolean valid = null;
			for (String v : vs) {
				if (this.getTaxonomySet().getConcept(v.trim()) != null) {
					concept = v;

					if (valid == null || valid
							|| Decimal.parse(oldValue) == null
							|| Decimal.parse(value) == null)
						value += oldValue;
					else
						value = Decimal.parse(value).add(Decimal.parse(oldValue)).toPlainString();
				} else if (v.startsWith("'") || v.startsWith("\"")) {
					valid = true;
					String s = v;
					if (v.charAt(0) == v.charAt(v.length() - 1))
						s = v.substring(1, v.length() - 1);
					value += s;
				} else if (Decimal.parse(v.trim()) != null) {
					valid = false;
					if (StringUtils.isEmpty(value))
						value = v.trim();
					else if (Decimal.parse(value) == null)
						value += v;
					else
						value = Decimal.parse(value).add(Decimal.parse(v.trim())).toPlainString();
				} else {
					valid = true;
					value += v;
				}
			}
			applyTypeValue(value, concept, ctrl, fi, de, op, m);
		}
	}

	void checkColumnLengths() {
		// Compares fact texts with the database column sizes in the template's store metadata.
		// Strings longer than the type length are warned about. For numbers, the integer digits
		// plus the decimals (capped at the allowed decimals) are compared with the type length,
		// and excess decimals get their own warning. Errors are logged.
		try {
			if (_template == null)
				return;
			StoreMeta sm = _template.getStoreMeta();
			if (sm == null || sm.getStoreDates() == null
					|| sm.getStoreDates().size() == 0)
				return;
			TaxonomySet dts = this.instance.getOwnerDTS();
			for (StoreMeta c : sm.getStoreDates()) {
				if (StringUtils.isEmpty(c.getConcept())
						|| c.getTypeLength() <= 0)
					continue;
				XbrlConcept xc = dts.getConcept(c.getConcept());
				if (xc == null)
					continue;
				QName qName = xc.getQName();
				List<Fact> facts = this.factsByName.get(qName);
				if (facts == null)
					continue;
				boolean stringItem = xc.isStringItem();
				boolean simpleNumeric = xc.isSimpleNumeric();
				for (Fact f : facts) {
					String s = f.getInnerText();
					if (s != null)
						s = s.trim();
					if (s == null || StringUtils.isEmpty(s))
						continue;
					if (stringItem) {
						if (c.getTypeLength() == -1) // 不检查
							continue;
						if (c.getTypeLength() >= s.length())
							continue;
						XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
								"“" + this.getLabel(f) + "”的内容长度超过数据库指定长度("
										+ c.getTypeLength() + ")", MsgLevel.Warning,
								null);
						msg.setTargetFact(f);
						this.sendMessage(msg);
					} else if (simpleNumeric && c.getTypeLength() > 0) {
						// "123456789.123" with length 10 and 2 decimals counts 9 + 2 = 11 > 10, so
						// it is warned about; its 3 decimals exceed 2, so it also gets the second
						// warning.
						String[] ss = StringUtils.split(s, '.');
						int l1 = ss[0].length();
						int l2 = ss.length == 2 ? ss[1].length() : 0;
						if (l2 > c.getTypeDecimals())
							l2 = c.getTypeDecimals();
						if (l1 + l2 > c.getTypeLength()) {
							XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
									"“" + this.getLabel(f) + "”的内容长度超过数据库指定长度("
											+ c.getNumberLength() + ")" + s,
									MsgLevel.Warning, null);
							msg.setTargetFact(f);
							this.sendMessage(msg);
						}
						
						if (ss.length == 2 && ss[1].length() > c.getTypeDecimals()) {
							XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
									"“" + this.getLabel(f) + "”的小数位数超过数据库指定长度("
											+ c.getNumberLength() + ")" + s,
									MsgLevel.Warning, null);
							msg.setTargetFact(f);
							this.sendMessage(msg);
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.error("compare db col length", e);
		}
	}


	void checkDuplicateNames(Map<IMapInfo, List<Fact>> items) {
		// Within each NoAllowRepeat tuple's fact list, rooted facts carrying that tuple's tag must
		// have distinct trimmed texts. Each repeat after the first is warned about.
		for (Map.Entry<IMapInfo, List<Fact>> e : items.entrySet()) {
			List<String> vals = new ArrayList<String>();
			for (Fact f : e.getValue()) {
				if (f != null && f.isRooted()) {
					if (StringUtils.equals(f.getAttributeValue("tag",
							"http://www.gbicc.net"), e.getKey().getName())) {
						if (f != null && !vals.contains(f.getInnerText().trim())) {
							vals.add(f.getInnerText().trim());
						} else if (f != null && vals.contains(f.getInnerText().trim())) {
							XbrlMessage msg = new XbrlMessage(
									"COMMON",
									"“" + this.getLabel(f)
											+ "”同一组时期下，名称不可重复，请重新填写:" + f.getInnerText().trim(),
									MsgLevel.Warning, null);
							msg.setTargetFact(f);
							this.sendMessage(msg);
						}
					}
				}
			}
		}
	}

	XbrlConcept findConcept(DocumentMapping mapping, String conceptName) {
		// Looks the concept up only in the instance's DTS by name; null when it is unknown.
		XbrlConcept c = this.instance.getOwnerDTS().getConcept(conceptName);
		if (c != null)
			return c;

		return null;
	}

	private void validateApiLength(MapItemType fi, Fact f, String innerText) {
		try {
			// The ApiLength key code has the forms VARCHAR(n), NUMBER(p,s), DATE or BOOL. A
			// leading "?" lowers the Error to a Warning. Texts over 20 characters are shortened
			// with "..." in messages, and errors are logged.
			String apsVal = fi.getKeyCode(KeyActionType.ApiLength);
			if (apsVal == null || apsVal.length() == 0
					|| StringUtils.isEmpty(innerText))
				return;
			boolean nil = apsVal.startsWith("?");
			if (nil)
				apsVal = apsVal.substring(1);
			String innerTextShort = innerText;
			if (innerTextShort.length() > 20)
				innerTextShort = innerTextShort.substring(0, 20) + "...";
			if (apsVal.contains("VARCHAR")) {
				int p1 = apsVal.indexOf("(");
				int p2 = apsVal.indexOf(")", p1 + 1);
				if (p1 == -1 || p2 <= p1) {
					logger.warn("错误的Api长度配置：" + apsVal + "@" + fi.getName());
					return;
				}
				// A length that cannot be read gives -1, which disables the check.
				int len = Int32.parse(apsVal.substring(p1 + 1, p2), -1);
				if (len > 0 && innerText.length() > len) {
					MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
					String msg = fi.toString() + "[" + innerTextShort + "]"
							+ "超过指定长度(限定" + len + "个字符)";
					this.sendMessage(new XbrlMessage("SELECT_VALUE", msg, ml,
							null), false);
				}
			} else if (apsVal.contains("NUMBER")) {
				int p1 = apsVal.indexOf("(");
				int p2 = apsVal.indexOf(")", p1 + 1);
				if (p1 == -1 || p2 <= p1) {
					logger.warn("错误的Api长度配置：" + apsVal + "@" + fi.getName());
					return;
				}
				String[] ss = StringUtils.split(apsVal.substring(p1 + 1, p2),
						',');
				// For NUMBER(10,2), "12345678901.5" counts 11 integer digits plus 2 allowed
				// decimals = 13 > 10, which is an error. Its single decimal is also short of the 2
				// required.
				int len = Int32.parse(ss[0].trim(), 0);
				int len2 = ss.length == 2 ? Int32.parse(ss[1].trim(), 0) : 0;
				String s2 = innerText;
				String[] numSS = StringUtils.split(s2, '.');
				int len3 = numSS.length == 2 ? numSS[1].length() : 0;
				int totalLenght = len2 + numSS[0].length();
				if (len > len2) {
					if (totalLenght > len) {
						MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
						String msg = fi.toString() + "[" + innerTextShort + "]"
								+ "长度不符合指定要求(总长度不超过" + len + ")";
						this.sendMessage(
								new XbrlMessage("SELECT_VALUE", msg, ml, null),
								false);
					}
				}

				if (numSS.length == 2 && len2 > len3) {
					MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
					String msg = fi.toString() + "[" + innerText + "]"
							+ "小数位数不符合指定要求(应为" + len2 + "位小数)";
					this.sendMessage(
							new XbrlMessage("SELECT_VALUE", msg, ml, null),
							false);
				}
			} else if (apsVal.contains("DATE")) {
				try {
					// A date is accepted as an xs:date or an xs:dateTime.
					Date.parseDate(f.getInnerText().trim());
				} catch (DateTimeException e) {
					try {
						DateTime.parseDateTime(f.getInnerText().trim());
					} catch (DateTimeException e1) {
						MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
						String msg = fi.toString() + "[" + innerTextShort + "]"
								+ "应为日期格式";
						this.sendMessage(new XbrlMessage("SELECT_VALUE", msg,
								ml, null), false);
					}
				}
			} else if (apsVal.contains("BOOL")) {
				String b = f.getInnerText().trim();
				// Only "true", "false", "1" and "0" count as valid logical values.
				if (!"true".equals(b) && !"false".equals(b) && !"1".equals(b)
						&& !"0".equals(b)) {
					MsgLevel ml = nil ? MsgLevel.Warning : MsgLevel.Error;
					String msg = fi.toString() + "[" + innerTextShort + "]"
							+ "应为有效的逻辑值";
					this.sendMessage(new XbrlMessage("SELECT_VALUE", msg, ml,
							null), false);
				}
			}
		} catch (Throwable e) {
			logger.error("Validate ApiLenght Error: ", e);
		}
	}

	public ServerContext getServerContext() {
		return serverContext;
	}

	IWordControl findControl(Fact f) {
		return f != null ? this.controlByFact.get(f) : null;
	}

	/*
	 * 文件 XbrlBuilderBase.java。
	 */

	public String executeFormula(String xpath, String value, IMapInfo item) {
		// Evaluates a compiled XPath of the mapping. The variable "value" is bound to the given
		// text. Other variables come from template property values, then from the target fact of a
		// same-named content control in the active document. Any unbound variable gives null, and
		// otherwise the first result's string is returned.
		ControlFormulaContext fcontext = mapping.compileXPath(xpath, item);
		if (fcontext == null || fcontext.getCompiledExpression() == null) {
			logger.error("item.xpath = null" + item + " " + xpath);
			return null;
		}
		try {
			Expression exp = fcontext.getCompiledExpression();
			boolean success = true;
			for (String vname : fcontext.getVariables()) {
				if ("value".equals(vname)) {
					exp.bindVariable(IQName.get(vname), new SingleString(value));
					continue;
				}
				ResultSequence v2 = getActiveTemplate()
						.getPropertyXPathValue(vname);
				if (v2 == null) {
					// 变量值可能存储在内容控件中。
					IWordControl cc = this._activeDocument
							.getContentControlFromName(vname);
					if (cc != null && cc.getTargetFact() != null) {
						String value2 = cc.getTargetFact().getInnerText();
						v2 = new ResultSequence();
						v2.addItem(new SingleString(value2));
					}
				}
				if (v2 == null) {
					logger.warn("xpath variable value not found: " + vname
							+ " xpath: " + xpath + " " + item);
					success = false;
					break;
				}
				exp.bindVariable(IQName.get(vname), v2);
			}
			if (!success) {
				return null;
			}
			// Evaluated with no context item.
			exp.setCurrentItem(null);
			ItemSequence rs = exp.evaluate();
			if (rs.moveToNextItem()) {
				return rs.getString();
			}
		} catch (Throwable e) {
			logger.error("execute formula " + xpath, e);
		}
		return null;
	}

	boolean isCurrencyName(String value) {
		// A leading "其中：" or "其中:" is removed before the checks. The text counts as a currency
		// name when it is a known name or alias, ends in a common currency word or contains "币种",
		// matches a suffix in either direction, is known to the repository, starts with a region
		// name, or fuzzily matches an entry.
		value = CLRString.trimAll(value);
		if (value.startsWith("其中：") || value.startsWith("其中:")) {
			value = value.substring(3);
		}
		if (!StringUtils.isEmpty(getDefaultCurrencyCode(value))) {
			return true;
		}
		if (value.endsWith("元") || value.endsWith("卢布") || value.endsWith("卢比")
				|| value.endsWith("镑") || value.endsWith("盾")
				|| value.endsWith("币") || value.contains("币种")) {
			return true;
		}
		String[] suffixs = getCurrencySuffix();
		if (suffixs != null && suffixs.length > 0) {
			for (String s : suffixs) {
				// The match works both ways: the value may end with the suffix, or the suffix may
				// end with the value.
				if (value.endsWith(s) || (!value.isEmpty() && s.endsWith(value))) {
					return true;
				}
			}
		}
		Repository db = getServerContext() != null ? getServerContext().getRepository() : null;
		if (db != null) {
			String name = db.getCurrencyCode(value, null);
			if (!StringUtils.isEmpty(name)) {
				return true;
			}
		}
		if (isIncludeCountryName(value)) {
			return true;
		}
		if (getFuzzyCurrency(value, null) != null)
			return true;
		return false;
	}

	void addCollectedName(String name) {
		// Collected names reach the formula processor as REQUIRE_TWO_SIDE_VAL_ASSERTION_IDS in
		// runValidation; empty names are ignored.
		if (!StringUtils.isEmpty(name)) {
			assertionIds.add(name);
		}
	}
}
