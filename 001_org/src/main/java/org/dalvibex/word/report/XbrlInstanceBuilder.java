package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.gbicc.xbrl.core.Arc;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Footnote;
import net.gbicc.xbrl.core.FootnoteLink;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdContentControlType;
import org.dalvibex.word.tagging.WdPlaceholderText;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.ItemComparator;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.MutableString;
import system.qizx.api.QName;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import net.gbicc.xbrl.core.XbrlMessage;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.TupleUsage;
import system.lang.GenericMutable;
import system.qizx.xdm.IQName;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.utils.Decimal;
import system.qizx.api.DataModelException;
import system.xml.schema.XmlSchema;
import org.apache.commons.lang3.SystemUtils;
import org.dalvibex.word.tagging.VerticalMergeType;
import java.util.regex.Matcher;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapMultiple;
import system.xml.XmlBoolean;
import java.util.Comparator;
import java.util.Set;
import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Pair;
import org.dalvibex.word.tagging.html.HtmlJsoupConverter;
import system.lang.Int32;
import java.util.Collections;
import java.util.Iterator;
import net.gbicc.xbrl.core.XbrlHelper;
import org.dalvibex.word.common.protocol.WdDataResponse;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.core.AxisSmartTagging;
import org.dalvibex.word.template.XmtParameter;
import org.dalvibex.word.template.XmtParameters;
import org.dalvibex.word.template.XmtUserDefinedItem;
import org.dalvibex.word.template.mapping.NamespaceDeclare;
import org.dalvibex.word.template.mapping.RepeatType;
import org.dalvibex.word.template.XmtBidirectional;
import org.dalvibex.word.template.mapping.MapAxisTuple;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.utils.OrderedList;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.TaggingType;
import net.gbicc.xbrl.core.XbrlEnviroment;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.TupleCheckType;
import system.text.Html2Text;
import system.xmlmind.util.ArrayUtil;
import java.math.RoundingMode;
import org.apache.commons.text.StringEscapeUtils;
import system.qizx.xdm.XdmComment;
import org.dalvibex.word.template.mapping.SimpleRule;
import system.qizx.api.Node;
import system.qizx.xdm.XdmDocument;
import java.io.IOException;
import java.io.InputStream;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.tagging.WdColumn;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.IItemRegion;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapType;
import system.io.IOHelper;
import net.gbicc.xbrl.core.Loc;
import org.dalvibex.word.report.TableHelper.NoteEntry;
import org.dalvibex.word.report.TableHelper.NoteGroup;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.MapDimension;
import org.dalvibex.word.tagging.KeepColumnControlType;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.template.mapping.AxisType;
import org.dalvibex.word.utils.DomComparator;
import java.io.File;
import org.dalvibex.word.tagging.WdCellControl;
import org.dalvibex.word.tagging.core.StringCache;
import org.dalvibex.word.tagging.core.SynonymData;
import org.dalvibex.word.template.custom.StdDocument;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.MandatoryType;
import org.dalvibex.word.template.mapping.TableLockType;
import org.dalvibex.word.template.mapping.CRange;
import org.dalvibex.word.template.mapping.CRangeType;
import org.dalvibex.word.template.mapping.CompiledExpression;
import org.dalvibex.word.template.mapping.ExecutionContext;
import org.dalvibex.word.template.mapping.IComboBoxControlRange;
import org.dalvibex.word.template.mapping.Parser;
import org.dalvibex.word.template.mapping.RpnOperand;
import org.dalvibex.word.template.MatchResult;
import system.qizx.xdm.XQName;
import org.dalvibex.word.report.data.DividenPlan;
import org.dalvibex.word.report.data.DividendTextBlockProcessor;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import net.gbicc.xbrl.core.messages.CalcDetail;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.utils.CellValue;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

    static class ControlRowPair {
        private final WdContentControl control;
        private final WdRow row;

        WdContentControl getControl() {
            return this.control;
        }

        WdRow getRow() {
            return this.row;
        }

        ControlRowPair(WdContentControl control1, WdRow row) {
            this.control = control1;
            this.row = row;
        }
    }

    /**
     * Equality is by identity of both the tuple and the table, and the table may be null. The
     * tuple must not be null because hashCode dereferences it. Instances serve as keys in
     * pendingTuples and flushedTuples.
     */
    static class TupleTable {
        private final VirtualTuple tuple;
        private final WdTable table;

        VirtualTuple getTuple() {
            return this.tuple;
        }

        WdTable getTable() {
            return this.table;
        }

        TupleTable(VirtualTuple tuple1, WdTable table) {
            this.tuple = tuple1;
            this.table = table;
        }

        @Override
        public int hashCode() {
            return this.tuple.hashCode() * 31 + (this.table != null ? this.table.hashCode() : 0);
        }

        @Override
        public boolean equals(Object v) {
            if (!(v instanceof TupleTable)) {
                return false;
            }
            TupleTable other = (TupleTable) v;
            if (other.table == this.table && other.tuple == this.tuple) {
                return true;
            }
            return false;
        }
    }

    static final class ElementSpan {
        int rowIndex;
        int columnIndex;
        XdmElement element;
    }
    private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
    private WdApplication application = new WdApplication();
    String baseName;
    private boolean asyncJumpOrColor;
    private MutableString textBuffer = new MutableString();
    /**
     * This is the same expression as footnoteMarkerRegex.
     */
    private final Pattern NOTE_PATTERN = Pattern.compile("(\\[\u6ce8\\])|(\u6ce8\\d{1,})|(\\[\u6ce8\\d{1,}\\])");
    private boolean negated;
    private HashSet<String> seenKeys = new HashSet<>();
    private ItemComparator comparator = new ItemComparator(numberBuffer);
    private HashSet<IWordControl> controlsWithTarget = new HashSet<>();
    private HashSet<Fact> visitedFacts = new HashSet<>();
    boolean addTagAttribute;
    private boolean outputComments;
    private boolean overrideTargetFact;
    private XbrlUsage usage;
    private boolean checkPrecision;
    private OpenXmlValidator buildState;
    private Boolean cachedResult;
    private HashSet<XdmNode> processedNodes = new HashSet<>();
    private SectionCustomInfo sectionCustomInfo;
    private boolean foreignDocument;
    final Map<Fact, String[]> factAttributes = new HashMap<>();
    private String[] currentValues;
    private Map<ITuple, TupleKey> tupleKeys = new HashMap<>();
    private Map<ITuple, Fact> tupleFacts = new HashMap<>();
    PrefixLocalName prefixLocalName = new PrefixLocalName();
    private boolean checkMonetaryWarning;
    private boolean checkIntegerLength;
    private boolean checkItemMaxValue;
    private BigDecimal maxValue = BigDecimal.ZERO;
    private XdmNode anchorNode;
    private Map<TupleTable, TupleTable> pendingTuples = new LinkedHashMap<>();
    private HashSet<TupleTable> flushedTuples = new HashSet<>();
    private TupleCountValidator tupleCountValidator;
    private Map<String, Footnote> footnotesById = new HashMap<>();
    private Map<XdmElement, TableHelper.NoteGroup> notesByTable = new HashMap<>();
    private FootnoteLink footnoteLink = null;
    private String footnoteMarkerRegex = "(\\[\u6ce8\\])|(\u6ce8\\d{1,})|(\\[\u6ce8\\d{1,}\\])";
    private Pattern footnoteMarkerCompiled = Pattern.compile(this.footnoteMarkerRegex);
    private TableHelper tableHelper;
    private Map<String, Arc> arcsByKey = new HashMap<>();
    Map<String, List<String>> conceptNames = new HashMap<>();
    RetaggingContext retaggingContext = new RetaggingContext();
    private Map<Fact, XdmElement> factElements = new HashMap<>();
    private List<SectionInstance> compareTasks = new ArrayList<>();
    boolean dirty;
    private Map<String, ElementSpan> cellMap;
    private Map<String, ElementCollection> contentCache;
    private XdmElement activeElement;
    private List<IWordControl> controlList;
    private Map<XdmElement, RepeatableChapterAxisValue> axisValues;
    private static int[] controlTypeOrdinals;
    private static int[] periodTypeOrdinals;
    private static int[] contentTypeOrdinals;
    private static int[] itemCellTypeOrdinals;

    public XbrlInstanceBuilder(WordReport report, XbrlInstance instance) {
        super(report, instance);
        this._report = report;
        setXbrlInstance(instance);
        this._dts = instance != null ? instance.getOwnerDTS() : null;
        this._template = report.getTemplate();
    }

    @Override
    public TaxonomySet getTaxonomySet() {
        return this._dts;
    }

    /**
     * Returns the text a control contributes to its fact. Text that only shows the placeholder, or
     * a short not-applicable marker on a numeric or date concept, comes back as "". When the
     * owning cell disagrees with the control, the mismatch is recorded in info and the cell text
     * is returned.
     */
    private String readControlValue(IWordControl control, XbrlConcept concept, ContentOutControlInfo info, MapItemType type) {
        // Picture controls return straight away with the saved image, so none of the text cleanup
        // below applies to them.
        if (type != null && type.getControlType() == ControlType.Picture && control.getControlType() == WdContentControlType.wdContentControlPicture) {
            return saveDrawingImage(control);
        }
        String value = null;
        boolean isSpecialConcept = false;
        // Numeric, date, datetime and boolean concepts leave value null here, so they read the
        // plain range text further down. They are also treated more strictly as empty later on.
        if (concept != null) {
            if (concept.isNumeric() || concept.isTypeOf(ConceptType.DateTimeItem) || concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.BooleanItem)) {
                isSpecialConcept = true;
            } else if (type != null) {
                switch (type.getControlType()) {
                    case Combobox:
                    case CustomCheckbox:
                        String rawText = control.toText(type);
                        // Text containing a tab is only trimmed at its ends; trimAll is applied
                        // only to tab-free text.
                        if (StringUtils.contains(rawText, "\t")) {
                            value = CLRString.trim(rawText);
                        } else {
                            value = CLRString.trimAll(rawText);
                        }
                        break;
                    case TextArea:
                    case Text:
                    case CellText:
                    case Input:
                    case CellInput:
                        value = control.toText(type);
                        break;
                    default:
                        // IsRichFormat records whether HTML or plain text was returned, so the
                        // caller knows how to read the value.
                        info.IsRichFormat = control.isRichFormat();
                        if (info.IsRichFormat) {
                            value = control.toHtml();
                        } else {
                            value = control.toText(type);
                        }
                        break;
                }
            } else {
                info.IsRichFormat = control.isRichFormat();
                if (info.IsRichFormat) {
                    value = control.toHtml();
                } else {
                    value = control.toText(type);
                }
            }
        }
        // This is reached when the concept is null, when the concept is special, or when the
        // switch produced nothing.
        if (value == null) {
            value = getControlPlainText(control);
        }
        String text = value;
        WdPlaceholderText placeholderText = control.getPlaceholderText();
        String plcTxtValue = placeholderText != null ? placeholderText.getValue() : "";
        // Text identical to the placeholder means the control was never filled in. A missing
        // placeholder compares as "", which an empty value would also match.
        if (placeholderText != null && plcTxtValue != null && plcTxtValue.equals(value)) {
            text = "";
        } else if ((isSpecialConcept || (!StringUtils.isEmpty(text) && text.length() <= 4 && control.isShowingPlcHdr())) && StringUtils.isEmpty(trim(text))) {
            text = "";
        }
        if (isSpecialConcept && !StringUtils.isEmpty(text)) {
            // The listed character is stripped from special-concept values before they are
            // formatted.
            text = StringUtils.remove(text, "\u3000");
        }
        // The value is cross-checked against the whole cell only for content controls without
        // select options. The control must also be the sole control in its cell.
        if ((control instanceof WdContentControl) && concept != null && info.Mapping != null && StringUtils.isEmpty(info.Mapping.getSelectOptions())) {
            WdCell cell = control.getParentCell();
            ControlType ct = info.Mapping.getControlType();
            if (cell != null && (concept.isNumeric() || ct == ControlType.CellText || ct == ControlType.CellRichText || ct == ControlType.CellInput)) {
                if (cell.isSingleControl(type)) {
                    String cellText = getRangeText(new WdRange(cell));
                    if (!StringUtils.isEmpty(plcTxtValue)) {
                        // The placeholder is removed from the cell text so that an unfilled
                        // placeholder is not taken as cell content.
                        cellText = StringUtils.replace(cellText, plcTxtValue, "");
                    }
                    String trimmedText = cellText.trim();
                    // If the cell disagrees, the cell text wins. For numbers this happens only
                    // when the cell text is a decimal, and it is flagged as an Error with IsDiff
                    // false. Other concepts get a Warning with IsDiff true.
                    if (!StringUtils.equals(text, trimmedText) && !StringUtils.equals(value, trimmedText)) {
                        if (concept.isNumeric()) {
                            // For a percent item, a control reading "12.5" inside a cell reading
                            // "12.5%" is not a mismatch.
                            if (StringHelper.isDecimal(trimmedText) && (!type.isPercentItem() || !trimmedText.equals(String.valueOf(text) + "%"))) {
                                info.ControlValue = text;
                                info.CellValue = trimmedText;
                                info.Level = MsgLevel.Error;
                                info.IsDiff = false;
                                text = trimmedText;
                            }
                        } else {
                            info.ControlValue = text;
                            info.CellValue = trimmedText;
                            info.Level = MsgLevel.Warning;
                            info.IsDiff = true;
                            text = trimmedText;
                        }
                    }
                }
            }
        }
        // Short markers (under 10 characters) on numeric or date concepts become empty. Real
        // values that long are left untouched.
        if (concept != null && !StringUtils.isEmpty(text) && text.length() != 0 && text.length() < 10 && (concept.isNumeric() || concept.isSimpleNumeric() || concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.DateTimeItem))) {
            String trimmed = text.trim();
            if ("/".equals(trimmed) || "\u2014".equals(trimmed) || "-".equals(trimmed) || "\u4e0d\u9002\u7528".equals(trimmed) || "\u65e0".equals(trimmed)) {
                text = "";
            }
        }
        return text;
    }

    private static String getControlPlainText(IWordControl control) {
        return getRangeText(control.getRange());
    }

    private static String getRangeText(WdRange range) {
        return range.ToText();
    }

    /**
     * Targets and values are split on '|' and paired by position. For example, targets "a|b" with
     * values "1" give a=1 and b="".
     */
    private boolean matchOptionTargets(IWordControl control, MapSection section, DocumentMapping mapping) {
        String[] ts = StringUtils.split(section.getOptionTargetConcept(), '|');
        String[] tvs = StringUtils.split(section.getOptionTargetConceptValue(), '|');
        if (tvs == null) {
            tvs = new String[0];
        }
        boolean matched = false;
        for (int i = 0; i < ts.length; i++) {
            // A target with no matching value gets "", which yields a nil fact.
            String tv = "";
            if (i < tvs.length) {
                tv = tvs[i];
            }
            boolean ok = matchOptionTarget(control, section, mapping, ts[i], tv);
            matched = matched && ok;
        }
        return matched;
    }

    /**
     * Creates a fact for one option target, adds it to the instance and resolves duplicates
     * against existing facts. Returns false only for an empty target or an unknown concept.
     */
    private boolean matchOptionTarget(IWordControl control, MapSection section, DocumentMapping mapping, String target, String tvalue) {
        if (StringUtils.isEmpty(target)) {
            return false;
        }
        XbrlConcept concept = getTaxonomySet().getConcept(target);
        if (concept == null) {
            return false;
        }
        String targetValue = tvalue;
        if (concept != null) {
            // The value is formatted for the concept before the nil checks below, so the formatted
            // result decides nil-ness.
            targetValue = formatValue(targetValue, concept, null, null, this._isApp);
        }
        QName qName = concept.getQName();
        Fact targetFact = this.instance.createFact(qName);
        targetFact.setInnerText(targetValue);
        if (!concept.isTypeOf(ConceptType.StringItem) && (targetValue == null || targetValue.length() == 0)) {
            targetFact.setNil(true);
        }
        if (this.addTagAttribute || this.outputComments) {
            setTagAttribute(targetFact, section.name);
        }
        if (concept != null) {
            try {
                // The default context is picked from the period type only when none is set; other
                // period types leave contextRef empty. Exceptions are logged and the fact is still
                // added.
                if (StringUtils.isEmpty(targetFact.getAttributeValue(QNameConstants.contextRef))) {
                    switch (concept.getPeriodType()) {
                        case Instant:
                            targetFact.setContextRef(this.ctxIdThisPeriodEnd);
                            break;
                        case Duration:
                            targetFact.setContextRef(this.ctxIdThisPeriod);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                LoggingService.Error(e);
            }
            if (concept.isNumeric()) {
                if (!StringUtils.isEmpty(targetValue)) {
                    // Nil numeric facts get a unit but no decimals attribute.
                    targetFact.setAttribute("decimals", decimalsFor(targetFact.getInnerText(), BigDecimal.ZERO));
                }
                if (concept.isMonetaryItem()) {
                    targetFact.setUnitRef(this.monetaryUnitId);
                } else if (concept.isSharesItem()) {
                    targetFact.setUnitRef(this.sharesUnitId);
                } else {
                    targetFact.setUnitRef(this.pureUnitId);
                }
            }
            if (StringUtils.isEmpty(targetValue)) {
                targetFact.setNil(true);
            }
            this.instance.appendChild(targetFact);
            this.controlByFact.put(targetFact, control);
            // An existing nil fact is replaced by the new one. An existing non-nil fact is kept
            // and the new fact is removed. A differing value is recorded as a DuplicateSubItem,
            // while an identical value is dropped silently.
            Fact existingFact = findDuplicateFact(targetFact);
            if (existingFact == null) {
                addFact(targetFact);
            } else if (existingFact.isNil()) {
                if (existingFact.getParent() != null) {
                    existingFact.getParent().removeChild(existingFact);
                }
                removeFact(existingFact);
                addFact(targetFact);
            } else {
                if (!targetFact.getInnerText().equals(existingFact.getInnerText())) {
                    DuplicateItem di = this._duplicateItems.get(existingFact);
                    if (di == null) {
                        di = new DuplicateItem(existingFact, null, XdmHelper.getContentPriority(existingFact));
                        this._duplicateItems.put(existingFact, di);
                    }
                    di.getSubItems().add(new DuplicateSubItem(targetFact));
                }
                this.instance.removeChild(targetFact);
            }
            return true;
        }
        return false;
    }

    /**
     * Every catalog tag is processed even after one fails. The result is false if any tag failed
     * or was empty.
     */
    private boolean createTupleFacts(ITuple tuple, Fact tupleFact, DocumentMapping mapping) {
        boolean isOk = true;
        if (!StringUtils.isEmpty(tuple.getCatalogConcept())) {
            // Tags are also split on spaces, but values are not, so a value may contain spaces.
            // Tags and values are paired by position, and missing values become "".
            String[] macroTag = StringUtils.split(tuple.getCatalogConcept(), "; \uff1b|");
            String macroValues = tuple.getCatalogConceptValue();
            if (macroValues == null) {
                macroValues = "";
            }
            String[] macroValues2 = StringUtils.split(macroValues, ";\uff1b|");
            for (int i = 0; i < macroTag.length; i++) {
                String mv = "";
                if (i < macroValues2.length) {
                    mv = macroValues2[i];
                }
                // The call comes before && isOk so that a previous failure does not skip the
                // remaining tags.
                isOk = createTupleFact(tuple, tupleFact, mapping, macroTag[i], mv) && isOk;
            }
            return isOk;
        }
        return isOk;
    }

    /**
     * Creates one catalog fact inside tupleFact. An unknown concept is reported as a missing
     * element of the tuple and returns false.
     */
    private boolean createTupleFact(ITuple tuple, Fact tupleFact, DocumentMapping mapping, String macroTag, String macroValue) {
        if (StringUtils.isEmpty(macroTag)) {
            return false;
        }
        XbrlConcept concept = getTaxonomySet().getConcept(macroTag);
        if (concept == null) {
            reportMissingElement(macroTag, tuple.getName());
            return false;
        }
        String v = macroValue;
        if (concept != null) {
            v = formatValue(v, concept, null, null, this._isApp);
        }
        // Borrow the context settings of the first child item with a matching content and period type.
        MapItemType baseMapType = null;
        if (tuple.getChildren() != null) {
            for (IMapInfo child : tuple.getChildren()) {
                if (!(child instanceof MapItemType)) {
                    continue;
                }
                MapItemType mapItemType = (MapItemType) child;
                if (mapItemType != null) {
                    XbrlConcept aspect = getTaxonomySet().getConcept(mapItemType.getConcept());
                    if (aspect != null && aspect.getContentType() == concept.getContentType() && aspect.getPeriodType() == concept.getPeriodType()) {
                        // The child is cloned with its period reference and extended concept
                        // cleared. The built context therefore takes the child's other settings
                        // but not those two.
                        baseMapType = (MapItemType) mapItemType.clone();
                        if (baseMapType != null) {
                            baseMapType.setPeriodRef(null);
                            baseMapType.setExtendConcept(null);
                        }
                        break;
                    }
                }
            }
        }
        Fact f = this.instance.createFact(concept.getQName());
        f.setInnerText(v);
        if (!concept.isTypeOf(ConceptType.StringItem) && (v == null || v.length() == 0)) {
            f.setNil(true);
        }
        if (this.addTagAttribute || this.outputComments) {
            setTagAttribute(f, tuple.getName());
        }
        if (concept != null) {
            try {
                if (baseMapType != null) {
                    String contextRef = getContextBuilder(this.mapping).build(concept, baseMapType);
                    if (!StringUtils.isEmpty(contextRef)) {
                        f.setContextRef(contextRef);
                    }
                }
                // This fallback applies when no child matched or the builder returned an empty
                // context.
                if (StringUtils.isEmpty(f.getAttributeValue(QNameConstants.contextRef))) {
                    switch (concept.getPeriodType()) {
                        case Instant:
                            f.setContextRef(this.ctxIdThisPeriodEnd);
                            break;
                        case Duration:
                            f.setContextRef(this.ctxIdThisPeriod);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                LoggingService.Error(e);
            }
            if (concept.isNumeric()) {
                if (!StringUtils.isEmpty(v)) {
                    f.setAttribute("decimals", decimalsFor(f.getInnerText(), BigDecimal.ZERO));
                }
                if (concept.isMonetaryItem()) {
                    f.setUnitRef(this.monetaryUnitId);
                } else if (concept.isSharesItem()) {
                    f.setUnitRef(this.sharesUnitId);
                } else {
                    f.setUnitRef(this.pureUnitId);
                }
            }
            if (StringUtils.isEmpty(v)) {
                f.setNil(true);
            }
            // The fact lives under the tuple fact rather than the instance, so a duplicate is
            // removed from tupleFact.
            tupleFact.appendChild(f);
            Fact existingFact = findDuplicateFact(f);
            if (existingFact == null) {
                addFact(f);
            } else if (existingFact.isNil()) {
                if (existingFact.getParent() != null) {
                    existingFact.getParent().removeChild(existingFact);
                }
                removeFact(existingFact);
                addFact(f);
            } else {
                // StringUtils.equals is used so that a null inner text on either side does not
                // throw.
                if (!StringUtils.equals(f.getInnerText(), existingFact.getInnerText())) {
                    DuplicateItem di = this._duplicateItems.get(existingFact);
                    if (di == null) {
                        di = new DuplicateItem(existingFact, null, XdmHelper.getContentPriority(existingFact));
                        this._duplicateItems.put(existingFact, di);
                    }
                    di.getSubItems().add(new DuplicateSubItem(f));
                }
                tupleFact.removeChild(f);
            }
            return true;
        }
        return false;
    }

    private boolean createFactFromRange(WdRange range, MapItemType type, DocumentMapping mapping, IWordControl srcControl) {
        return fillMappedFact(range, type, mapping, srcControl, this.instance);
    }

    /**
     * Works only when exactly one control carries the item's name; zero or several give null. An
     * existing target fact is reused. Otherwise the control is filled, and whatever target fact
     * that leaves, possibly null, is returned.
     */
    Fact findOrCreateFact(MapItemType mapItem) {
        List<?> controls = this._activeDocument.getContentControlsFromName(mapItem.getName());
        if (controls.size() == 1) {
            IWordControl control = (IWordControl) controls.get(0);
            if (control.getTargetFact() != null) {
                return control.getTargetFact();
            }
            fillMappedFact(control.getRange(), mapItem, this.mapping, control, this.instance);
            return control.getTargetFact();
        }
        return null;
    }

	private MutableString valueHolder = new MutableString();
	boolean fillMappedFact(WdRange range, MapItemType item, DocumentMapping mapping, IWordControl control,
			XdmElement parent) {
		String concept = item.getConcept();
		if (concept != null && concept.startsWith("DUMMY_")) {
			return false;
		}
		if (control != null && control.isRemoved()) {
			return false;
		}

		if (range != null) {
			this.activeElement = range.getActiveElement();
		}

		String aliasConcept = item.getAliasConcept();
		if (!StringUtils.isEmpty(aliasConcept)) {
			concept = item.getConcept();
			try {
				item.setAliasConcept(null);
				for (String alias : StringUtils.split(aliasConcept, '|')) {
					item.setConcept(alias);
					XbrlConcept tmp = this.getTaxonomySet().getConcept(alias);
					if (tmp != null) {
						this.fillMappedFact(range, item, mapping, control, parent);
					} else {
						logger.error("aliasConcept not found:" + alias);
					}
				}
			} finally {
				item.setAliasConcept(aliasConcept);
				item.setConcept(concept);
			}
		}

		if (mapping != null && mapping.containsParentXPath()) // 减少无用检查，检测是否包括相对节点
		{
			if (parent != instance && parent != null) {
				String parentXPath = item.getKeyCode(KeyActionType.ParentXPath);
				if (!StringUtils.isEmpty(parentXPath) && ".".equals(parentXPath) == false) {
					if ("..".equals(parentXPath)) {
						XdmElement parent2 = parent.getParent();
						if (parent2 != null) {
							parent = parent2;
						} else {
							parent = instance;
						}
					} else if ("/".equals(parentXPath)) {
						parent = instance;
					}
				}
			}
		}

		// 是否负面标签
		this.negated = false;
		if (item.isNegatedLabel()) {
			WdTable wdTable = control.getOwnerTable();

			if (wdTable != null && wdTable.checkNegatedRequired()) {
				this.resolveTableNegation(wdTable);
			}
			if (wdTable != null && wdTable.isNegated()) {
				this.negated = true;
			}
		}

		ContentOutControlInfo outControlInfo = new ContentOutControlInfo();

		// 控件之前已经生成过
		if ((item.getParent() instanceof MapTuple) || !StringUtils.isEmpty(item.getParentConcept())) {
			if (control != null) {
				if (!StringUtils.isEmpty(item.getParentConcept())) {
					VirtualTuple vm = item.lookupVirtualTuple(item.getParentConcept());
					if (vm != null) {
						if (vm.getOrientation() == ExtendDirection.Right) {
							WdTable currTable = control.getOwnerTable();
							TupleTable posItem = new TupleTable(vm, control.getOwnerTable());
							if (this.pendingTuples.containsKey(posItem)) {
								return false;
							}
							if (currTable != null) {
								this.pendingTuples.put(posItem, posItem);
								return false;
							}
						}
					}
				}
				if (this.controlsWithTarget.contains(control)) {
					return false;
				}
			}
		}

		XdmElement element = (parent != null) ? parent : instance;

		// 获取当前控件单元所在的行
		if (!StringUtils.isEmpty(item.getRowGroupTuple())) {
			XbrlConcept rowTuple = this.getTaxonomySet().getConcept(item.getRowGroupTuple());
			WdCell targetCell = (control != null) ? control.getTargetCell() : null;
			if (rowTuple != null && targetCell != null) {
				WdRow mRow = targetCell.getRow();
				if (mRow != null) {
					Fact cellTuple = mRow.getTuple(rowTuple.getQName());
					if (cellTuple != null) {
						if (cellTuple.getParent() == null
								|| !((Object) cellTuple.getParent().getNodeName()).equals(element.getNodeName())) {
							element.appendChild(cellTuple);
						}
						element = cellTuple;
					}
				}
			}
		}
		// 列分组元组
		if (!StringUtils.isEmpty(item.getColGroupTuple())) {
			XbrlConcept colTuple = this.getTaxonomySet().getConcept(item.getColGroupTuple());
			if (colTuple != null) {
				WdCell targetCell = (control != null) ? control.getTargetCell() : null;
				if (targetCell != null) {
					WdTable mTable = targetCell.getOwnerTable();
					if (mTable != null) {
						mTable.normalizeMatrix();
						int nCol = mTable.logicColumnIndex(targetCell);
						if (nCol != -1) {
							Fact beGetTuple = mTable.getColumn(nCol).GetTuple(colTuple.getQName());
							if (beGetTuple != null) {
								if (beGetTuple.getParent() == null
										|| !((Object) beGetTuple.getParent().getNodeName()).equals(element.getNodeName())) {
									element.appendChild(beGetTuple);
								}
								element = beGetTuple;
							}
						}
					}
				}
			} else {
				this.reportMissingElement(item.getColGroupTuple(), item.getName());
			}
		}

		// 父级对象为元组
		Fact tuple = null;
		MapTuple parentTuple = null; // 父级元组只是在为行生成时才需要
		if (item.getParent() instanceof MapTuple) {
			parentTuple = (MapTuple) item.getParent();
		}
		if (parentTuple != null && parentTuple.getConcept() != null
				&& !parentTuple.getConcept().endsWith(element.getLocalName())) {
			XbrlConcept tupleConcept = _dts.getConcept(parentTuple.getConcept());
			if (control != null && tupleConcept != null) {
				WdCell targetCell = control.getTargetCell();
				if (targetCell != null && (parentTuple.getUsage() == TupleUsage.Row
						|| parentTuple.getUsage() == TupleUsage.OneTupleOneRow)) {
					// 对于行生成
					WdRow rowElem = targetCell.getRow();
					tuple = rowElem.getTuple(tupleConcept.getQName());
					if (tuple != null) {
						if (tuple.getParent() == element) {
							element = tuple;
						} else if (tuple.getParent() == null) {
							element.appendChild(tuple);
							element = tuple;
						}
					} else {
						tuple = this.instance.createFact(tupleConcept.getQName());
						rowElem.addTupleInfo(tuple);
						element.appendChild(tuple);
						element = tuple;
					}
				}
			}
		}

		// 概念
		Fact fact = null;
		String conceptNamePrefixed = null;
		XbrlConcept concept1 = null;
		// 是否流水号模式
		XbrlConcept serialConcept = null;
		if (item.isSerialConcept() && control != null && this.serialContext != null) {
			concept1 = this.serialContext.GetConcept(control);
			if (concept1 != null) {
				serialConcept = concept1;
			}
		}

		if (serialConcept == null) {
			conceptNamePrefixed = item.getConcept();
		} else {
			conceptNamePrefixed = serialConcept.getPrefixedName();
		}

		// 扩展科目
		if (item.getExtendConcept() != null) {
			conceptNamePrefixed = null;
			item.setConcept(conceptNamePrefixed);
		}

		// 扩展科目
		if (StringUtils.isEmpty(conceptNamePrefixed) && item.getExtendConcept() != null) {
			XbrlConcept concept2 = this.getExtendBuilder().BuildConcept(item.getExtendConcept(), item);

			if (concept2 != null) {
				conceptNamePrefixed = concept2.getPrefixedName();
			}
		}

		if (!StringUtils.isEmpty(conceptNamePrefixed)) {
			XbrlConcept c = null;
			if (serialConcept == null) {
				c = _dts.getConcept(conceptNamePrefixed);
			} else {
				c = serialConcept;
			}

			if (c == null) {
				this.reportMissingElement(conceptNamePrefixed, item.getName());
				return false;
			}

			QName conceptName = c.getQName();
			String namespaceURI = conceptName.getNamespaceURI();

			String cap = "";
			String value = null;
			if (control != null) {
				outControlInfo.Mapping = item;
				cap = readControlValue(control, c, outControlInfo, item);
				value = cap;
				String placeholderText = control.getPlaceholderTextValue();
				if (control.getControlType() == WdContentControlType.wdContentControlComboBox) { // 是组合框
					cap = control.value(cap);
				}

				if ("（空）".equals(cap) || "单击输入".equals(cap) || "--".equals(cap) || "单击此处输入文字。".equals(cap)
						|| (placeholderText != null && placeholderText.equals(cap))) {
					cap = "";
				}
			} else {
				String text = range.ToText();
				cap = this.application.CleanString(text);
			}
			this.fixPercentUnit(item, c);

			boolean itemApplicable = true;
			boolean empty = false;
			if (c != null) {
				if (!StringUtils.isEmpty(cap)) {
					String temp = CLRString.trim(cap); // 格式化,去除空格
					if (StringUtils.isEmpty(temp)) {
						cap = temp;
					}

					cap = formatValue(cap, c, item, control, _isApp);
					itemApplicable = _isApp.isApp();
				}
			}

			if (StringUtils.isEmpty(cap)) {
				empty = true;
				cap = "";
				// 可选项为空时不输出，除非要求输出全部项
				if (item.isOptional() && item.getPickName() == null && item.containsRequiredItems() == false) {
					boolean outputAllItems = false;
					if (mapping.containsOutputAllItems()) {
						IMapInfo i = item;
						while (i != null && i != mapping) {
							if (i.hasKeyAction(KeyActionType.OutputAllItems)) {
								outputAllItems = true;
								break;
							}
							i = i.getParent();
						}
					}
					if (outputAllItems == false && item.getSetDbAction() == null) {
						return false;
					}
				}
			}

			GenericMutable dec = new GenericMutable();
			String value_fact = formatValue2(control, cap, item, element, dec);

			this.registerSchemaNamespaces(namespaceURI);
			fact = this.instance.createFact(conceptName);

			String txt = value_fact;
			if (!StringUtils.isEmpty(value_fact)) {
				if (!StringUtils.isEmpty(item.getPrefix())) {
					txt = item.getPrefix() + txt;
				}
			}
			if (!StringUtils.isEmpty(value_fact)) {
				if (!StringUtils.isEmpty(item.getSuffix())) {
					txt = txt + item.getSuffix();
				}
			}

			txt = DataFixer.filterValue(item, c, txt, value, this.getPeriodEndDate(), null, this.valueHolder);
			if (this.valueHolder.value != null) {
				String outValue = formatValue2(control, this.valueHolder.value, item, element, dec);
				if (!StringUtils.isEmpty(outValue)) {
					fact.setAttribute(gbiccCleanValue, outValue);
				}
			}

			fact.setInnerText(txt);
			if (this.mapping.hasScaleRefRadiusType()) {
				if (item != null && item.getComplexRules().length > 0 && control != null) {
					String scaleRef = control.getDom().getAttributeValue("scaleRef");
					if (!StringUtils.isEmpty(scaleRef)) {
						fact.setAttribute("scaleRef", "http://www.gbicc.net", scaleRef);
					}
				}
			}

			String footContent = this.resolveFootnote(value_fact, dec, fact, item, control, parent);
			if (StringUtils.isEmpty(footContent) || footContent.length() == 0) {
				fact.setNil(true);
			}

			// 如果需要,则输出ID 或者标签名称注释
			if (this.addTagAttribute || this.outputComments) {
				this.setControlAttributes(fact, control, item);
			}

			String contentType = item.getKeyCode(KeyActionType.ContentType);
			if (StringUtils.isEmpty(contentType) && "_buildInISO4217".equals(item.getSelectOptions())) {
				contentType = "currency";
			}

			if ("currency".equals(contentType) && control != null) {
				String msg = control.getDom().getAttributeValue("msg",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				if (!StringUtils.isEmpty(msg)) {
					XbrlMessage message = new XbrlMessage("COMMON", msg, MsgLevel.Warning, fact);
					this.sendMessage(message);
				}
			}

			if (c != null) {
				ContextBuilder ctxBuilder = null;
				ctxBuilder = this.getContextBuilder(mapping);

				String refId = null;
				try {
					refId = ctxBuilder.build(c, item);
				} catch (Exception localException) {
					LoggingService.Error(localException);
				}

				if (!StringUtils.isEmpty(refId)) {
					fact.setAttribute("contextRef", refId);
				}

				// 设置上下文
				try {
					String cxtId = fact.getAttributeValue(QNameConstants.contextRef);
					if (StringUtils.isEmpty(cxtId)) {
						switch (c.getPeriodType()) {
						case Forever:
							break;
						case Instant:
							fact.setContextRef(this.ctxIdThisPeriodEnd);
							break;
						case Duration:
							fact.setContextRef(this.ctxIdThisPeriod);
							break;
						}
					}
				} catch (Exception localException) {
					LoggingService.Error(localException);
				}

				// 如果为数值型
				if (c.isNumeric()) {
					String decimals;
					if (!empty) {
						decimals = decimalsFor(fact.getInnerText(), (BigDecimal) dec.value);
						fact.setAttribute("decimals", decimals);
						if (checkPrecision) {
							this.setDecimalAttribute(fact, value);
						}
					}

					bindUnit(fact, item, c, element, control != null ? control.getDom() : null);

					if (!StringUtils.isEmpty(item.getScaleUnitRef())) {
						XmtOption unit = ProcessScaleUnit(fact, item, c, element,
								control != null ? control.getDom() : null);
						if (unit != null) {
							BigDecimal decimal = unit.getScale();
							if (decimal != null && decimal.compareTo(BigDecimal.ZERO) != 0) {
								// 缩放放大
								dec.value = ((BigDecimal) dec.value).multiply(decimal);
								decimals = decimalsFor(fact.getInnerText(), (BigDecimal) dec.value);
								fact.setAttribute("decimals", decimals);
							}
						}
					}

					applyMonetaryText(fact, txt, c);
				}

				if (empty) {
					fact.setNil(true);
				}

				if (item.getControlType() == ControlType.SingleCheckbox) {
					if (applySingleCheckboxValue(fact, item, control)) {
						return true;
					}
				}

				// 较直接的安置它的父级
				if (!StringUtils.isEmpty(item.getParentConcept())) {
					WdRow row = null;
					XdmElement pElem = null;
					XbrlConcept pTuple = null;
					boolean putted = false;

					VirtualTuple pVTuple = item.lookupVirtualTuple(item.getParentConcept());
					if (pVTuple != null && control != null) {
						// 如果行的Tuple早已存在，则采用早已存在的Tuple
						row = control.getTargetCell() != null ? control.getTargetCell().getRow() : null;
						if (row != null) {
							pTuple = _dts.getConcept(pVTuple.getTupleConcept());
							if (pTuple != null) {
								Fact newBegin = row.getTuple(pTuple.getQName());
								if (newBegin != null) {
									XdmElement pr = newBegin.getParent();
									if (element != newBegin
											&& (pr == null || !((Object) pr.getNodeName()).equals(element.getNodeName()))) {
										element.appendChild(newBegin);
									}
									element = newBegin;
									putted = true;
								}
							}
						}
					}

					// 当前元素不一致,需要生成或者重用父级元素
					if (!putted) {
						// 获取父级元素概念
						pTuple = _dts.getConcept(item.getParentConcept());
						if (pTuple == null && pVTuple != null) {
							pTuple = _dts.getConcept(pVTuple.getTupleConcept());
						}
						if (pTuple == null || !((Object) element.getNodeName()).equals(pTuple.getQName())) {
							if (pTuple != null) {
								XdmElement pParent;
								Fact newBegin;
								if (pVTuple != null && pVTuple.getFreezed() == false
										&& pVTuple.getOrientation() == ExtendDirection.Down && control != null) {
									row = (control.getTargetCell() != null) ? control.getTargetCell().getRow()
											: null;
									if (row != null) {
										pElem = row.getTuple(pTuple.getQName());
										if (pElem != null) {
											putted = true;
											element = pElem;
										}
									}
									if (!putted) {
										newBegin = instance.createFact(pTuple.getQName());
										pParent = (element == null) ? instance : element;
										pParent.appendChild(newBegin);
										this.addFact(newBegin);
										if (row != null) {
											row.addTupleInfo(newBegin);
										}
										element = newBegin;
									}
								} else {
									if (control.getTargetCell() != null) {
										row = control.getTargetCell().getRow();
										if (row != null) {
											pElem = row.getTuple(pTuple.getQName());
											if (pElem != null) {
												XdmElement pr = pElem.getParent();
												if (element != pElem && (pr == null
														|| !((Object) pr.getNodeName()).equals(element.getNodeName()))) {
													element.appendChild(pElem);
												}
												putted = true;
												element = pElem;
											}
										}
									}
									if (!putted) {
										IQName pqn = (IQName.get(pTuple.getQName()));
										Fact foundFact = null;
										List lst = this.factsByName.get(pqn);
										if (lst != null && lst.size() != 0) {
											foundFact = (Fact) lst.get(0);
										} else {
											newBegin = this.instance.createFact(pqn);
											pParent = (element == null) ? this.instance : element;
											pParent.appendChild(newBegin);
											this.addFact(newBegin);
											if (row != null) {
												row.addTupleInfo(newBegin);
											}
											foundFact = newBegin;
										}
										element = foundFact;
									}
								}
							} else {
								LoggingService.Error(new StringBuilder("虚拟父元素不存在：")
										.append(item.getParentConcept()).toString());
							}
						}
					}
				}

				anchorNode = element.getLastChild();
				element.appendChild(fact);

				String captionRef = item.getKeyCode(KeyActionType.CaptionItemRef);
				if (StringUtils.equals(captionRef, item.getName())) // 标识了控件本身，作为控件的代表内容
				{
					if (control.getTargetFact() != null) {
						// 移除现有状态的内容
						element.removeChild(fact);
						return true;
					}
					control.setTargetFact(fact);
				} else if (!StringUtils.isEmpty(captionRef)) {
					control.setTargetFact(fact);
					if (item.hasKeyAction(KeyActionType.ChildTupleRow)) {
						this.appendChildTupleRow(fact, item, element, control);
					}
					if (item.hasKeyAction(KeyActionType.ChildTupleCol)) {
						this.appendChildTupleCol(fact, item, element, control);
					}
				}

				if (this.getMapping().hasScaleRefRadiusType()) {
					if (item != null && item.getComplexRules().length > 0 && control != null) {
						String scaleRef = control.getDom().getAttributeValue("scaleRef");
						if (!StringUtils.isEmpty(scaleRef)) {
							fact.setAttribute("scaleRef", "http://www.gbicc.net", scaleRef);
						}
					}
				}

				if (this.negated) {
					// 添加负面标签
					if (item.isNegatedLabel()) {
						fact.setAttribute(this.gbiccNegatedLabel, item.getName());
					}
				}
				// 差异复制
				if (outControlInfo.IsDiff) {
					outControlInfo.TargetFact = fact;
					this.reportContentOutDiff(outControlInfo);
				}

				// 输出后进行缓存
				this.cacheRuleItem(item);
				this.validateSelectValue(control, item, fact, value);

				if (!StringUtils.isEmpty(item.getListTypes())) {
					String nvalue = this.coerceToListType(item, fact, txt, control);
					if (nvalue != txt) {
						fact.setInnerText(nvalue);
						txt = nvalue;
					}
				}

				Fact[] objects = null;

				if (c.isMonetaryItem()) {
					objects = convertMonetaryValue(fact, fact.getInnerText(), c, (BigDecimal) dec.value);
					for (Fact fact1 : objects) {
						if (!itemApplicable && objects.length == 1 && fact == fact1) {
							this.__inapplicableFacts.add(fact1);
						}

						checkPickName(fact1, item, control);

						if (this.serialMode && control != null) {
							if (objects.length == 0) {
								control.setTargetFact(fact1);
							} else {
								control.setTargetFact(this.chainFacts(objects));
							}
						}

						Fact anyFact = this.processFact(fact1, item, c, control, value);
						if (overrideTargetFact && anyFact != null) {
							control.setTargetFact(anyFact);
						}
					}
				} else if (c.isSimpleNumeric()) {
					objects = convertNumericValue(fact, fact.getInnerText(), c, (BigDecimal) dec.value);
					for (Fact fact1 : objects) {
						if (!itemApplicable && objects.length == 1 && fact == fact1) {
							this.__inapplicableFacts.add(fact1);
						}

						checkPickName(fact1, item, control);

						if (this.serialMode && control != null) {
							if (objects.length == 0) {
								control.setTargetFact(fact1);
							} else {
								control.setTargetFact(this.chainFacts(objects));
							}
						}

						Fact anyFact = this.processFact(fact1, item, c, control, value);
						if (overrideTargetFact && anyFact != null) {
							control.setTargetFact(anyFact);
						}
					}
				} else {
					if (!itemApplicable) {
						this.__inapplicableFacts.add(fact);
					}

					checkPickName(fact, item, control);
					if (this.serialMode && control != null) {
						control.setTargetFact(fact);
					}
					Fact anyFact = this.processFact(fact, item, c, control, value);
					if (overrideTargetFact && anyFact != null) {
						control.setTargetFact(anyFact);
					}
				}

				// 扫描子元素(孙元素)
				List<IWordControl> children = item.getChildren() != null
						? XdmHelper.getChildControls(range.getActiveElement())
						: null;
				if (children != null) {
					for (IWordControl childCtrl : children) {
						String childTag = childCtrl.getTag();

						IMapInfo childItem = mapping.getMapping(childTag);
						if (childItem == null) {
							logger.debug("tag mapping not found :" + childTag);
							continue;
						}

						WdRange childRange = childCtrl.getRange();
						switch (childItem.getMapType()) {
						case Item:
						case Measure:
						case Multiple: {
							MapItemType chItemType = (childItem instanceof MapItemType) ? (MapItemType) childItem
									: null;
							if (chItemType != null && chItemType != item) {
								if (range.getActiveElement() != childCtrl.getTargetXdmElement()) {
									this.fillMappedFact(childRange, chItemType, mapping, childCtrl, parent);
								}
							}
						}
							break;
						default:
							this.processControl(childCtrl, childItem, mapping, parent);
						}
					}
				}
				return true;
			}
		}

		return false;
	}

	/*
	 * Builds instance facts from tagged Word controls. The state kept here covers only one build.
	 */

	private void fixPercentUnit(MapItemType item, XbrlConcept currentConcept){
		try {
			if (item==null || currentConcept==null) return;
			// A percent base scale should carry no multiplier reference, so one that does is
			// logged and cleared on the mapping item. Any failure is only logged.
			if (MapItemType.Percent.compareTo(item.getBaseScale())==0 && !StringUtils.isEmpty(item.getMulRef())) {
			logger.info("错误单位配置: "+item.toString()+" @"+item.getName()+" - "+item.getMulRef());
			item.setMulRef(null);
		}}catch (Throwable ex) {
			logger.error("bugfix item"+item);
		}
	}

	/**
	 * Scans rows bottom-up for the first cell whose value parses as a number and whose concept
	 * also has a statement fact, and derives the table's sign from it. For example, statement 100
	 * and cell -100 set negated; 100 and 100 clear it. Only that first comparable pair counts.
	 */
	private void resolveTableNegation(WdTable t){
		for(int ri = t.getRows().size() - 1; ri > -1; ri--){
			WdRow row = t.getRow(ri);
			int clen = row.getCells().size();
			for(int ci = 0; ci < clen; ci++){
				WdCell cell = row.getCell(ci);
				IWordControl targetControl = cell.getTargetControl();
				if(targetControl != null){
					// Passes false so this lookup cannot re-enter negation resolution for the same
					// table.
					String value = getControlValue(targetControl, false);
					if(!StringUtils.isEmpty(value)){
						MapItemType itemType = mapping.getItem(targetControl.getSourceTag());
						if(itemType != null && !StringUtils.isEmpty(itemType.getConcept())){
							XbrlConcept xbrlConcept = findConcept(mapping,itemType.getConcept());
							if (xbrlConcept != null){
								List<Fact> f = factsByName.get(xbrlConcept.getQName());

								if(f != null && !f.isEmpty()){
									Fact sFact = findStatementFact(f, itemType);
									if (sFact != null) {// has statement value
										BigDecimal sv = Decimal.parse(sFact.getInnerText());
										BigDecimal dv = Decimal.parse(value);
										if (sv != null && dv != null) {
											//start compare

											if (sv.abs().compareTo(dv.abs())==0) {
												t.setRefStatementItemFound(true);
												if (sv.compareTo(dv)== 0) {
													t.setNegated(false);
												}
												else {
													t.setNegated(true);
												}
											}
											// Stops after the first comparable pair even when the
											// magnitudes differ (100 against 90), which leaves
											// both flags untouched.
											return;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Reached only when no comparable pair exists, so a table still awaiting resolution
		// defaults to not negated.
		if (t.checkNegatedRequired()) {
			t.setNegated(false);//not found negated, set negated = false
		}
	}

	private Fact findStatementFact(List<Fact> f, MapItemType itemType) {
		for(Fact fact : f){
			String tag = fact.getAttributeValue("tag", "http://www.gbicc.net");
			if (tag != null) {
				MapItemType it = mapping.getItem(tag);
				if(it != null && it.isEquals(itemType, _template) && it.isStatementItem(true)){
					return fact;
				}
			}

			// Extra tags are '|'-separated, and empty segments are skipped. The first fact that
			// matches through its primary or any extra tag wins.
			String otherTags = fact.getAttributeValue(WordDocument.gbcOtherTags);
			if (!StringUtils.isEmpty(otherTags)) {
				for(String s2 : StringUtils.split(otherTags, '|')){
					MapItemType it = mapping.getItem(s2);
					if(it != null && it.isEquals(itemType, _template) && it.isStatementItem(true)){
						return fact;
					}
				}
			}

		}

		return null;
	}

	private String applyFactValue(Fact fact, IWordControl control, String formattedValue, MapItemType item, XdmElement scope, GenericMutable<BigDecimal> numberValue) {
		// These marker values leave the fact untouched and return its current text.
		if (!StringUtils.isEmpty(formattedValue) && ("详见备".equals(formattedValue) || "备".equals(formattedValue))) {
			return fact.getInnerText();
		}

		if (fact.getConcept() != null) {
			String trimValue = CLRString.trim(formattedValue);
			if (StringUtils.isEmpty(trimValue)) {
				formattedValue = trimValue;
			}
			formattedValue = formatValue(formattedValue, fact.getConcept(), item, control, _isApp);
		}

		if (numberValue == null) {
			numberValue = new GenericMutable<BigDecimal>();
		}
		String filteredValue = formatValue2(control, formattedValue, item, scope, numberValue);
		String value = filteredValue;
		if (!StringUtils.isEmpty(filteredValue) && !StringUtils.isEmpty(item.getPrefix())) {
			value = item.getPrefix() + value;
		}
		if (!StringUtils.isEmpty(filteredValue) && !StringUtils.isEmpty(item.getSuffix())) {
			value = value + item.getSuffix();
		}

		String filtered = DataFixer.filterValue(item, fact.getConcept(), value, filteredValue, getPeriodEndDate(), null, null);
		fact.setInnerText(filtered);
		// An empty result becomes nil unless the concept is a string item; a fact with no concept
		// also becomes nil.
		if (StringUtils.isEmpty(filtered)) {
			if (fact.getConcept() == null || !fact.getConcept().isStringItem()) {
				fact.setNil(true);
			}
		}
		// Returns the value without prefix or suffix, while the fact text includes them.
		return filteredValue;
	}

	public String getControlValue(IWordControl control) {
		return getControlValue(control, true);
	}

	public String getControlValue(IWordControl control, boolean checkNegated) {
		if(control == null){
			return null;
		}
		MapItemType item = mapping.getItem(control.getTag());
		if (item == null) {
			return control.getInnerText();
		}
		// This field reflects only the most recent call.
		negated = false;
		if (item.isNegatedLabel()) {
			// resolve negated label
			WdTable t = control.getOwnerTable();
			if (checkNegated && t != null && t.checkNegatedRequired()) {
				resolveTableNegation(t);
			}
			if (t != null && t.isNegated()) {
				negated = true;
			}
		}
		ContentOutControlInfo controlInfo = new ContentOutControlInfo();
		XbrlConcept serialConcept = null; ;
		if(item.isSerialConcept() && control != null && serialContext != null){
			XbrlConcept c0 = serialContext.GetConcept(control);
			if(c0 != null){
				serialConcept = c0;
			}
		}
		String concept = serialConcept == null ? item.getConcept() : serialConcept.getPrefixedName();
		// Clears the concept on the shared mapping item, so every later lookup of this item goes
		// through the extend builder too.
		if(item.getExtendConcept() != null) {
			item.setConcept(null);
			concept = null;
		}

		if(StringUtils.isEmpty(concept) && item.getExtendConcept() != null) //扩展科目
		{
			XbrlConcept dc = this.getExtendBuilder().BuildConcept(item.getExtendConcept(), item);
			if(dc != null) concept = dc.getPrefixedName();
		}
		if (!StringUtils.isEmpty(concept)) {
			XbrlConcept dc = serialConcept == null ? _dts.getConcept(concept) : serialConcept;
			if(dc == null){
				return control.getInnerText();
			}
			dc.getQName();
			String unitRef = "";
			controlInfo.Mapping = item;
			String value = readControlValue(control, dc, controlInfo, item);
			String placeholderTextValue = control.getPlaceholderTextValue();
			if (control.getControlType() == WdContentControlType.wdContentControlComboBox) {
				value = control.value(value);
			}
			// Known placeholder texts, and the control's own placeholder, count as no value.
			if ("（空）".equals(value)
					|| "单击输入".equals(value)
					||"--".equals(value)
					|| "单击此处输入文字。".equals(value)
					|| (placeholderTextValue != null && placeholderTextValue.equals(value))
			) {
				value = "";
			}
			if (dc != null && !StringUtils.isEmpty(value)) {
				String trimValue = CLRString.trim(value);
				// A whitespace-only value becomes empty; any other value keeps its spaces when it
				// reaches formatValue.
				if (StringUtils.isEmpty(trimValue)) {
					value = trimValue;
				}
				value = formatValue(value, dc, item, control, _isApp);
			}
			if (StringUtils.isEmpty(value)) {
				value = "";
			}
			String filteredValue = formatValue2(control, value, item, null, new GenericMutable<BigDecimal>());

			String v2 = filteredValue;
			// Prefix and suffix are added only to a non-empty value, so empty input stays empty.
			if (!StringUtils.isEmpty(filteredValue) && !StringUtils.isEmpty(item.getPrefix())) {
				v2 = item.getPrefix() + v2;
			}
			if (!StringUtils.isEmpty(filteredValue) && !StringUtils.isEmpty(item.getSuffix())) {
				v2 = v2 + item.getSuffix();
			}

			return DataFixer.filterValue(item, dc, v2, filteredValue, getPeriodEndDate(), null, null);

		}

		return control.getInnerText();
	}

	private void appendChildTupleRow(Fact sourceFact, MapItemType item, XdmElement tuple, IWordControl control) {
		String childConcept = item.getKeyCode(KeyActionType.ChildTupleRow);
		if (!StringUtils.isEmpty(childConcept)) {
			XbrlConcept concept = getTaxonomySet().getConcept(childConcept);
			if (concept != null) {
				Fact vt = instance.createFact(concept.getQName());
				tuple.appendChild(vt);
				vt.appendChild(sourceFact);

				if (control != null) {
					String captionItemRef = item.getKeyCode(KeyActionType.CaptionItemRef);

					if (!StringUtils.isEmpty(captionItemRef)) {
						WdCell currentCell = control.getTargetCell();
						if (currentCell != null && currentCell.getRow() != null) {
							WdRow row = currentCell.getRow();
							for (WdCell cell : row.getCells()) {
								IWordControl control1 = cell.getTargetControl();
								if (control1 != null && control1.getTargetFact() != null
									&& StringUtils.equals(control1.getTag(), captionItemRef)) {
									Fact fact= control1.getTargetFact();
									// A node has a single parent, so a caption fact already placed
									// under another tuple is deep-copied rather than moved. The
									// set spans the builder's whole lifetime.
									if (visitedFacts.contains(fact)) {
										//deep clone
										try {
											fact = (Fact)vt.getOwnerDocument().importNode(fact, true);
										} catch (DataModelException e) {
											e.printStackTrace();
										}
									}
									else {
										visitedFacts.add(fact);
									}
									// Prepending puts the caption ahead of the value; several
									// matching cells end up in reverse cell order.
									vt.prependChild(fact);
								}
							}
						}
					}
				}
			} else {
				LoggingService.Error("ChildTuplelRow "+childConcept + " concept not found.");
			}
		}
	}

	private void appendChildTupleCol(Fact sourceFact, MapItemType item, XdmElement tuple, IWordControl control) {
		String childConcept = item.getKeyCode(KeyActionType.ChildTupleCol);
		if (!StringUtils.isEmpty(childConcept)) {
			XbrlConcept concept = getTaxonomySet().getConcept(childConcept);
			if(concept != null) {
				Fact vt = instance.createFact(concept.getQName());
				tuple.appendChild(vt);
				vt.appendChild(sourceFact);
				if (control != null) {
					String captionItemRef = item.getKeyCode(KeyActionType.CaptionItemRef);
					if (!StringUtils.isEmpty(captionItemRef)) {
						WdCell currentCell = control.getTargetCell();
						if (currentCell != null && currentCell.getRow() != null) {
							int rowIndex = currentCell.getRow().getRowIndex();
							boolean breakCellFor = false;
							WdTable table = currentCell.getOwnerTable();
							WdLogicTable ltable = table.getLogicTable();
							WdLogicRow lrow = ltable.getLogicRows().get(rowIndex);
							// Scans the logic row from the right, so a merged cell that spans
							// several logical columns resolves to its rightmost one.
							for (int i = lrow.getCells().size() - 1; i > -1; i--) {
								WdLogicCell logicCell = lrow.getCell(i);
								if (logicCell.getPrimaryCell() == currentCell) {
									// Searches every logic row top-down in that column and takes
									// only the first caption fact found; both loops stop there.
									for (int li = 0; li < ltable.getLogicRows().size(); li++) { //each row
										WdLogicRow otherRow = ltable.getLogicRows().get(li);
										if (otherRow != null && i < otherRow.getCells().size()) {
											logicCell = otherRow.getCell(i);
											IWordControl ctrlr = logicCell != null ? logicCell.getTargetControl() : null;
											if (ctrlr != null && ctrlr.getTargetFact() != null
												&& StringUtils.equals(ctrlr.getTag(), captionItemRef)) {
													Fact fact= ctrlr.getTargetFact();
													if (visitedFacts.contains(fact)) {
														//deep clone
														try {
															fact = (Fact)vt.getOwnerDocument().importNode(fact, true);
														} catch (DataModelException e) {
															e.printStackTrace();
														}
													}
													else {
														visitedFacts.add(fact);
													}
													vt.prependChild(fact);
													
													breakCellFor = true;
													break;
												}
										}
									}
								}
								if (breakCellFor) {
									break;
								}
							}
						}
					}
				}
			}
			else LoggingService.Error("ChildTupleCol " + childConcept + " concept not found.");
		}
	}

	private boolean applySingleCheckboxValue(Fact fact, MapItemType item, IWordControl control) {
		try {
			if (item.getControlType() != ControlType.SingleCheckbox) {
				return false;
			}
			//get parent key-action=SingleCheckboxGroup
			MapInfo groupFlag = item.getParentWithKeyAction(KeyActionType.SingleCheckboxGroup);
			if (groupFlag == null) {
				return false;
			}
			if (control == null) {
				return false;
			}
			// Colons are replaced so the key is a plain attribute name. For example, concept
			// "p:Item" with context "C1" gives "p_Item_C1".
			String concept = item.getConcept() != null ? StringUtils.replace(item.getConcept(), ":", "_"): "";
			String targetTag = concept + "_" + fact.getContextRef();
			XdmElement domDom = XdmHelper.getParentWithControlTag(control.getDom(), groupFlag);
			if(domDom == null) return false;
			String targetFactId = domDom.getAttributeValue(targetTag);
			// The first checked box of a group records its fact id on the group element and keeps
			// its own fact.
			if (StringUtils.isEmpty(targetFactId)) {
				String id = fact.getId();
				if (StringUtils.isEmpty(id)) {
					// Ids come from the shared counter, so they read "F1", "F2" and so on.
					id = "F" + (++counter);
					fact.setId(id);
				}
				domDom.setAttribute(targetTag, id);
				return false;
			}
			else { //append value. 
				XdmElement factNode = instance.getOwnerDocument().getElementById(targetFactId);
				Fact targetFact = factNode instanceof Fact? (Fact)factNode: null;
				if (targetFact != null) {
					String separator = "、";
					XmtSelect selectElem = getActiveTemplate().getOptions().getSelectById(item.getSelectOptions());
					if (selectElem != null && !StringUtils.isEmpty(selectElem.getOptionSeparator())) {
						separator = selectElem.getOptionSeparator();
					}
					String targetValue = targetFact.getInnerText();
					if (!StringUtils.isEmpty(targetValue)) {
						targetFact.setInnerText(targetValue+ separator + fact.getInnerText());
					}
					else {
						targetFact.setInnerText(fact.getInnerText());
					}
					return true;
				}
				return false;
				
			}
		}
		catch(Throwable ex) {
			logger.error("processSingleCheckbox",ex);
			return false;
		}
	}

	/**
	 * Links each fact to the next through setTag and returns the head. For example, [a, b, c]
	 * gives a→b→c. An empty array throws.
	 */
	private Fact chainFacts(Fact[] facts) {
		Fact prev = facts[0];
		for(int i = 1; i < facts.length;i++){
			prev.setTag( facts[i]);
			prev = facts[i];
		}
		return facts[0];
	}

	/**
	 * Declares each namespace's prefixes once. The namespace is marked as seen even when no schema
	 * defines it, so it is never retried.
	 */
	private void registerSchemaNamespaces(String ns) {
		if(!seenKeys.contains(ns)){
			XmlSchema[] list = _dts.getSchemas(ns);
			if(list != null){
				for(XmlSchema item : list){
					String prefix = item.getPrefixOfNamespace(ns);
					if(!StringUtils.isEmpty(ns))
						instance.setAttribute("xmlns:"+prefix, ns);
				}
			}

			seenKeys.add(ns);
		}

	}

    /**
     * Builds and appends one fact for a mapping item from a control or a plain range. Returns true
     * when a fact was bound, and false when nothing was built or the item was skipped.
     */
    private boolean buildFact(WdRange range, MapItemType mi, DocumentMapping table, XdmElement parent,
            IWordControl control) {
        activeElement = (range != null) ? range.getActiveElement() : null;
        String aliasConcepts = mi.getAliasConcept();
        String concept;
        // A '|'-separated alias list builds one fact per alias that exists in the taxonomy, then
        // falls through to build the mapped concept as well. split drops empty tokens, so "a||b"
        // gives two aliases.
        if (!StringUtils.isEmpty(aliasConcepts)) {
            concept = mi.getConcept();
            try {
                // The alias is cleared so the recursive call takes the plain path instead of
                // expanding the list again.
                mi.setAliasConcept(null);
                for (String item : StringUtils.split(aliasConcepts, '|')) {
                    mi.setConcept(item);
                    if (getTaxonomySet().getConcept(item) != null) {
                        buildFact(range, mi, table, parent, control);
                    } else {
                        logger.error("aliasConcept not found:" + item);
                    }
                }
            } finally {
                // Restored in finally because the mapping item is shared by other controls and
                // must keep its alias and concept even if a nested build throws.
                mi.setAliasConcept(aliasConcepts);
                mi.setConcept(concept);
            }
        }
        // flag negated values from the owner table
        negated = false;
        WdTable ownerTable = control.getOwnerTable();
        if (ownerTable != null) {
            if (ownerTable.checkNegatedRequired()) {
                resolveTableNegation(ownerTable);
            }
        }
        if (ownerTable != null && ownerTable.isNegated() && mi.isNegatedLabel()) {
            negated = true;
        }
        // A DUMMY_ concept gives no fact of its own. This check runs after alias expansion, so its
        // aliases are still built.
        if (mi.getConcept() != null && mi.getConcept().startsWith("DUMMY_")) {
            return false;
        }
        // ParentXPath ".." climbs one level, falling back to the instance root when there is no
        // parent. "/" jumps to the root. Empty or "." keeps the parent. This is only considered
        // when the parent is not already the root.
        if (table != null && table.containsParentXPath() && parent != null && parent != this.instance) {
            String keyCode = mi.getKeyCode(KeyActionType.ParentXPath);
            if (!StringUtils.isEmpty(keyCode) && !".".equals(keyCode)) {
                if ("..".equals(keyCode)) {
                    XdmElement temp = parent.getParent();
                    if (temp != null) {
                        parent = temp;
                    } else {
                        parent = this.instance;
                    }
                } else if ("/".equals(keyCode)) {
                    parent = this.instance;
                }
            }
        }

        ContentOutControlInfo info = new ContentOutControlInfo();
        XbrlConcept concept1 = null;

        if (mi.isSerialConcept() && control != null && serialContext != null) {
            XbrlConcept seriesConcept = serialContext.GetConcept(control);
            if (seriesConcept != null) {
                concept1 = seriesConcept;
            }
        }
        if (!StringUtils.isEmpty(mi.getRowGroupTuple())) {
            XbrlConcept rowTupleConcept = getTaxonomySet().getConcept(mi.getRowGroupTuple());
            WdCell targetCell = control.getTargetCell();
            if (rowTupleConcept != null && targetCell != null) {
                WdRow row = targetCell.getRow();
                if (row != null) {
                    Fact tFact = row.getTuple(rowTupleConcept.getQName());
                    // The row tuple is left alone when it is already the parent, is absent, or is
                    // already the parent's parent. Otherwise the parent is moved under it, and a
                    // detached tuple is first attached to the parent's parent.
                    if ((tFact == parent && parent != null) || (tFact == null)
                            || (parent.getParent() == tFact)) {

                    } else {
                        if (tFact.getParent() == null) {
                            XdmElement parent2 = parent.getParent();
                            if (parent2 != null) {
                                parent2.appendChild(tFact);
                            }
                        }
                        tFact.appendChild(parent);
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(mi.getColGroupTuple())) {
            XbrlConcept columnTupleConcept = getTaxonomySet().getConcept(mi.getColGroupTuple());
            if (columnTupleConcept != null) {
                WdCell targetCell = control.getTargetCell();
                if (targetCell != null) {
                    WdTable wdTable = targetCell.getOwnerTable();
                    if (wdTable != null) {

                        // The logical matrix is normalized before the column index is taken, so
                        // merged cells map to the right logical column. The index is -1 when the
                        // cell is not found.
                        wdTable.normalizeMatrix();
                        int x2 = wdTable.logicColumnIndex(targetCell);
                        if (x2 != -1) {
                            Fact cFact = wdTable.getColumn(x2).GetTuple(columnTupleConcept.getQName());
                            if (cFact != null) {
                                if (cFact.getParent() == null) {
                                    XdmElement parent2 = parent.getParent();
                                    if (parent2 != null) {
                                        parent2.appendChild(cFact);
                                    }
                                }
                                // Prevents appending the column tuple to itself when it is already
                                // the parent.
                                if (cFact != parent) {
                                    cFact.appendChild(parent);
                                }
                            }

                        }
                    }
                }

            } else {
                reportMissingElement(mi.getColGroupTuple(), mi.getName());
            }
        }
        // A serial concept from the serial context takes precedence over the mapped concept name.
        String concept2 = (concept1 == null ? mi.getConcept() : concept1.getPrefixedName());
        if (control != null) {
            // The control is recorded even when no fact ends up being built for it.
            controlsWithTarget.add(control);
        }
        if (StringUtils.isEmpty(concept2)) {
            // An extend concept is built only when no concept name is available.
            if (mi.getExtendConcept() != null) {
                XbrlConcept concept3 = getExtendBuilder().BuildConcept(mi.getExtendConcept(), mi);
                if (concept3 != null) {
                    concept2 = concept3.getPrefixedName();
                }
            }
        }

        String orgVal = null;
        if (!StringUtils.isEmpty(concept2)) {
            XbrlConcept conceptObj = (concept1 == null ? _dts.getConcept(concept2) : concept1);
            if (conceptObj == null) {
                reportMissingElement(concept2, mi.getName());
            }
            String value = "";

            // try get value
            if (control != null) {
                info.Mapping = mi;
                value = readControlValue(control, conceptObj, info, mi);
                orgVal = value;
                // A combo box's displayed text is mapped to its stored value.
                if (control.getControlType() == WdContentControlType.wdContentControlComboBox) {
                    value = control.value(value);
                }
                // These fixed texts count as no input, for both the value and the original value.
                if ("（空）".equals(value) || "单击输入".equals(value) || "--".equals(value)
                        || "单击此处输入文字。".equals(value)) {
                    value = "";
                    orgVal = "";
                }
            } else {
                String text = range.ToText();
                value = application.CleanString(text);
            }

            // When the value is blank and the item has LookupValue, this walks up the same logical
            // column. It stops at a row with no control, at a control with a different tag, or at
            // this control itself. The first non-blank value from a control with the same tag
            // wins.
            if ((StringUtils.isEmpty(CLRString.trimAll(orgVal)) || StringUtils.isEmpty(orgVal.trim()))
                    && mi.hasKeyAction(KeyActionType.LookupValue)) {
                WdCell targetCell = control.getTargetCell();
                if (targetCell != null) {
                    WdRow row = targetCell.getRow();
                    int x = row != null ? row.getRowIndex() : -1;
                    WdTable table2 = row != null ? row.getOwnerTable() : null;
                    if (table2 != null && x != -1 && x < table2.getLogicRows().size()) {
                        WdLogicTable logicTable = table2.getLogicTable();
                        int y = table2.logicColumnIndex(targetCell);
                        if (y != -1) {
                            for (int j = x - 1; j > -1; j--) {
                                WdLogicCell cell = logicTable.getLogicRows().get(j).getCell(y);
                                IWordControl control2 = (cell != null ? cell.getPrimaryCell().getTargetControl() : null);
                                if (control2 != null) {
                                    // Cells merged vertically resolve to the same control, so
                                    // meeting this control again ends the search instead of
                                    // reading its own value back.
                                    if (control == control2)
                                        break;
                                    if (StringUtils.equals(control2.getTag(), mi.getName())) {
                                        ContentOutControlInfo info2 = new ContentOutControlInfo();
                                        info2.Mapping = mi;
                                        String value2 = readControlValue(control2, conceptObj, info2, mi);
                                        // TrueWhenExists sets orgVal to "true" as soon as a
                                        // same-tag control is found above, even if that control's
                                        // value turns out blank.
                                        if(mi.hasKeyAction(KeyActionType.TrueWhenExists)){
                                            orgVal="true";
                                        }
                                        if (control.getControlType() == WdContentControlType.wdContentControlComboBox) {
                                            value2 = control.value(value2);
                                        }
                                        if ("（空）".equals(value2) || "单击输入".equals(value2) || "--".equals(value2)
                                                || "单击此处输入文字。".equals(value2)) {
                                            value2 = "";
                                        }
                                        if (!StringUtils.isEmpty(CLRString.trimAll(value2))) {
                                            value = value2;
                                            orgVal = value2;
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }

                        }
                    }
                }
            }

            fixPercentUnit(mi, conceptObj);
            boolean optional = false;
            boolean autoFilled = true;
            if (conceptObj != null) {
                // Only a whitespace-only value is replaced by its trimmed form. Other values keep
                // surrounding spaces until formatValue.
                String trimmedValue = CLRString.trim(value);
                if (StringUtils.isEmpty(trimmedValue)) {
                    value = trimmedValue;
                }
                value = formatValue(value, conceptObj, mi, control, _isApp);
                // For base-name items the template alias table can swap the value for its
                // canonical name. The swap is logged only on Windows.
                if (mi.isAsBaseName()) {
                    String altValue = this._template.getAlias(serverContext).get(value);
                    if (altValue != null && !altValue.equals(value)) {
                        if (SystemUtils.IS_OS_WINDOWS) {
                            logger.info("规范项目名：" + value + " ==> " + altValue + " @" + mi.getLabel());
                        }
                        value = altValue;
                    }
                }
                boolean isApp = _isApp.isApp();

                if (StringUtils.isEmpty(value)) {
                    value = "";
                    optional = true;

                    // An optional item with no value yields no fact. The exception is an item with
                    // a pick name whose cell is not a vertical-merge continuation; it falls
                    // through and gets a nil fact. A non-optional empty item always gets a nil
                    // fact through the optional flag.
                    if (mi.isOptional()) {
                        if (mi.getPickName() != null) {
                            if (control.getTargetCell() == null
                                    || control.getTargetCell().getVerticalMergeType() != VerticalMergeType.Merge) {
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
                GenericMutable returnMutable = new GenericMutable();
                value = formatValue2(control, value, mi, parent, returnMutable);
                Fact fact = instance.createFact(conceptObj.getQName());

                // Prefix and suffix are added only to non-empty values. They affect the text given
                // to filterValue, but footnote resolution still gets the undecorated value.
                String decodedValue = value;
                if (!StringUtils.isEmpty(value)) {
                    if (!StringUtils.isEmpty(mi.getPrefix())) {
                        decodedValue = mi.getPrefix() + decodedValue;
                    }
                    if (!StringUtils.isEmpty(mi.getSuffix())) {
                        decodedValue += mi.getSuffix();
                    }
                }

                ContextBuilder builder = getContextBuilder(this.mapping);
                final String dateAsText = control.getDateFormat();
                String cleanedValue = DataFixer.filterValue(mi, conceptObj, decodedValue, orgVal, builder.getReportEndDate(), dateAsText, this.valueHolder);
                // filterValue may leave a second value in valueHolder. When it formats to
                // something non-empty, it is kept as the clean-value attribute beside the filtered
                // text.
                if (this.valueHolder.value != null) {
                    String t = formatValue2(control, this.valueHolder.value, mi, parent, returnMutable);
                    if (!StringUtils.isEmpty(t)) {
                        fact.setAttribute(this.gbiccCleanValue, t);
                    }
                }

                fact.setInnerText(cleanedValue);

                String factText = resolveFootnote(value, returnMutable, fact, mi, control, parent);

                // A fact whose resolved text is empty is marked nil.
                if (factText == null || factText.length() == 0) {
                    fact.setNil(true);
                }
                if (this.mapping.hasScaleRefRadiusType()) {
                    if (mi != null && mi.getComplexRules().length > 0 && control != null) {
                        String v = control.getDom().getAttributeValue("scaleRef");
                        if (!StringUtils.isEmpty(v)) {
                            fact.setAttribute("scaleRef", "http://www.gbicc.net", v);
                        }
                    }
                }
                if (negated && mi.isNegatedLabel()) {
                    fact.setAttribute(this.gbiccNegatedLabel, mi.getName());
                }
                if (this.addTagAttribute || this.outputComments) {
                    if (control != null) {
                        setControlAttributes(fact, control, mi);
                    }
                }
                // With no explicit content type, ISO 4217 select options imply currency. The
                // control's msg attribute is then reported as a warning on the fact.
                String sType = mi.getKeyCode(KeyActionType.ContentType);
                if (StringUtils.isEmpty(sType) && "_buildInISO4217".equals(mi.getSelectOptions())) {
                    sType = "currency";
                }
                if ("currency".equals(sType) && control != null) {
                    String tips = control.getDom().getAttributeValue("msg",
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    if (!StringUtils.isEmpty(tips)) {
                        this.sendMessage(new XbrlMessage("COMMON", tips, MsgLevel.Warning, fact));
                    }
                }
                if (conceptObj != null) {
                    ContextBuilder ctxBuilder = getContextBuilder(table);
                    String contextRef = null;
                    try {
                        contextRef = ctxBuilder.build(conceptObj, mi);
                    } catch (Exception e) {
                        LoggingService.Error(e);
                    }
                    if (!StringUtils.isEmpty(contextRef)) {
                        fact.setAttribute("contextRef", contextRef);
                    }
                    // When the builder gave no contextRef, the default context follows the period
                    // type: Instant uses the period end and Duration the whole period. Other types
                    // keep no context. Failures here are logged and the fact is still built.
                    try {
                        if (StringUtils.isEmpty(fact.getAttributeValue(QNameConstants.contextRef))) {
                            switch (conceptObj.getPeriodType()) {
                            case Instant:
                                fact.setContextRef(ctxIdThisPeriodEnd);
                                break;
                            case Duration:
                                fact.setContextRef(ctxIdThisPeriod);
                                break;
                            default:
                            }
                        }
                    } catch (Exception e) {
                        LoggingService.Error(e);
                    }

                    // decimals comes from the fact text and the parsed number in returnMutable.
                    // checkPrecision may then adjust it from the original input.
                    if (conceptObj.isNumeric()) {
                        fact.setAttribute("decimals",
                                decimalsFor(fact.getInnerText(), (BigDecimal) returnMutable.value));

                        if (this.checkPrecision) {
                            this.setDecimalAttribute(fact, orgVal);
                        }

                        this.bindUnit(fact, mi, conceptObj, parent, range.getActiveElement());
                        applyMonetaryText(fact, cleanedValue, conceptObj);
                    }
                    // Empty input stays nil here even if footnote resolution produced text.
                    if (optional) {
                        fact.setNil(true);
                    }
                }

                // A handled single checkbox returns before the fact is appended to the parent or
                // linked to the control.
                if (mi.getControlType() == ControlType.SingleCheckbox) {
                    if (applySingleCheckboxValue(fact, mi, control)) {
                        return true;
                    }
                }
                parent.appendChild(fact);

                String relation = mi.getKeyCode(KeyActionType.CaptionItemRef);
                if (StringUtils.equals(relation, mi.getName())) {
                    control.setTargetFact(fact);
                } else if (!StringUtils.isEmpty(relation)) {
                    control.setTargetFact(fact);
                    if (mi.hasKeyAction(KeyActionType.ChildTupleRow)) {
                        appendChildTupleRow(fact, mi, parent, control);
                    }
                    if (mi.hasKeyAction(KeyActionType.ChildTupleCol)) {
                        appendChildTupleCol(fact, mi, parent, control);
                    }
                }

                if (getMapping().hasScaleRefRadiusType()) {
                    if (mi != null && mi.getComplexRules().length > 0 && control != null) {
                        String v = control.getDom().getAttributeValue("scaleRef");
                        if (!StringUtils.isEmpty(v)) {
                            fact.setAttribute("scaleRef", "http://www.gbicc.net", v);
                        }
                    }
                }
                cacheRuleItem(mi);
                validateSelectValue(control, mi, fact, orgVal);
                if (!StringUtils.isEmpty(mi.getListTypes())) {
                    String newValue = coerceToListType(mi, fact, cleanedValue, control);
                    // This is a reference comparison, so the text is replaced only when coercion
                    // returned a different string instance.
                    if (newValue != cleanedValue) {
                        fact.setInnerText(newValue);
                        cleanedValue = newValue;
                    }
                }
                // The merge flag is consumed so later facts from the same control are not marked.
                // Each merged fact's trimmed number is collected under its control tag.
                if(control != null && control.isMergeCell()) {
                    control.setMergeCell(false);
                    fact.setAttribute("merge", "http://www.i-moss.net/word/layout", "true");
                    seenQNames.add(fact.getNodeName());
                    final String tag = control.getTag();
                    if(conceptNames.containsKey(tag)){
                        conceptNames.get(tag).add(StringHelper.trimNumber(fact.getInnerText()));
                    }else{
                        List<String> factValues = new ArrayList<String>();
                        factValues.add(StringHelper.trimNumber(fact.getInnerText()));
                        conceptNames.put(control.getTag(), factValues);
                    }
                }  
                
                if (info.IsDiff) {
                    info.TargetFact = fact;
                    this.reportContentOutDiff(info);
                }

                if (control != null) {
                    control.setTargetFact(fact);
                }
                // Monetary is tested before simple numeric, and both return early, so the generic
                // binding below runs only for other types. A conversion may yield several facts.
                if (conceptObj.isMonetaryItem()) {
                    Fact[] facts = convertMonetaryValue(fact, fact.getInnerText(), conceptObj,
                            (BigDecimal) returnMutable.value);
                    for (Fact fact2 : facts) {
                        // The fact is recorded as inapplicable only when conversion kept the
                        // original fact as the sole result.
                        if (!isApp && facts.length == 1 &&  fact == fact2) {
                            this.__inapplicableFacts.add(fact2);
                        }

                        this.checkPickName(fact2, mi, control);

                        if (serialMode) {
                            if (control != null) {
                                // With several converted facts, the control targets the one chosen
                                // by chainFacts.
                                control.setTargetFact(facts.length == 1 ? fact2 : chainFacts(facts));
                            }
                        }

                        Fact fact3 = processFact(fact2, mi, conceptObj, control, orgVal);
                        if (overrideTargetFact && fact3 != null) {
                            control.setTargetFact(fact3);
                        }
                    }
                    return true;
                }

                if (conceptObj.isSimpleNumeric()) {
                    Fact[] facts = convertNumericValue(fact, fact.getInnerText(), conceptObj,
                            (BigDecimal) returnMutable.value);
                    for (Fact fact2 : facts) {
                        if (!isApp && facts.length == 1 && fact == fact2) {
                            this.__inapplicableFacts.add(fact2);
                        }

                        this.checkPickName(fact2, mi, control);
                        if (this.serialMode) {
                            if (control != null) {
                                control.setTargetFact(facts.length == 1 ? fact2 : chainFacts(facts));
                            }
                        }
                        Fact fact3 = processFact(fact2, mi, conceptObj, control, orgVal);
                        if (overrideTargetFact && fact3 != null) {
                            control.setTargetFact(fact3);
                        }
                    }
                    return true;
                }

                // binding fact to control.
                if (!isApp) {
                    this.__inapplicableFacts.add(fact);
                }
                this.checkPickName(fact, mi, control);
                if (this.serialMode) {
                    if (control != null) {
                        control.setTargetFact(fact);
                    }
                }
                Fact fact3 = processFact(fact, mi, conceptObj, control, orgVal);
                if (overrideTargetFact && fact3 != null) {
                    control.setTargetFact(fact3);
                }
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

	/*
	 * Builds XBRL instance facts from mapped Word content. Footnote markers are stripped from cell
	 * text, values are normalised, and unit, currency and context attributes are attached to each
	 * fact.
	 */

  /**
   * Tries each footnote marker form in turn, each only while no earlier form has attached. On
   * attach, the marker is removed and the rest is reformatted through applyFactValue. A null
   * value comes back null. Any Throwable is logged and the value as processed so far is returned.
   */
  private String resolveFootnote(String value, GenericMutable<BigDecimal> scale, Fact fact, MapItemType item,
      IWordControl wc, XdmElement wrapperElement) {
    if (value == null)
      return value;
    value = CLRString.trim(value);
    boolean append = false;
    try {
      XbrlConcept concept = fact.getConcept();
      // [注]
      if (!StringUtils.isEmpty(value) && value.length() < 7 && !value.contains("附注")) {
        Matcher m = NOTE_PATTERN.matcher(value.trim());
        if (m.find()) {
          String removedText = m.group(0); // 移除可能的注x text
          if (attachFootnote(removedText, item, fact, wc, wrapperElement, null)) {
            append = true;
            // 只处理数值型概念
            if (concept.isSimpleNumeric()) {
              String tmp = StringHelper.removeNoteText(value);
              value = applyFactValue(fact, wc, tmp, item, wrapperElement, scale);
            }
          }
        }
      }
      // 以 [x] 结尾
      if (!append && value != null && value.endsWith("]")) {
        int n = value.lastIndexOf('[');
        if (n != -1) {
          String footnote = value.substring(n + 1, value.length() - 1);
          if (attachFootnote(footnote, item, fact, wc, wrapperElement, value.substring(n))) {
            append = true;
            // 只处理数值型概念
            if (concept.isSimpleNumeric()) {
              value = applyFactValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
            }
          }
        }
      }
      if (!append) {
        if (value.endsWith(")") || value.endsWith("）")) {
          String footnote = null;
          // The full-width '（' is searched only when there is no ASCII '('. Requiring n != 0 skips
          // values that are wholly in brackets.
          int n = value.lastIndexOf('(');
          if (n == -1) {
            n = value.lastIndexOf('（');
          }
          if (n != 0 && n != -1) {
            footnote = value.substring(n + 1, value.length() - 1);
            String sub = value.substring(n);
            // 收集单元格中上标(vertAlign)所在 run 的文本
            String s = null;
            // Joins the text of every run that carries a vertAlign property. The bracketed suffix
            // is accepted only if it equals that superscript text exactly.
            for (XdmElement e : XdmHelper.getTypedChildren(wc.getDom(),
                IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "vertAlign"))) {
              for (XdmElement xe : XdmHelper.getTypedChildren(e.getParent().getParent(), WordDocument.t)) {
                if (s == null) {
                  s = xe.getInnerText();
                } else {
                  s += xe.getInnerText();
                }
              }
            }
            if (StringUtils.equals(s, sub) && attachFootnote(footnote, item, fact, wc, wrapperElement, sub)) {
              append = true;
              value = applyFactValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
            }
            // Without a superscript match, the bracketed text still counts as a footnote when it
            // contains "注" but not "附注".
            if (!append && footnote.contains("注") && !footnote.contains("附注")) {
              if (attachFootnote(footnote, item, fact, wc, wrapperElement, sub)) {
                append = true;
                value = applyFactValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
              }
            }
          }
        }
      }
      int len = value.length();
      // Handles "注" followed by one circled numeral. For example "100注①" gives footnote "注①" and
      // value "100".
      if (!append && len >= 2 && value.charAt(len - 2) == '注') {
        char c = value.charAt(len - 1);
        String type = StringHelper.getNumberType(c);
        if ("①".equals(type)) {
          String sub = value.substring(len - 2);
          if (attachFootnote(sub, item, fact, wc, wrapperElement, null)) {
            append = true;
            value = applyFactValue(fact, wc, value.substring(0, len - 2).trim(), item, wrapperElement, scale);
          }
        }
      }
      if ((!append && len > 3 && (value.charAt(len - 2) == '注' || value.charAt(len - 3) == '注'))
          || (len > 4 && value.charAt(len - 4) == '注'
              && -1 != StringHelper.parseInt(value.substring(4),
                  StringHelper.getNumberType(value.charAt(len - 3))))) {
        // n != 0 keeps a value that starts with "注" from being reduced to an empty number.
        int n = value.lastIndexOf("注");
        if (n != 0 && n != -1) {
          String sub = value.substring(n);
          String s = null;
          // 收集单元格中上标(vertAlign)所在 run 的文本
          for (XdmElement e : XdmHelper.getTypedChildren(wc.getDom(),
              IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "vertAlign"))) {
            for (XdmElement xe : XdmHelper.getTypedChildren(e.getParent().getParent(), WordDocument.t)) {
              if (s == null) {
                s = xe.getInnerText();
              } else {
                s += xe.getInnerText();
              }
            }
          }
          if (StringUtils.equals(s, sub) && attachFootnote(sub, item, fact, wc, wrapperElement, null)) {
            append = true;
            value = applyFactValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
          }
          if (!append && sub.contains("注") && !value.contains("附注")) {
            if (attachFootnote(sub, item, fact, wc, wrapperElement, null)) {
              append = true;
              value = applyFactValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
            }
          }
        }
      }

      // A bare "注" attaches the footnote and leaves an empty value.
      if (!append && StringUtils.equals(value, "注")) {
        // 其他特殊情况
        if (attachFootnote(value, item, fact, wc, wrapperElement, null)) {
          append = true;
          value = applyFactValue(fact, wc, "", item, wrapperElement, scale);
        }
      }

    } catch (Throwable t) {
      logger.error("lookup footnote", t);
    }
    return value;
  }

  /**
   * Returns false when no concept can be resolved, when the concept is not in the taxonomy, or
   * when an optional item ends up empty. Otherwise it appends a fact to factContainer.
   */
  private boolean buildFact(MapItemType item, DocumentMapping mapping, XdmElement factContainer,
      XdmElement hostWordElement) {
    String concept = item.getConcept();
    if (StringUtils.isEmpty(concept) && item.getExtendConcept() != null) {
      XbrlConcept ex = getExtendBuilder().BuildConcept(item.getExtendConcept(), item);
      if (ex != null)
        concept = ex.getPrefixedName();
    }
    if (StringUtils.isEmpty(concept))
      return false;

    XbrlConcept con = getTaxonomySet().getConcept(concept);
    String value = item.getValue();
    if (con != null) {
      if (con.isSimpleNumeric()) {
        // 数值型在此 去逗号
        value = value.replace(",", "");
        value = value.replace("，", "");
      }
      // 占位提示文本视为空值
      if (value.equals("（空）") || value.equals("单击输入") || value.equals("--") || value.equals("单击此处输入文字。")) {
        value = "";
      }

      String originValue = value;
      boolean nil = false;
      if (con != null) {
        String trimmed = CLRString.trim(value);
        if (StringUtils.isEmpty(trimmed))
          value = trimmed;
        value = formatValue(value, con, item, null, _isApp);
      }
      // An empty value produces a nil fact, except for optional items, which produce no fact at
      // all.
      if (StringUtils.isEmpty(value.trim())) {
        nil = true;
        value = "";
        if (item.isOptional())
          return false;
      }
      GenericMutable<BigDecimal> scale = new GenericMutable<BigDecimal>();
      // formatValue2 fills scale, which is used later for decimals and monetary conversion.
      String valueNoFootnote = formatValue2(null, value, item, factContainer, scale);
      Fact fact = instance.createFact(con.getQName());
      String text = valueNoFootnote;
      // Prefix and suffix are added only to non-empty values, so nil facts stay empty.
      if (!StringUtils.isEmpty(valueNoFootnote) && !StringUtils.isEmpty(item.getPrefix()))
        text = item.getPrefix() + text;
      if (!StringUtils.isEmpty(valueNoFootnote) && !StringUtils.isEmpty(item.getSuffix()))
        text = text + item.getSuffix();
      fact.setInnerText(text);
      if (con != null) {
        ContextBuilder contextBuilder = getContextBuilder(mapping);
        String val = null;
        try {
          val = contextBuilder.build(con, item);
        } catch (Exception e) {
          LoggingService.Error(e);
        }
        if (!StringUtils.isEmpty(val)) {
          fact.setAttribute("contextRef", val);
        }
        try {
          // A context that could not be built falls back by period type: duration uses the current
          // period, instant uses the period end.
          if (fact.getAttribute(QNameConstants.contextRef) == null) {
            switch (con.getPeriodType()) {
              case Duration:
                fact.setContextRef(ctxIdThisPeriod);
                break;
              case Instant:
                fact.setContextRef(ctxIdThisPeriodEnd);
                break;
              default:
                break;
            }
          }
        } catch (Exception e) {
          LoggingService.Error(e);
        }

        // 填充 单位、精度信息
        if (con.isNumeric()) {
          // scale.value must be set whenever the fact text is non-empty, because decimalsFor
          // compares it.
          fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), scale.value));
          bindUnit(fact, item, con, factContainer, hostWordElement);
          applyMonetaryText(fact, text, con);
        }
        if (nil) {
          fact.setNil(true);
        }
      }

      factContainer.appendChild(fact);
      if ((addTagAttribute || outputComments) && item.hasSimpleRules()) {
        setTagAttribute(fact, item.name);
      }
      // A monetary fact may be expanded into several facts. Each of them gets footnote processing,
      // and the method returns before the single-fact path.
      if (con != null && con.isMonetaryItem()) {
        String factInnerText = fact.getInnerText();
        Fact[] facts = convertMonetaryValue(fact, factInnerText, con, scale.value);
        for (Fact f : facts) {
          processFact(f, item, con, null, originValue);// 处理脚注
        }
        return true;
      }
      // 做基本的备注处理
      processFact(fact, item, con, null, originValue);// 处理脚注

      return true;
    } else {
      logError("buildTupleItemVirtual, concept not found: " + concept);
      return false;
    }
  }

  /**
   * Returns true when the text is empty or already a plain decimal. Otherwise it splits at the
   * first character that is not a digit, sign or '.', e.g. "100美元" gives "100" and "美元".
   */
  private boolean applyMonetaryText(Fact fact, String text, XbrlConcept con) {
    if (con.isMonetaryItem()) {
      if (DataFixer.decimalValueOf(text) != null)
        return true;
      if (StringUtils.isEmpty(text))
        return true;
      String vNew = text.trim();
      StringBuilder valBuilder = new StringBuilder();
      String curIso = null;
      // 拆分数值部分与其后的币种文本
      for (int j = 0; j < vNew.length(); j++) {
        char ch = vNew.charAt(j);
        if (!Character.isDigit(ch) && ch != '-' && ch != '+' && ch != '.') {
          String suffix = vNew.substring(j);
          curIso = suffix;
          break;
        } else {
          valBuilder.append(ch);
        }
      }
      vNew = valBuilder.toString();
      BigDecimal v3 = DataFixer.decimalValueOf(vNew);
      if (curIso != null && v3 != null) {
        String isoCur = null;
        if (!StringUtils.isEmpty(isoCur)) {
          fact.setInnerText(v3.toPlainString());
          fact.setUnitRef(isoCur);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Uses the named content control when one exists. Otherwise, for content inside a table, it
   * wraps unit or currency text from the nearest preceding paragraph into a new control. It
   * returns whatever factsByName holds for the name.
   */
  @Override
  List<Fact> lookupFacts(QName name, String caption, MapItemType item, XdmElement factContainer,
      XdmElement hostWordElement) {
    IWordControl control = _activeDocument.getContentControlFromName(caption);
    if (item.parent instanceof MapTuple && factContainer instanceof Fact) {
      Fact parentFact = factContainer instanceof Fact ? (Fact) factContainer : null;
      MapTuple pTuple = (item.getParent() instanceof MapTuple) ? (MapTuple) item.getParent() : null;
      if (parentFact != null && pTuple != null && parentFact.isTuple()
          && StringUtils.equals(parentFact.getPrefixedName(), pTuple.getConcept())) {
        logger.error("未实现，有问题.");
      }
    }

    if (control != null) {
      createFactFromRange(control.getRange(), item, item.getOwnerDocument(), control);
    } else {
      boolean fixed = false;
      WdTable ownerTable = null;
      if (hostWordElement instanceof WdTable)
        ownerTable = (WdTable) hostWordElement;
      else
        ownerTable = XdmHelper.getOwnerTable(hostWordElement);

      if (ownerTable != null) {
        // 向前查找表格之前最近的非空段落
        WdParagraph ownerParagraph = null;
        List<?> visualElements = ownerTable.getOwnerDocument().getTopVisualElements();
        int n1 = visualElements.indexOf(ownerTable);
        if (n1 != -1) {
          // Stops at an earlier table, so a paragraph above another table is never used.
          for (int n = n1 - 1; n > -1; n--) {
            TopVisualElement te = (TopVisualElement) visualElements.get(n);
            if ((te instanceof WdTable))
              break;
            if (te instanceof WdParagraph) {
              WdParagraph p = (WdParagraph) te;
              if (!StringUtils.isEmpty(CLRString.trimAll(p.getHeaderText()))) {
                ownerParagraph = p;
                break;
              }
            }
          }
        }

        if (ownerParagraph != null) {
          String txt = ownerParagraph.getText();
          txt = CLRString.trimAll(txt);
          if ((item instanceof MapMultiple || StringUtils.contains(item.getConcept(), "DanWei"))
              && txt.contains("单位")) {
            // For "金额单位：千元" the caption becomes "金额单位：" and the value "千元". The value ends at
            // whichever of "元" or "股" comes first after "单位".
            int n = txt.indexOf("单位");
            int n2 = txt.indexOf("元", n);
            int n3 = txt.indexOf("股", n);
            int n4 = -1;
            if (n2 != -1 && n3 != -1)
              n4 = Math.min(n2, n3);
            else if (n2 != -1)
              n4 = n2;
            else if (n3 != -1)
              n4 = n3;
            // 例：单位：(千)元
            if (n4 != -1) {
              String cap = txt.substring(0, n + 2);
              String val = txt.substring(n + 2, n4 + 1);
              val = CLRString.trim(val);
              if (val.startsWith("：") || val.startsWith(":")) {
                cap += val.substring(0, 1);
                val = val.substring(1);
              }
              WdContentControl wrapped = ownerParagraph.wrapContentControl(val, cap, item.getName(), item.getCaption());
              if (wrapped != null) {
                createFactFromRange(wrapped.getRange(), item, item.getOwnerDocument(), (IWordControl) wrapped);
                fixed = true;
              }
            }
          }
          if ((item instanceof MapMeasure || StringUtils.contains(item.getConcept(), "BiZhong"))
              && txt.contains("币种")) {
            int n = txt.indexOf("币种");
            // An optional ASCII or full-width colon after "币种" joins the caption.
            int n2 = n + 2;
            if (n2 < txt.length()) {
              char nextChar = txt.charAt(n + 2);
              if (nextChar == ':' || nextChar == '：') {
                n2++;
              }
            }
            String cap = txt.substring(0, n2);
            int l4 = txt.length();
            String val = null;
            // 取最短的可识别为 ISO 4217 币种的文本
            for (int j = n2; j < l4; j++) {
              String v3 = txt.substring(n2, j + 1);
              if (!StringUtils.isEmpty(getCurrencyIso4217Code(v3))) {
                val = v3;
                break;
              }
            }
            if (val != null) {
              WdContentControl wrapped = ownerParagraph.wrapContentControl(val, cap, item.getName(), item.getCaption());
              if (wrapped != null) {
                createFactFromRange(wrapped.getRange(), item, item.getOwnerDocument(), (IWordControl) wrapped);
                fixed = true;
              }
            }
          }
        }
      }
      if (fixed) {
        logger.warn(caption + " -> " + item.toString() + " ContentControl not found. "
            + "fixed wrap control in paragraph before");
      } else {
        logger.error(caption + " -> " + item.toString() + " ContentControl not found.");
      }
    }
    return factsByName.get(name);
  }

  /**
   * With scale 0 or 1 this counts digits after the point: "12.345" gives "3" and "12" gives "0".
   * Empty text gives "INF", and only then may scale be null.
   */
  private String decimalsFor(String factText, BigDecimal scale) {
    if (!StringUtils.isEmpty(factText) && scale.compareTo(BigDecimal.ZERO) != 0) {
      int n = factText.indexOf('.');
      if (scale.compareTo(BigDecimal.ONE) == 0) {
        return n != -1 ? Integer.toString(factText.length() - n - 1) : "0";
      } else {
        // A scale of 1000 gives -3, and 100 gives -2.
        int n2 = -(int) Math.log10(scale.doubleValue());// 1000=>-3;100=>-2
        if (n2 < 0) {
          if (n != -1) {
            return Integer.toString(factText.length() - n - 1);
          } else {
            // 按末尾 0 的个数推算精度，不低于 scale 对应的位数
            for (int j = factText.length() - 1; j > -1; j--) {
              if (factText.charAt(j) != '0') {
                int num = -(factText.length() - j - 1);
                return Integer.toString(num < n2 ? n2 : num);
              }
            }
            return "INF";
          }
        } else {
          if (n != -1)
            return Integer.toString(factText.length() - n - 1);
          else
            return Integer.toString(factText.length() - n - 1);
        }
      }
    } else if (!StringUtils.isEmpty(factText) && scale.compareTo(BigDecimal.ZERO) == 0) {
      int n = factText.indexOf('.');
      return n != -1 ? Integer.toString(factText.length() - n - 1) : "0";
    } else {
      return "INF";
    }
  }

  /**
   * A null context is replaced by a default one. keyContent is taken from the context only if it
   * is not already set. Returns true whenever no exception is thrown.
   */
  @Override
  boolean processDocument(DocumentFile templateDoc, WordProcessContext processContext) throws ValidateException {
    if (processContext == null)
      processContext = new WordProcessContext();
    if (keyContent == null && processContext.getKeyContent() != null) {
      keyContent = processContext.getKeyContent();
    }
    this.processContext = processContext;
    refreshAsyncFlag();
    // Serial mode is on only for inline XBRL export.
    this.serialMode = processContext.getXbrlUsage().contains(XbrlUsage.ExportIXBRL);
    this.setServerContext(processContext != null ? processContext.getServerContext() : null);

    boolean success = true;
    if (processContext != null && processContext.getValidateRequest() != null) {
      consumed = processContext.getValidateRequest().isDowngradeVerify();
      // The degrade check runs in both branches. consumed is taken from the validate request first
      // when one exists.
      applyDegradeCheck();
    } else {
      applyDegradeCheck();
    }
    checkValidateRequest(processContext);
    XbrlUsage iixusage = processContext.getXbrlUsage();
    try {
      this.overrideTargetFact = XmlBoolean.valueOf(processContext.getProperty("CONTROL_SAVE_TARGET_FACT"));
      overrideTargetFact = true;
      this.outputComments = processContext.isSaveControlInfo();
      this.checkPrecision = processContext.isSaveWordDecimals();
      build2(templateDoc, iixusage);
    } catch (Throwable e) {
      String company = null;
      if (templateDoc.getTemplate() != null) {
        company = templateDoc.getTemplate().getInstance().getContexts().company;
      }
      e.printStackTrace();
      logger.error("validate exception: " + company, e);
      if (e instanceof ValidateException) {
        throw (ValidateException) e;
      } else {
        throw new ValidateException(ValidateResultType.ERROR, "程序校验异常，请本地验证确认后再提交，或联系技术支持！");
      }
    } finally {
      // The active document is closed on both success and failure.
      if (_activeDocument != null) {
        _activeDocument.close();
      }
    }
    return success;
  }

	/**
	 * 解决重复事实项冲突
	 */
	@Override
	protected void resolveDuplicateFacts() {
		try {
			// If consumed is not set, duplicates are left untouched.
			if (!consumed) {
				return;
			}

			Map<Fact, String> list = null;
			Map<Fact, Boolean> firstItems = new HashMap<Fact, Boolean>();

			for (Map.Entry<Fact, DuplicateItem> p : _duplicateItems.entrySet()) {
				Fact f1 = p.getKey();
				DuplicateItem db = p.getValue();
				boolean loop = true;
				int startIndex = -1;
				for (DuplicateSubItem i : db.getSubItems()) {
					if (i.getFact() == null)
						continue;
					int index = i.getPriority();
					if (startIndex == -1) {
						startIndex = index;
					} else if (startIndex != index) {
						loop = false;
						break;
					}
				}
				// A fact counts as a first item only if every sub-item that has a fact shares one
				// priority and that priority is 0. If no sub-item has a fact, startIndex stays -1
				// and this is false.
				firstItems.put(f1, loop && startIndex == 0);

				Set<String> items = db.getDistictValues();
				// 仅有2种,且都为数字，则尝试处理负数替换合并正数的问题
				if (items.size() == 2 && p.getKey().getConcept().isSimpleNumeric()) {
					// 逐一计算2个不同值的abs是否一致
					BigDecimal pre = null;
					boolean match = true;
					for (String value : items) {
						java.math.BigDecimal current = Decimal.parse(value);
						if (current == null) {// 存在非法值
							match = false;
							break;
						}

						if (pre == null) {
							pre = current.abs();
						} else {
							if (pre.compareTo(current.abs()) != 0) {
								match = false;
							}
						}
					}

					boolean valid = match;

					if (valid) {
						// 判断是否为减项标签
						boolean negativeLabel = false;
						String pureNegValue = null; // 纯净的负号格式
						if (db.isNegatedLabel(this.getMapping())) {
							negativeLabel = true;
							if (!StringUtils.isEmpty(db.getNegatedValue())) {
								pureNegValue = db.getNegatedValue();
							}
						}
						// 尝试根据标签自动识别减项
						else if (StringHelper.containsNegatedLabel(getLabel(f1))) {
							negativeLabel = true;
						}

						// 标记为减项属性项目
						if (negativeLabel) {
							if (list == null)
								list = new HashMap<Fact, String>();
							// 记录到列表中，最终修正或移除冲突。
							list.put(f1, pureNegValue);
							// 有效负值位置告警
							for (DuplicateSubItem i : db.getSubItems()) {
								// Only sub-items with priority above 1 get a warning, placed on
								// the first cell of the control's row.
								if (i.getPriority() > 1 && i.getFact() != null) {
									IWordControl cc = _activeDocument.getContentControlFromName(i.getTag());
									if (cc != null && cc.getTargetCell() != null) {
										WdCell cell = cc.getTargetCell().getRow().getCell(0);
										if (cell != null) {
											cell.setWarn(true);
										}
									}
								}
							}

						}
					}
				}
			}

			// 将整体处理负值的部分，最终修正/删除错误的事实项。
			if (list != null) {
				// 修正和删除项
				for (Map.Entry<Fact, String> i : list.entrySet()) {
					Fact f = i.getKey();
					Boolean firstItem = firstItems.get(f);
					if (!firstItem && firstItem) {
						if (StringUtils.isEmpty(i.getValue())) {
							BigDecimal number = Decimal.parse(f.getInnerText());
							// 无值的项目，则修改值为正
							if (number != null) {
								f.setInnerText(number.abs().toPlainString());
								_duplicateItems.remove(f);
							}
						} else {
							// 将负号格式改为目标格式。
							f.setInnerText(i.getValue());
							_duplicateItems.remove(f);
						}
					} else {
						// Removing the fact from _duplicateItems keeps postProcess from reporting
						// it as a conflict.
						_duplicateItems.remove(f);
					}
				}

				// 发送一条信息
				sendMessage(new XbrlMessage("COMMON", "根据减项负值填列，修正" + (list.size()) + "个冲突", MsgLevel.Info, null));
			}

		} catch (Throwable ex) {
			logger.error("resolve duplicate items", ex);
		}
	}
	
	@Override
	void postProcess() {
		// -------------- 处理重复项----------------
		for (DuplicateItem db : _duplicateItems.values()) {
			Set<String> items = db.getDistictValues();

			// 文字项，仅需比较内容是否一致
			MapItemType mapInfo = db.getMapInfo() instanceof MapItemType ? (MapItemType) db.getMapInfo() : null;
			// Text values are compared as trimmed plain text from HTML. The loop stops once two
			// different texts are found.
			if (mapInfo != null && db.getConcept() != null && db.getConcept().isStringItem()) {
				Set<String> strValues = new HashSet<String>();
				for (String value : items) {
					strValues.add(CLRString.trimAll(new HtmlJsoupConverter(_activeDocument).tryPlainText(value)));
					if (strValues.size() > 1)
						break;
				}

				// 所有的文字经过处理后，都完全一致，则忽略。
				if (strValues.size() == 1) {
					continue;
				}
			}

			// 数字冲突中，所有取值均为空值或0时忽略
			if (mapInfo != null && db.getConcept() != null && db.getConcept().isSimpleNumeric()) {
				boolean nums = true;
				for (String value : items) {
					if (StringUtils.isEmpty(value))
						continue;
					// TODO 对格式进行处理.
					value = StringUtils.replace(value, ",", "");
					BigDecimal number = Decimal.parse(value);
					if (number != null &&  BigDecimal.ZERO.compareTo(number) == 0) {
						continue;
					}
					nums = false;
					break;
				}
				
				if(nums) {
					continue;
				}
			}

			// 关键字： 整体处理负值的逻辑，此处不考虑负号问题。
			if (mapInfo != null && db.getConcept() != null && db.getConcept().isSimpleNumeric()) {
				// 根据decimals排序
				List<DuplicateSubItem> subItems = new ArrayList<DuplicateSubItem>(db.getSubItems());
				// Sub-items are sorted by ascending decimals, so each one is compared with the
				// entries after it. Unparsable decimals count as Integer.MAX_VALUE.
				subItems.sort(new Comparator<DuplicateSubItem>() {
					@Override
					public int compare(DuplicateSubItem o1, DuplicateSubItem o2) {
						return compareFacts(o1, o2);
					}

					public int compareFacts(DuplicateSubItem x, DuplicateSubItem y) {
						Fact fx = x.getFact();
						Fact fy = y.getFact();
						if (fx != null && fy != null) {
							return Int32.parse(fx.getDecimals(), Integer.MAX_VALUE)
									- Int32.parse(fy.getDecimals(), Integer.MAX_VALUE);
						}
						return 0;
					}
				});

				boolean digeSizeNotMatch = false;
				boolean decimalRangeEquals = true; // 取值范围是否相等（在decimal和误差范围间）。
				// Every pair (i, j) with i<j is compared. A missing fact or a non-numeric value
				// ends the loop and the conflict is reported.
				loop: for (int i = 0; i < subItems.size() - 1; i++) { // 逐级向上比较。
					DuplicateSubItem f1 = subItems.get(i);
					if (f1.getFact() == null) {
						digeSizeNotMatch = true;
						break loop;
					}
					int d = Int32.parse(f1.getDecimals(), Integer.MAX_VALUE);
					BigDecimal curr = Decimal.parse(f1.getValue());
					// 不是有效数字（可能是纯文字），冲突.
					if (curr == null) {
						digeSizeNotMatch = true;
						break loop;
					}

					for (int j = i + 1; j < subItems.size(); j++) {
						DuplicateSubItem f2 = subItems.get(j);
						if (f2.getFact() == null) {
							digeSizeNotMatch = true;
							break loop;
						}

						// When decimals differ, the value is reduced to f1's decimals and checked
						// against a tolerance range. When they are equal, the reduced values must
						// match exactly.
						if (d != Int32.parse(f2.getDecimals(), Integer.MAX_VALUE)) { // 按f1的小数位数规约后，进行比较
							BigDecimal next = Decimal
									.parse(Fact.getDecimalRoundedValue(f2.getValue(), d));
							if (next == null) {
								digeSizeNotMatch = true;
								break loop;
							}

							if (curr.compareTo(next) != 0) { // 非准确相等的情况下
								// 值不相同，且超出decimal最小误差范围
								/*
								 * 1.如i为12.5，f2为13小数点为0, 则最大值为13.5，最小值为11.5. 2.如i为12.0,f2为12.6小数点为1,则误差范围为0.1
								 * 最大值为12.1,最小值为11.9.
								 */
								String tmpStr = Double.toString(Math.pow(10, -d));
								BigDecimal min = curr.subtract(new BigDecimal(tmpStr));
								BigDecimal max = curr.add(new BigDecimal(tmpStr));
								// 进行范围比较
								if (next.compareTo(min) < 0 || next.compareTo(max) > 0) {
									decimalRangeEquals = false;
									break loop;
								}
							}
						} else {
							// 小数位数相同，规约后须完全相等
							BigDecimal next = Decimal
									.parse(Fact.getDecimalRoundedValue(f2.getValue(), d));
							if (next == null || curr.compareTo(next) != 0) {
								digeSizeNotMatch = true;
								break loop;
							}
						}
					}

				}
				// 如非所有比较都成功，则跳过排除逻辑。
				if (digeSizeNotMatch || !decimalRangeEquals) {

				} else {
					// Only when every comparison succeeded is the item treated as consistent and
					// left unreported.
					continue;
				}
			}

			String label = null;
			if (db.getMapInfo() != null) {
				label = db.getMapInfo().toString();
			}

			// Without a mapping label, the concept label is used, followed by "@" and the
			// context's period duration value.
			if (StringUtils.isEmpty(label)) {
				XbrlConcept concept = db.getFirstFact().getConcept();
				label = this.getLabel(this.getTaxonomySet(), concept);
				Context context = db.getFirstFact().getContext();
				if (context != null) {
					Pair<String, String> pair = context.getPeriodDuration();
					label += "@" + pair.getValue();
				}
			}

			StringBuilder sb = new StringBuilder();
			// For example: “X”出现2个不同取值，100、200。
			sb.append("“").append(label).append("”").append("出现").append(db.getDistinctValueCount()).append("个不同取值，");
			int i = 0;
			for (String value : items) {
				sb.append(value);
				sb.append(++i == items.size() ? "。" : "、");
			}

			XbrlMessage msg = new XbrlMessage("DUPLICATE", sb.toString(), MsgLevel.Error, null);
			msg.setTag(db);
			this.sendMessage(msg);
			// The item is cleared only after its message has been sent.
			db.PostClear();
		}
	}
	
	void reportContentOutDiff(ContentOutControlInfo info) {
		if (info.IsDiff) {
			String label = getLabel(info.TargetFact);
			StringBuilder sb = new StringBuilder();
			sb.append("“").append(label).append("”").append(" 单元格内:").append(info.CellValue).append("，控件内:").append(info.ControlValue);
			String desc = sb.toString();
			XbrlMessage msg = new XbrlMessage("OUT_CC", desc, info.Level, null);
			msg.setTargetFact(info.TargetFact);
			this.sendMessage(msg);
		}
	}
	
	private void reportSectionRestriction(MapSection ms, boolean modified) {
		// A null section produces no message. The modified flag selects between the customising
		// and hiding wording.
		if (ms == null)
			return;
		XbrlMessage msg = new XbrlMessage("COMMON",
				new StringBuilder(modified ? "禁止定制模块：" : "禁止隐藏模块：").append(ms.getTitle()).toString(),
				MsgLevel.Error, null);
		msg.setTag(ms.getName());
		this.sendMessage(msg);
	}

	private ValidateResult validateResult3;

	/**
	 * Builds the instance from one Word document. Retagging, reprocessing and negation fixes run
	 * before binding, so that binding sees the final controls and flags.
	 */
	void build2(DocumentFile row, XbrlUsage usage) throws Exception {
		this.validateResult3 = row.validateResult;
		if(this.validateResult3 != null && this.processContext != null && this.processContext.getValidateRequest() != null)
		{
			int channel = this.processContext.getValidateRequest().getChannel();
			// Channels 7 and 8 turn on the debug channel of the base validation result.
			if (channel == 7 || channel == 8)
				this.validateResult.setDebugChannel(true);
		}
		this.addTagAttribute = usage.contains(XbrlUsage.Validate);
		qnameDefaultCurrency = IQName.getQName(monenyCode, "http://www.dalvibex.org/2003/iso4217");
		// The empty id maps to cellGroup, so lookups without a group id resolve to it.
		groupsById.put("", cellGroup);
		this.usage = usage;
		this.forceReload = this.usage.contains(XbrlUsage.Validate);

		if (row.getDocument() == null)
			return;

		if (row.getDocument() == null) {
			LoggingService.Error("当前工作文档没有找到：" + row.getFileName());
			return;
		}

		this.baseName = row.getFileName();
		this._activeDocument = row.getDocument();
		// Revisions are accepted first, so extraction reads the final text.
		_activeDocument.acceptRevisions();

		retaggingContext.init(_activeDocument, this);

		DocumentMapping docMapping;

		docMapping = _activeDocument.getMapping();
		_template = _activeDocument.getTemplate();
		if (docMapping == null) {
			XbrlMessage msg = new XbrlMessage();
			msg.setMessage("Word报告中没有找到映射信息！");
			sendMessage(msg);
			return;
		}

		// The mapping is completed only when consumed is set. An optimized but incomplete mapping
		// is reported as fatal further down.
		if (!docMapping.isCompleted() && consumed) {// 如果映射信息没有补齐
			TemplateHelper helper = new TemplateHelper(this.serverContext, _activeDocument);
			helper.completeMapping(docMapping, _template);
		}

		this.mapping = docMapping;
		this.mapping.setTaxonomySet(row.getTaxonomySet());
		this.mapping.setTemplate((mapping.getTemplate() != null) ? mapping.getTemplate() : _template);

		this.mapping.parse();
		
		if (this.mapping.isEchoTemplateType() && this.validateResult3 != null)
			this.validateResult3.setTemplateIndustry(this.mapping.getTemplate().getIndustry());

		// The monetary check is on only for a positive configured maximum; zero disables it. The
		// integer-length check needs a configured length of at least 14.
		this.checkMonetaryWarning = mapping.getMaxMonetaryValue().compareTo(BigDecimal.ZERO) > 0;
		this.checkIntegerLength = (mapping.getMaxMonetaryIntLength() >= 14);
		this.checkItemMaxValue = mapping.isCheckItemMaxValue();
		
		// 如果映射信息的版本比默认版本低则进行警告
		if (docMapping != null && docMapping.getVersion() != null) {
			if(row.getNormalVersion() != null) {
				if (docMapping.getVersion().compareTo(row.getNormalVersion()) < 0)
					warnIfNotLatestVersion();
			}
		}
		if(docMapping.isOptimized() && !docMapping.isCompleted()) {
			sendMessage(new XbrlMessage("COMMON", "映射信息未补齐，数据抽取验证不完整！", MsgLevel.Fatal, null));
		}
		// Compares the first four characters of the guideline date and the report end date.
		// Example: "2023-12-31" against "2024-06-30" warns. Int32.parse yields -1 on bad input,
		// which skips the check.
		if (_template != null && !_template.isOtherYears() && "定期报告".equals(_template.getReportClass())) {
			String datePath = _template.getGuidelineDate();
			String endDate = _template.getInstance().getContexts().getReportEndDate();
			if (datePath != null && endDate != null && datePath.length() > 4 && endDate.length() > 4) {
				int dateYear = Int32.parse(datePath.substring(0, 4), -1);
				int guildYear = Int32.parse(endDate.substring(0, 4), -1);
				if (dateYear != -1 && guildYear != -1) {
					if (dateYear != guildYear) {				
						sendMessage(new XbrlMessage("COMMON", "当前报告的年份（" + guildYear + "）和模板（" + datePath + "）不匹配，可能报告年度或模板选择错误！", MsgLevel.Warning, null));
					}
				}
			}
		}
		// Above 256 mappings, controlByFact is copied into a map presized to the mapping count.
		int maxMappingCount = this.mapping.getAllMapping().size();
		if (maxMappingCount > 256) {
			Map newMaps = new HashMap(maxMappingCount);
			newMaps.putAll(this.controlByFact);
			this.controlByFact = newMaps;
		}
		this.tupleCountValidator = new TupleCountValidator(this);
		// Tagging failures are logged and the build continues.
		if (this.mapping.isRequireTagging()) {
			try {
				AxisSmartTagging tagging = new AxisSmartTagging(this.serverContext);
				tagging.semiTagging(this._activeDocument, true);
			} catch (Throwable e) {
				logger.error("autoTagging", e);
			}
		}

		if (_template != null && _activeDocument != null) {
			try {
				// 提取并整理表格数据
				this.resolveNegatedValues();
			} catch (Throwable e) {
				logger.error("prepare table data", e);
			}
		}

		if (addTagAttribute)
			instance.setAttribute("xmlns:gbc", GBC_NSURI);
		instance.setAttribute("xmlns:w", "http://www.wordlayout.example/word/layout");

		// 添加xmlns命名空间
		for (NamespaceDeclare f : docMapping.getNamespaceDeclares()) {
			if (f.IsEmpty())
				continue;

			if (StringUtils.isEmpty(f.Prefix)) {
				instance.setAttribute("xmlns", f.NamespaceURI);
			} else {
				String tag = "xmlns:" + f.Prefix;
				instance.setAttribute(tag, f.NamespaceURI);
			}
		}

		applyStockCodeFromBidi();
		
		initContextIds(docMapping);

		this.initStandardUnits();

		// A newly created setting does not get the instance attached. The four fields below are
		// filled in either case.
		if (_report.getReportSetting() != null) {
			_report.getReportSetting().setXbrlInstance(instance);
		} else
			_report.setReportSetting(new ReportSetting());

		ReportSetting s = _report.getReportSetting();
		s.setDefaultIdentifier(this.getDefaultIdentifier());
		s.setReportEndDate(this.getPeriodEndDate());
		s.setReportStartDate(this.getPeriodStartDate());
		s.setDefaultScheme(this.getDefaultScheme());

		this.sectionCustomInfo = new SectionCustomInfo(mapping, this.serverContext, this);
		try {
			for (XmtUserDefinedItem nd : docMapping.getTemplate().getAppInfo().getUserDefinedItems().getItems()) {
				buildCustomHeadItem(nd.getConceptName(), nd.Value, docMapping);
			}
		} catch (Throwable e) {
			logger.error("Build Hidden Item: ", e);
		}
		// Template parameters are mapped to concepts through the wizard_concept section. Empty
		// values and unmapped names are skipped. Config keys that are not template parameters then
		// fall back to template properties.
		try {
			// 设置头信息
			if (this.loadTemplateConfig() != null) {
				Iterator<XmtParameters> iter = docMapping.getTemplate().getParameters().iterator();
				while (iter.hasNext()) {
					for (XmtParameter p : iter.next().getParameters()) {
						String key = p.getName();
						String value = p.getValue();
						if (StringUtils.isEmpty(value))
							continue;
						key = this.loadTemplateConfig().getValue("wizard_concept", key);
						if (StringUtils.isEmpty(key))
							continue;
						buildCustomHeadItem(key, value, docMapping);
					}
				}
				List<String> keys = this.loadTemplateConfig().getKeys("wizard_concept");
				for (String key : keys) {
					if( docMapping.getTemplate().getParameter(key) != null)
						continue;
					String element = this.loadTemplateConfig().getValue("wizard_concept", key);	
					String value = this.mapping.getTemplate().getProperty(key);
					if (value != null) {
						buildCustomHeadItem(element, value, docMapping);
					}
				}
			}
		} catch (Throwable e) {
			logger.error("Build Parameter Item: ", e);
		}

		// 处理页眉页脚中的标签控件
		try {
			this.mapHeaderAndFooter();
		} catch (Exception e) {
			logger.error("ProcessItemsInHeaderFooter", e);
		}

		this.serialContext = new SerialItemContext(_activeDocument, this);

		retaggingContext.patchRetaggedTables();
		
		this.retagTables(retaggingContext, false);
		this._activeDocument.reprocess();
		fixStockSharesTable();
		HashSet<IWordControl> del_flag = new HashSet<>();
		// A ';'-separated section list binds only those mappings; otherwise the whole mapping is
		// bound.
		String s_sections = (this.validateResult3 != null) ? this.validateResult3.ValidateSectionName : null;
		if (!StringUtils.isEmpty(s_sections)) {
			String[] arr_sections = StringUtils.split(s_sections, ';');
			for (String tag : arr_sections) {
				IMapInfo info = docMapping.getMapping(tag);
				if (info != null) {
					serialContext.Prepare(info);
					bindMapInfo(info, docMapping, 0);
				}
			}		
		} else {
			serialContext.Prepare(docMapping);
			List<IMapInfo> mapItems = docMapping.getMapItems();
			
			for (int i = 0, c = mapItems.size(); i < c; i++) {
				IMapInfo info1 = mapItems.get(i);
				if(info1 == null)
					continue;
				MapSection section = (info1 instanceof MapSection)? (MapSection)info1 :null;
				// A required section with no control is repaired unless its primary section yields
				// at least one control, or the primary section has no option list. An empty
				// primary section always leads to repair.
				if(section != null && section.isControlRequired() && this._activeDocument.getContentControlFromName(section.getName()) == null) {
					boolean findControls = false;
					if(!StringUtils.isEmpty(section.getPrimarySection())) {
						List<String> options = docMapping.getContentOptions(section.getPrimarySection());
						if(options != null) {
							List<IWordControl> primaryControls = new ArrayList<IWordControl>();
							for(String option : options) {
								List<IWordControl> subControls = this._activeDocument.getContentControlsFromName(option);
								if(subControls != null && !subControls.isEmpty())
									primaryControls.addAll(subControls);
							}
							if(!primaryControls.isEmpty())
								findControls = true;
						} else {
							findControls = true;
						}
					}
					if(findControls == false)
						this.fixSectionControl(section);
				}
				// Controls of a repeatable section are bound in document order. Orders are
				// recomputed when the first control has none yet (order ≤ 0).
				if(section != null && section.getRepeatable() == RepeatType.Section && !StringUtils.isEmpty(section.getPrimarySection())) {
					List<String> names = docMapping.getContentOptions(section.getPrimarySection());
					List<IWordControl> controls = new ArrayList<>();
					if(names != null) {
						for(String name : names) {
							List<IWordControl> subControls = _activeDocument.getContentControlsFromName(name);
							if(subControls != null && subControls.size() > 0) {
								controls.addAll(subControls);
							}
						}
					}
					if(controls.size() > 0) {
						if(controls.get(0).getDom().getDocumentOrder() <= 0)
							this._activeDocument.updateOrders();
						Collections.sort(controls);
					}
					for(IWordControl ctrl : controls) {
						IMapInfo info2 = docMapping.getMapping(ctrl.getSourceTag());
						MapSection sub = (info2 instanceof MapSection)? (MapSection)info2 :null;
						if(sub != null) {
							// del_flag stops a control from being bound twice. The body walk below
							// uses it to skip sections already bound here.
							if(!del_flag.contains(ctrl)) {
								this.bindSection(ctrl.getRange(), sub, docMapping, instance);
								ctrl.getDom().setAttribute("processed", "true");
								del_flag.add(ctrl);
							}
						} else {
							this.processControl(ctrl, info1, docMapping, instance);
						}
					}
				} else {
					this.bindMapInfo(info1, docMapping, 0);
				}
			}

			XdmElement root = _activeDocument.getDocumentElement();
			XdmElement element = root.element(WordDocument.body);
			XdmNode node = (element != null) ? element.firstChild() : null;
	
			// Only direct children of the body are visited, and nodes in processedNodes are
			// skipped.
			while (node != null) {
				if(node instanceof WdContentControl && !processedNodes.contains(node)) {
					WdContentControl ctrl = (WdContentControl)node;
					IMapInfo info = this.mapping.getMapping(ctrl);
					if(info != null) {
						if(info instanceof MapSection && del_flag.contains(ctrl)) {
							;
						} else {
							this.processControl(ctrl, info, docMapping, null);
						}
					}
				}
				node = node.getNextSibling();
			}
	
		}
		this.extractBonusValue();

		// Tuples are normalized after all binding, and only top-level facts are visited.
		XdmNode node = instance.getFirstChild();
		while (node != null) {
			if(node instanceof Fact) {
			Fact fact = (Fact)node;
			if(fact != null && fact.isTuple())
				XbrlHelper.normalizeTuple(fact);
			}
			node = node.getNextSibling();
		}

		try {
			if (keyContent != null) {
				this.keyContent.calculateNewValues();
				WdDataResponse data = keyContent.getDataResponse(this.validateResult3, instance);
				if (data != null && data.size() > 0)
					this.validateResult3.setDataReponse(data);
			}
		} catch (Throwable e1) {
			logger.error("build data Response", e1);
		}

		try {
			this.sendCompareMessages();
		} catch (Throwable e2) {
			logger.error("checkNoExportCmpDataSection", e2);
		}

		// With validation and formulas enabled, context ids are reset after the taxonomy set is
		// switched to _dts.
		if (addTagAttribute && this.enabled) {
			// 如果启用了公式计算，需要重置映射信息中的上下文ID
			this.mapping.setTaxonomySet(this._dts);
			if (!StringUtils.isEmpty(s_sections)) {
				String[] arr_sections = StringUtils.split(s_sections, ';');
				for (String tag : arr_sections) {
					IMapInfo info = docMapping.getMapping(tag);
					if (info != null)
						resetContextIds(info);
				}
			} else
				resetContextIds(mapping);
		}

		// The footnote link is appended after all facts, before footnotes are processed.
		if (this.footnoteLink != null) {
			instance.appendChild(this.footnoteLink);
			this.processFootnotes();
		}
		if(addTagAttribute)
			this.getValidator().validate();
	}

	/**
	 * Resolves the concepts of info and the items below it again from _dts, so that the period
	 * types, and with them the contexts picked for the items, come from that taxonomy set.
	 */
	private void resetContextIds(IMapInfo info) {
		if (info instanceof MapConcept) {
			MapConcept mc = (MapConcept) info;
			XbrlConcept c = StringUtils.isEmpty(mc.getConcept()) || _dts == null ? null
					: _dts.getConcept(mc.getConcept());
			if (c != null)
				mc.setXbrlConcept(c);
		}
		if (info.getChildren() != null) {
			for (IMapInfo child : info.getChildren())
				resetContextIds(child);
		}
	}
	/**
	 * For periodic reports, finds tables holding more than one KuCunGu control and decides how the
	 * rows between the first KuCunGu cell and the last-row total are negated. Example: first 100,
	 * next-row change 20, total 80. Since 100+20≠80 but 100−20=80, symbol_value becomes 1 and the
	 * middle rows get the opposite flag to the first row.
	 */
	private void fixStockSharesTable() {
		try {
			if(_template == null || (!StringUtils.contains(_template.getReportClass(), "定期")))
				return;
			String tag = "clcid-pte:KuCunGu"; //库存股
			MapItemType[] info = this.mapping.getConceptItems(tag);
			if(info == null || info.length == 0)
				return;

			Map<WdTable, List<IWordControl>> groups_table = new HashMap<>();
			for(MapItemType item : info) {
				IWordControl ctrl = this._activeDocument.getContentControlFromName(item.getName());
				if(ctrl != null) {
					WdTable table = ctrl.getOwnerTable();
					if(table != null) {
						List<IWordControl> ctrlList = groups_table.get(table);
						if(ctrlList == null) {
							ctrlList = new ArrayList<>();
							groups_table.put(table, ctrlList);
						}
						ctrlList.add(ctrl);
					}
				}
			}
			for(Map.Entry<WdTable, List<IWordControl>> entry : groups_table.entrySet()) {
				// A single control gives no start/total pair in that table.
				if(entry.getValue().size() == 1)
					continue;
				for(IWordControl ctrl : entry.getValue()) {
					WdCell targetCell = ctrl.getTargetCell();
					if(targetCell == null)
						continue;
					int rowIndex = targetCell.getRowIndex();
					int colIndex = targetCell.getColumnIndex();
					if(rowIndex == -1 || colIndex == -1)
						continue;
					WdTable table = entry.getKey();
					// The row directly below must hold the change concept. Otherwise the table is
					// not of the expected shape.
					WdCell f_cell = table.getCell(rowIndex + 1, colIndex);
					if(f_cell == null || f_cell.getTargetControl() == null)
						continue;
					MapItemType tInfo = this.mapping.getItem(f_cell.getTargetControl().getTag());
					if(tInfo == null || !StringUtils.equals(tInfo.getConcept(),
							"clcid-pte:KuCunGuZengJianBianDongJinE"))
						continue;
					WdCell last_row_cell = table.getCell(table.getRows().size() - 1, colIndex);
					if (last_row_cell == null || last_row_cell.getTargetControl() == null)
						continue;

					MapItemType lastRowMapInfo = this.mapping.getItem(last_row_cell.getTargetControl().getTag());
					if(lastRowMapInfo == null || !StringUtils.equals(lastRowMapInfo.getConcept(),
							"clcid-pte:KuCunGu"))
						continue;
					// Despite its name, this is the first (target) cell's value. All three values
					// are formatted with the last row's concept so they parse on the same terms.
					String lastRowValue = this.formatValue(targetCell.getInnerText(),
							lastRowMapInfo.getXbrlConcept(),
							lastRowMapInfo,
							targetCell.getTargetControl(),
							this._isApp);
					String mFinalValue = this.formatValue(last_row_cell.getInnerText(),
							lastRowMapInfo.getXbrlConcept(),
							lastRowMapInfo,
							last_row_cell.getTargetControl(),
							this._isApp);

					// A leading minus on the first or total value makes an unflagged first row
					// count as negated.
					boolean subtract_valid = lastRowValue.startsWith("-");
					boolean total_valid = mFinalValue.startsWith("-");
					Boolean negItemTags = targetCell.isNegatedLabel();
					if(negItemTags == null && (subtract_valid || total_valid))
						negItemTags = Boolean.TRUE;
					String tSubtractValue = this.formatValue(f_cell.getInnerText(),
							lastRowMapInfo.getXbrlConcept(),
							lastRowMapInfo,
							f_cell.getTargetControl(),
							this._isApp);
					// Values that fail to parse count as zero, so the comparison always runs. If
					// neither sum nor difference matches, symbol_value stays 0 and the middle rows
					// share the first row's flag.
					BigDecimal v1 = Decimal.parse(lastRowValue);
					BigDecimal v2 = Decimal.parse(tSubtractValue);
					BigDecimal v3 = Decimal.parse(mFinalValue);
					if(v1 == null)
						v1 = BigDecimal.ZERO;
					if(v3 == null)
						v3 = BigDecimal.ZERO;
					if(v2 == null)
						v2 = BigDecimal.ZERO;
					int symbol_value = 0;
					if(v1.add(v2).compareTo(v3) == 0) {
						symbol_value = 0;
					} else if(v1.subtract(v2).compareTo(v3) == 0) {
						symbol_value = 1;
					}

					if(negItemTags == null)
						negItemTags = false;
					// 中间各行的取反标记：相减关系时与首行相反
					boolean rowNegated = symbol_value != 0 ? !negItemTags.booleanValue() : negItemTags.booleanValue();
					// An explicit flag on the first cell is kept as is. Only when it is unset are
					// both the first and the total cells given the computed flag.
					if(targetCell.isNegatedLabel() == null) {
						targetCell.setNegatedLabel(negItemTags);
						last_row_cell.setNegatedLabel(negItemTags);
					}
					// Covers only the rows strictly between the first row and the last row. Cells
					// without a mapped control are left untouched.
					for(int i = rowIndex + 1 ; i < table.getRows().size() - 1; i ++) {
						WdCell tempCell = table.getCell(i, colIndex);
						if(tempCell == null || tempCell.getTargetControl() == null)
							continue;
						MapItemType temp = this.mapping.getItem(tempCell.getTargetControl().getTag());
						if(temp == null)
							continue;
						tempCell.setNegatedLabel(rowNegated);
					}
				}
			}
		} catch (Throwable e) {
			logger.error("bugFixStockShares 所有者权益变动表 -  库存股", e);
		}

	}
	boolean checkPLTable = false;

	private Boolean cachedResult2;

	/**
	 * Cached after the first call. The common/parse.table.meta setting decides when present.
	 * Otherwise the result is true only for report classes containing 定期报告 (periodic report).
	 */
	public boolean isParseTableRequired() {
		if(this.cachedResult2 == null) {
			IniReader reader = this.loadTemplateConfig();
			Boolean v = null;
			if(reader != null) {
				String value = reader.getValue("common", "parse.table.meta");
				if (!StringUtils.isEmpty(value)) {
					v = XmlBoolean.valueOf(value);
				}
			}
			if(v == null) {
				String clazz = this.getActiveTemplate().getReportClass();
				if(StringUtils.contains(clazz, "定期报告"))
					;
				else {
					this.cachedResult2 = Boolean.FALSE;
					return false;
				}
			}
			else if(!v.booleanValue()) {
				this.cachedResult2 = Boolean.FALSE;
				return false;
			}

			cachedResult2 = Boolean.TRUE;

		}

		return this.cachedResult2.booleanValue();
	}

	/**
	 * The placeholder text check runs only when some mapping item carries the PlaceholderText key
	 * action.
	 */
	boolean isCheckPlaceholderText() {
		return mapping != null && mapping.hasKeyAction(KeyActionType.PlaceholderText, true);
	}

	/**
	 * Only report types starting with "GB" are repaired. Errors are logged, not thrown.
	 */
	private void fixSectionControl(MapSection section) {
		try {
			String clazz = this.getActiveTemplate().getReportType();
			if(!clazz.startsWith("GB"))
				return;
			this.wrapSectionRows(section);
		} catch (Exception e) {
			logger.error("bugfix section control", e);
		}
	}

	private void wrapSectionRows(MapSection section) {
		OrderedList buff = section.findMiniPlaceholder(null);
		if (buff.size() == 0)
			return;
		if (_activeDocument.getDocumentElement().getDocumentOrder() == 0)
			_activeDocument.updateOrders();
		if (section.getRepeatable() == RepeatType.Section) {
			List<TopVisualElement> breaks = new ArrayList<TopVisualElement>();
			Map<TopVisualElement, IMapInfo> breakMap = new HashMap<TopVisualElement, IMapInfo>();
			for (int ti = 0, size = buff.size(); ti < size; ti++) {
				IMapInfo mp = (IMapInfo) buff.get(ti);
				List<IWordControl> list = _activeDocument.getContentControlsFromName(mp.getName());
				if (list == null || list.size() == 0)
					continue;
				for (IWordControl control : list) {
					TopVisualElement br = XdmHelper.getParentTopVisualElement(control.getDom());
					if (br == null)
						continue;

					XdmElement e = br instanceof XdmElement ? (XdmElement) br : null;
					if (e == null || e.getParent() == null)
						continue;

					if (breaks != null && !breaks.contains(br)) {
						if (e.getDocumentOrder() == 0)
							_activeDocument.updateOrders();
						breaks.add(br);
						breakMap.put(br, mp);
					}
				}
			}

			if (breaks.isEmpty())
				return;

			// Sorting puts the blocks in document order, which is why both places above refresh
			// the orders when an element still reports order 0.
			Collections.sort(breaks);
			int[] positions = new int[breaks.size()]; // 顺序和标签的位置顺序对应，快速获取块内容的顺序编号；
			for (int i = 0; i < breaks.size(); i++) {
				// Each sorted block gets the index of its mapping within the section's placeholder
				// list. For example, mappings A, B, C whose blocks appear as A B C A B give
				// positions 0 1 2 0 1, so the drop back to 0 marks where the second repeat starts.
				positions[i] = buff.indexOf(breakMap.get(breaks.get(i)));
			}

			int size = breaks.size();
			for (int i = 0; i < size; i++) {
				TopVisualElement tag = breaks.get(i);
				int topPos = positions[i];

				XdmElement dom = tag instanceof XdmElement ? (XdmElement) tag : null;
				if (dom == null)
					continue;

				MapSection sectionMapping = null;
				Object map = getMapping().getMapping(XdmHelper.getTopContentControl(dom));
				if ((sectionMapping = map instanceof MapSection ? (MapSection) map : null) != null)
					continue;

				if (i + 1 == size) // 最后一个？需要单独添加；
					wrapElementRange(section, breaks, i, i);

				for (int t = i + 1; t < size; t++) {
					dom = breaks.get(t) instanceof XdmElement ? (XdmElement) breaks.get(t) : null;
					int pos = positions[t];
					if (dom == null)
						continue;

					sectionMapping = null;
					map = getMapping().getMapping(XdmHelper.getTopContentControl(dom));
					// A block that is not itself a section and sits at a later placeholder
					// position extends the current repeat, and topPos moves up to it.
					if ((sectionMapping = map instanceof MapSection ? (MapSection) map : null) == null && pos > topPos) {
						if (t == size - 1) // 最后一个？需要单独添加；
							wrapElementRange(section, breaks, i, t);
						topPos = pos;
						continue;
					}

					// A block already mapped to a section ends the run just before it. Setting i =
					// t makes the outer i++ skip that section block.
					if (sectionMapping != null) {
						wrapElementRange(section, breaks, i, t - 1);
						i = t;
						break;
					}

					// A position that is not higher than the last one begins a new repeat. Setting
					// i = t - 1 makes the outer loop restart at t.
					if (pos <= topPos) {
						wrapElementRange(section, breaks, i, t - 1);
						i = t - 1;
						break;
					}
				}
			}

			return;
		}

		// In a non-repeatable section, every run of blocks between section-mapped blocks becomes
		// one wrapped range, whatever the placeholder order.
		List<TopVisualElement> breaks = new ArrayList<TopVisualElement>();
		for (int ti = 0, size = buff.size(); ti < size; ti++) {
			IMapInfo mp = (IMapInfo) buff.get(ti);
			List<IWordControl> list = _activeDocument.getContentControlsFromName(mp.getName());
			if (list == null || list.size() == 0)
				continue;
			for (IWordControl control : list) {
				TopVisualElement br = XdmHelper.getParentTopVisualElement(control.getDom());
				if (br == null)
					continue;

				XdmElement e = br instanceof XdmElement ? (XdmElement) br : null;
				if (e == null || e.getParent() == null)
					continue;

				if (breaks != null && !breaks.contains(br)) {
					breaks.add(br);
				}
			}
		}

		Collections.sort(breaks);

		int size = breaks.size();
		for (int i = 0; i < size; i++) {
			TopVisualElement tag = breaks.get(i);
			XdmElement dom = tag instanceof XdmElement ? (XdmElement) tag : null;
			if (dom == null)
				continue;

			MapSection sectionMapping = null;
			Object map = getMapping().getMapping(XdmHelper.getTopContentControl(dom));
			if ((sectionMapping = map instanceof MapSection ? (MapSection) map : null) != null)
				continue;

			if (size == 1) // 只有一个?直接添加就可以；
				wrapElementRange(section, breaks, i, i);
			for (int t = i + 1; t < size; t++) {
				dom = breaks.get(t) instanceof XdmElement ? (XdmElement) breaks.get(t) : null;
				if (dom == null)
					continue;
				sectionMapping = null;
				map = getMapping().getMapping(XdmHelper.getTopContentControl(dom));
				if ((sectionMapping = map instanceof MapSection ? (MapSection) map : null) != null) {
					wrapElementRange(section, breaks, i, t - 1);
					i = t;
					break;
				}

				if (t == size - 1) {// 最后一个？需要单独添加；
					wrapElementRange(section, breaks, i, t);
				}
			}
		}
	}

	/**
	 * Wraps the blocks from index i to t, both included, in a new content control for the section.
	 * The control is placed where the first block's body-level element stood.
	 */
	private void wrapElementRange(MapSection section, List<TopVisualElement> breaks, int i, int t) {
		XdmElement start = (XdmElement) breaks.get(i);
		WdContentControl newNode = _activeDocument.createContentControl(section);
		XdmElement table = XdmHelper.getBodyChildElement(start);
		XdmElement parent = table.getParent();
		// A detached element returns here before anything is inserted, so the new control is never
		// cached.
		if (parent == null)
			return;

		// The control is inserted before the element is moved, so the wrapped content keeps its
		// place in the body.
		parent.insertBefore(newNode, table); // 替换掉元素；
		XdmElement parent2 = newNode.getContent();
		parent2.appendChild(table);
		for (int x = i + 1; x <= t; x++) {
			TopVisualElement topVisualElement2 = breaks.get(x);
			XdmElement e2 = start instanceof XdmElement ? (XdmElement) topVisualElement2 : null;
			if (e2 == null)
				continue;
			parent2.appendChild(e2);
		}

		_activeDocument.cacheControl(newNode);
	}


	/**
	 * Created on first use and reused afterwards. Without a process context, the report key and
	 * image config stay null.
	 */
	OpenXmlValidator getValidator() {
		if (buildState == null) {
			OpenXmlValidator validator = new OpenXmlValidator(serverContext, this);
			validator.result = validateResult3;
			validator.document = _activeDocument;
			validator.setMapping(mapping);
			String reportKey = null;
			String config = null;
			if (processContext != null) {
				reportKey = processContext.getDeptCode();
				config = processContext.getSourceSystem();
			}
			validator.reportKey = reportKey;
			validator.imageConfigKey = config;
			buildState = validator;
		}

		return buildState;
	}

	private void sendCompareMessages() {
		for (SectionInstance e : compareTasks) {
			MapSection s = e.section;
			if (!s.isCmpData())
				continue;
			ComparisonValidator comparer = new ComparisonValidator(getTaxonomySet());
			comparer.addSection(s, e.instance);

			if (comparer.hasGroups())// 有效比较组才进行校验；
			{
				for (XbrlMessage m : comparer.buildMessages(getXbrlInstance()).values()) {
					m.setMessage(m.getId() + ": " + m.getMessage());
					sendMessage(m);
				}
			}
		}
	}

	/**
	 * 根据报告中数值的正负判定是否启用减项负数标签；
	 */
	private void resolveNegatedValues() {
		if (getMapping() == null)
			return;

		int vp = 0;
		int vn = 0;
		WordDocument doc = _activeDocument;
		boolean autoNegated = getActiveTemplate() != null ? getActiveTemplate().isAutoEnableNegatedLabel() : false;

		Map<WdTable, Map<IWordControl, Boolean>> vt = autoNegated ? new HashMap<WdTable, Map<IWordControl, Boolean>>()
				: null;
		for (IMapInfo m : getMapping().getAllMapping().values()) {
			if (!(m instanceof MapItemType))
				continue;

			MapItemType itm = (MapItemType) m;
			if (!itm.showNegatedValue())
				continue;

			List<IWordControl> list = doc.getContentControlsFromName(itm.getName());
			if (list == null || list.size() <= 0)
				continue;

			for (IWordControl c : list) {
				String value = c.getInnerText();
				value = CLRString.trim(value);
				if (value.length() <= 0)
					continue;

				Boolean v = null;
				char head = value.charAt(0);
				// A leading '-', '(' or full-width '（' counts as negative, but only when the text
				// also holds a digit.
				if (head == '-' || head == '(' || head == '（') {
					if (value.length() == 1 || !StringHelper.containsDigit(value))
						continue;
					vn++;
					v = true;
				} else {
					// Only the exact text "0" is skipped. Any other non-negative text, numeric or
					// not, counts as positive.
					if ("0".equals(value)) {
						continue;
					}
					vp++;
					v = false;
				}

				if (autoNegated) {
					WdTable t = c.getOwnerTable();
					if (t != null) {
						Map<IWordControl, Boolean> values = vt.get(t);
						if (values == null) {
							values = new HashMap<IWordControl, Boolean>();
							vt.put(t, values);
						}
						values.put(c, v);
					}
				}
			}
		}

		if (autoNegated) {
			// 重置为空；
			for (IMapInfo root : mapping.getChildren()) {
				if (root.hasKeyAction(KeyActionType.SignRefStatement)) {
					List<IWordControl> refStart = doc.getContentControlsFromName(root.getName());
					for (IWordControl c2 : refStart) {
						List<XdmElement> temps = XdmHelper.getTypedChildren(c2.getDom(), WordDocument.tbl);
						for (XdmElement tb : temps) {
							if (tb instanceof WdTable) {
								((WdTable) tb).setNegated(null);
							}
						}
					}
				}
			}

			for (Map.Entry<WdTable, Map<IWordControl, Boolean>> ve : vt.entrySet()) {
				int v1 = 0;
				int v2 = 0;

				// 只检查前几条，快速判定；
				int seek = 0;
				MapItemType mitm = null;
				// Only controls whose item resolves to a section are counted, and the loop stops
				// after six of them.
				for (IWordControl rc : ve.getValue().keySet()) {
					mitm = mapping.getItem(rc.getSourceTag());
					MapSection m = mitm != null ? mitm.getTrueSection() : null;
					if (m == null)
						continue;

					if (m.hasKeyAction(KeyActionType.SignRefStatement))
						v1 += 1;
					else
						v2 += 1;

					if (++seek > 5)
						break;
				}

				// When most sampled controls belong to sign-reference sections, the table's sign
				// is left unset. Its values are also taken out of the document-wide tallies.
				if (v1 > v2) {
					ve.getKey().setNegated(null); // 重置为空；

					for (Boolean vs : ve.getValue().values()) {
						if (vs == null)
							continue;
						if (vs) // 撤销该表格内的正负计数；
							vn--;
						else
							vp--;
					}

					continue;
				}

				v2 = 0;
				v1 = 0;
				WdTable table = ve.getKey();
				for (Map.Entry<IWordControl, Boolean> c : ve.getValue().entrySet()) {
					if (c.getValue() == null)
						continue;
					if (c.getValue())
						v2++;
					else
						v1++;
				}
				// A table is marked negated only when its negative values strictly outnumber its
				// positive ones; a tie leaves it unchanged.
				if (v2 > v1) {
					table.setNegated(true);
				}
			}

			applyEquityNegatedLabels();
		}

		// The template label is switched on only when no positive values remain. For example,
		// vn=3, vp=0 enables it, while vn=3, vp=1 only warns, and only when automatic per-table
		// handling is off.
		if (vn > vp) {
			if (vp == 0) {
				_template.setEnableNegatedLabel(true); // 显示负数标签；
			} else {
				if (!autoNegated) {
					sendMessage(new XbrlMessage("COMM",
							"根据当前报告数据，可能需要在“报告属性”设置“减项负数填列（财报）”，本次数据抽取未做取反处理！", MsgLevel.Warning, null));
				}
			}
		}
	}

	private void applyEquityNegatedLabels() {
		// The decision uses only this concept's items that sit in cells of the owners' equity
		// changes statement.
		MapItemType[] items = mapping.getConceptItems("clcid-pte:KuCunGu");
		if (items.length == 0)
			return;

		List<WdTable> tables = new ArrayList<WdTable>();
		for (MapItemType item : items) {
			if (!item.isNegatedLabel())
				continue;
			// 可作为判定依据的一般是所有者权益表格内的概念；
			if (StringUtils.isEmpty(item.getCellAddress()))
				continue;
			if (item.getParent() == null || !StringUtils.contains(item.getParent().toString(), "所有者权益变动表"))
				continue;

			for (IWordControl ctl : _activeDocument.getContentControlsFromName(item.getName())) {
				WdTable t = ctl.getOwnerTable();
				// Each table is decided once, even when several items point into it.
				if (t == null || tables.contains(t))
					continue;

				// 统计同一表格内这些概念的正负值个数；
				int pos = 0;
				int neg = 0;
				List<IWordControl> list2 = new ArrayList<IWordControl>();
				for (MapItemType item2 : items) {
					IWordControl ctl2 = t.getContentControlFromName(item2.getName());
					if (ctl2 == null)
						continue;
					// Controls with unparseable or zero values still get the label. They are just
					// not counted toward the sign.
					list2.add(ctl2);
					BigDecimal v = StringHelper.tryDecimal(ctl2.getInnerText());
					if (v == null)
						continue;
					if (v.signum() == 1)
						pos++;
					else if (v.signum() == -1)
						neg++;
				}

				// Ties and all-zero tables give false.
				boolean sign = neg > pos;
				for (IWordControl ctl2 : list2) {
					WdCell cell = ctl2.getTargetCell();
					if (cell == null)
						continue;
					cell.setNegatedLabel(sign);
				}

				tables.add(t);
			}
		}

	}

	/**
	 * 尝试对案例配置用注册的股票代码来抽取；
	 */
	private void applyStockCodeFromBidi() {
		if (_template == null || _activeDocument == null)
			return;

		if (_template.getAppInfo() == null || _template.getAppInfo().isEmptyBidi())
			return;

		List<XmtBidirectional> list = _template.getAppInfo().getBidirectionalItems().getItems();
		if (list == null)
			return;

		for (XmtBidirectional item : list) {
			if (StringUtils.isEmpty(item.Tag))
				continue;
			if (!"STOCK_CODE".equals(item.Value)) // 股票代码使用这个属性；
				continue;

			IWordControl ctl = _activeDocument.getContentControlFromName(item.Tag);
			if (ctl == null)
				continue;
			String stockCode = ctl.getInnerText();
			if (stockCode != null)
				stockCode = stockCode.trim();
			if (StringUtils.isEmpty(stockCode)) {
				continue;
			}

			// The stock code replaces the identifier only while it is empty or "999999". Once set,
			// later bidirectional items no longer override it.
			if (StringUtils.isEmpty(getDefaultIdentifier()) || "999999".equals(getDefaultIdentifier())) {
				setDefaultIdentifier(stockCode);
				_template.getInstance().getContexts().company = stockCode;
			}
		}
	}

	private void bindMapInfo(IMapInfo m, DocumentMapping mm, int depth) {
		String tag = m.getName();

		List<IWordControl> list = _activeDocument.getContentControlsFromName(tag);
		if (list == null || list.size() <= 0) {
			// 没有控件时，只处理区域或章节的子节点；
			if (m != null && (m instanceof MapRegion || m instanceof MapSection))
			{
				boolean hasRules = false;
				if (m.getChildren() != null) {
					for (IMapInfo ch : m.getChildren()) {
						hasRules = hasRules || buildRulesFrom(ch);
						if (hasRules)
							break;
					}
				}

				if (hasRules) {
					for (IMapInfo ch : m.getChildren()) {
						bindMapInfo(ch, mm, depth);
					}
				}
				flushPendingTuples(mm, instance);
			}
			return;
		}

		MapSection regionIn = m instanceof MapSection ? (MapSection) m : null;
		if (regionIn != null) {
			RepeatableChapterInfo rg = regionIn.getRepeatableChapter();
			if (rg != null) {
				// 预处理重复章节；
				prepareRepeatableChapter(regionIn, instance);
			}
		}

		for (IWordControl c : list) {
			WdRange range = c.getRange();

			// Only top-level controls are recorded, so nested bindings do not mark their own
			// nodes.
			if (depth == 0)
				processedNodes.add(c.getDom()); // 记录已处理节点；

			applyRegionMapping(m, mm, range, c);

			if (range == null)
				continue;

			switch (m.getMapType()) {
				case Item:
				case Measure:
				case Multiple: {
					MapItemType item = null;
					item = m instanceof MapItemType ? (MapItemType) m : null;
					if (item == null)
						break;

					countTrueSection(item);
					createFactFromRange(range, item, mm, c);

					if (item.getChildren() != null && item.getChildren().size() > 0) {
						for (IMapInfo c2 : item.getChildren()) {
							bindMapInfo(c2, mm, depth + 1);
						}
					}

					break;
				}
				case Section: {
					MapSection mapSection = (MapSection) m;
					bindSection(range, mapSection, mm, instance);
				}
				break;
				case Region:
					MapRegion mapRegion = (MapRegion) m;
					buildRegion(range, mapRegion, mm, instance);
					break;
				case Tuple: {
					MapTuple tuple = m instanceof MapTuple ? (MapTuple) m : null;
					if (tuple == null) // 数据不匹配
						break;
					ControlRowPair check = buildTuple(c, null, tuple, mm, instance);

					// 以同样方法再次检查其余的行是否为元组（或延续）；
					while (check != null) {
						if (check.getControl() != null
								&& !StringUtils.equals(check.getControl().getTag(), tuple.getName()))
							break;

						check = buildTuple(check.getControl(), check.getRow(), tuple, mm, instance);
					}
				}
				break;
				case Placeholder:
					processRange(range, m, mm, instance);
					break;
				case AxisTuple:
					MapAxisTuple axis = m instanceof MapAxisTuple ? (MapAxisTuple) m : null;
					if (axis != null) {
						buildAxisTuple(c, axis, mm, instance);
					}
					break;
			}
		}

		// Tuples collected across all controls of this mapping are written out once here.
		flushPendingTuples(mm, instance);
	}

	/**
	 * True when the mapping, or a region below it, has a control in the document. Only regions are
	 * searched downward; other types are checked at their own node only.
	 */
	private boolean buildRulesFrom(IMapInfo inf) {
		// 判断映射或其下级区域在文档中是否存在控件；
		if (inf == null)
			return false;

		List<IWordControl> list2 = _activeDocument.getContentControlsFromName(inf.getName());
		boolean exist = list2 != null && list2.size() > 0;
		if (!exist && inf instanceof MapRegion) {
			// 不存在当前节点，向下遍历；
			for (IMapInfo cc : inf.getChildren()) {
				exist = buildRulesFrom(cc);
				if (exist)
					return true; // 只要条件成立即可向下处理；
			}
		}
		return exist;
	}

	private void bindSection(WdRange range, MapSection m, DocumentMapping mm, XdmElement
			fact) {
		// foreignDocument is cleared even when building the section throws.
		try {
			if (m.isNoExport()) {
				// 该区域隐藏，不用于匹配；
				addSectionRange(range, m, mm);
			} else
				buildSection(range, m, mm, instance);
		} finally {
			foreignDocument = false;
		}
	}

	private void normalizeSectionTables(WdRange range, MapSection m) {
		// 规范化表格的纵向合并单元格；
		for (WdTable t : range.getTables()) {
			t.normalizeVMerge(m.getOwnerDocument());
		}
	}

	private boolean usingCustomDocument;
	final Map<Fact, String[]> factValues = new HashMap<>();

	void buildSection(WdRange current, MapSection section, DocumentMapping mapping, XdmElement root) {

		// A hidden content control of a section that forbids customization is reported, before any
		// replacement is chosen.
		if (section != null && section.isNoCustom() && (current.getActiveElement() instanceof WdContentControl)
				&& ((WdContentControl) current.getActiveElement()).isVanish())
			reportSectionRestriction(section, false);
		WdRange originalRange = current;
		MapSection originalSection = section;
		// Receives a custom document that may replace the section content; released in the finally block.
		GenericMutable customDocHolder = new GenericMutable();
		// With a primary section, the chosen option may supply both a new range and a new section.
		// Otherwise only a system range may replace the current one. Either may belong to the
		// custom document held in customDocHolder.
		if (!StringUtils.isEmpty(section.getPrimarySection())) {
			Pair<WdRange, MapSection> customInfo = sectionCustomInfo.getActiveOption(current, section, this._activeDocument, customDocHolder);
			if (customInfo != null && customInfo.getKey() != null && customInfo.getValue() != null) {
				section = customInfo.getValue();
				// When the range is swapped, total rows of the new range are parsed and pending
				// retagging flushed before any facts are built from it.
				if (current != customInfo.getKey()) {
					retaggingContext.parseTotalRow(customInfo.getKey());
					retagTables(retaggingContext, false);
				}
				current = customInfo.getKey();
			}
		} else {
			WdRange r = sectionCustomInfo.getSystemContent(current, section, this._activeDocument, customDocHolder);
			if (r != null) {
				if (r != current) {
					retaggingContext.parseTotalRow(r);
					retagTables(retaggingContext, false);
				}
				current = r;
			}
		}

		this.usingCustomDocument = current.getActiveElement().getOwnerDocument() != this._activeDocument;
		// A section that forbids customization is reported if its content ended up coming from
		// another document.
		if ((originalSection.isNoCustom() || section.isNoCustom())
				&& current.getActiveElement().getOwnerDocument() != this._activeDocument)
			reportSectionRestriction(originalSection, true);
		if (!StringUtils.isEmpty(section.getOptionTargetConcept()))
			// 可选块
			this.matchOptionTargets(current.getActiveControl(), section, mapping);
		if (section.containsKeyAction(KeyActionType.LookupValue)) {
			normalizeSectionTables(current, section);
		}
		if (addTagAttribute) {
			checkRequiredControls(current.getActiveElement(), section);
			if (StringUtils.isNotEmpty(section.getSelectionKeyCheck())) {
				checkSectionOptions(current, section);
			}
		}
		if (section.isContainsDynamicOcc()) {
			this.validateDynamicOcc(current, section, mapping);
		}
		if (!section.isAllowNormalRow() && addTagAttribute) {
			getValidator().checkNormalTables(current.getActiveElement(), section);
		}
		String message = section.getKeyCode(KeyActionType.SelectMessage);
		if (!StringUtils.isEmpty(message) && validateResult3 != null) {
			validateResult3.addSelectMessage(message);
		}
		// Facts go under the instance root when no root is given.
		XdmElement parent = root == null ? instance : root;
		XbrlConcept tupleConcept = null;
		if (!StringUtils.isEmpty(section.getTupleConcept())) {
			tupleConcept = this.getTaxonomySet().getConcept(section.getTupleConcept());
			if (tupleConcept != null) {
				Fact f = instance.createFact(tupleConcept.getQName());
				// Tuple fact ids share the counter, so a counter of 4 yields "T5".
				f.setId("T" + (++counter));
				f.setAttribute(WordDocument.gbiccTag, section.getName());
				parent.appendChild(f);
				parent = f;
				if (current.getActiveControl() != null) {
					current.getActiveControl().setTargetFact(f);
					f.setAttribute(WordDocument.gbcId, current.getActiveControl().getId());
				}
			} else {
				// With an unknown tuple concept, tupleConcept stays null and child facts attach
				// directly to parent.
				logger.error("模块配置元组名称错误：" + section.getTupleConcept());
			}
		}

		if (customDocHolder.value != null && serialContext != null)
			serialContext.Prepare(section, (WordDocument) customDocHolder.value);
		try {
			applyRegionMapping(section, this.mapping, current, current.getActiveControl());

			List<IWordControl> children = XdmHelper.getChildControls(current.getActiveElement(), null);

			// Prefetched items are filled before the child walk, from controls found by name
			// inside the active element.
			List<MapItemType> prefecthed = section.getPrefechItems();
			if (prefecthed != null) {
				WordDocument work = (WordDocument) current.getActiveElement().getOwnerDocument();
				for (MapItemType it : prefecthed) {
					List<IWordControl> cc = work.getContentControlsFromName(it.getName(), current.getActiveElement());
					for (IWordControl k : cc) {
						this.fillMappedFact(k.getRange(), it, mapping, k, parent);
					}
				}
			}
			this.addCount(section.getName(), 0, children.size(), current.getActiveControl());

			for (IWordControl c : children) {
				String tag = c.getTag();

				IMapInfo mi = mapping.getMapping(tag);
				if (mi == null) {
					LoggingService.debug("tag mapping not found :" + tag);
					// Recurse only when the child's range is not the section's own range, which
					// would walk the same range again.
					if (current != c.getRange()) {
						buildMappedControls(c.getRange(), section, mapping, parent);
					}
				} else {
					WdRange range = c.getRange();
					switch (mi.getMapType()) {
						case Item:
						case Measure:
						case Multiple:
							if (mi instanceof MapItemType) {
								fillMappedFact(range, (MapItemType) mi, mapping, c, parent);
							}
							break;
						case Tuple:
							if (mi instanceof MapTuple) {
								MapTuple m = (MapTuple) mi;
								ControlRowPair ret = buildTuple(c, null, m, mapping, parent);
								// buildTuple returns where to resume. Keep going while it hands
								// back only a row, or a control with the same tag as this tuple.
								// Stop when it returns null or reaches a control of another tag.
								while (ret != null && (ret.getControl() == null || StringUtils.equals(ret.getControl().getTag(), m.getName()))) {
									ret = buildTuple(ret.getControl(), ret.getRow(), m, mapping, parent);
								}
							}
							break;
						case Section:
							// A nested section with this section's own name repeats it. Its tuple
							// fact goes under root or instance as a sibling of the first, not
							// under parent, and has no tag or control id attributes.
							if (StringUtils.equals(((MapSection) mi).name, section.name)) {
								if (tupleConcept != null) {
									XdmElement parent2 = root == null ? instance : root;
									Fact key = instance.createFact(tupleConcept.getQName());
									key.setId("T" + (++counter));

									parent2.appendChild(key);

									buildSectionContent(range, (MapSection) mi, mapping, key);
								} else {
									XdmElement parent2 = root == null ? instance : root;
									buildSectionContent(range, (MapSection) mi, mapping, parent2);
								}
							} else
								processRange(range, (MapSection) mi, mapping, parent);
							break;
						case Region:
							buildRegion(range, (MapRegion) mi, mapping, parent);
							break;
						case Loop:
							applyForEach(range, (ForEach) mi, mapping);
							break;
						case AxisTuple:
							if (mi instanceof MapAxisTuple)
								this.buildAxisTuple(c, (MapAxisTuple) mi, mapping, parent);
							break;
						default:
							break;
					}

				}
			}

			// Pending tuples must be flushed before a virtual tuple is flattened, which needs them
			// in place.
			this.flushPendingTuples(mapping, parent);
			if (!StringUtils.isEmpty(section.getTupleConcept())
					&& section.lookupVirtualTuple(section.getTupleConcept()) != null) {
				flattenTuple(mapping, section, parent);
			}
		} finally {
			if (customDocHolder != null && customDocHolder.value != null) {
				if (serialContext != null)
					serialContext.releaseCustomSection((WordDocument) customDocHolder.value);
				((WordDocument) customDocHolder.value).close();
				customDocHolder.value = null;
			}
		}
		// Validation runs only when a different range with a different element replaced the
		// original.
		if (originalRange != current && originalRange.getActiveElement() != current.getActiveElement()) {
			validateCustomSection(section, originalRange, current);
		}
	}

	/**
	 * Like buildSection, but without a tuple fact, region mapping, prefetched items or
	 * custom-section handling. Every unmapped child is recursed into.
	 */
	private void buildSectionContent(WdRange current, MapSection section, DocumentMapping mapping, XdmElement parent) {
		if (section != null && section.isNoCustom() && (current.getActiveElement() instanceof WdContentControl)
				&& ((WdContentControl) current.getActiveElement()).isVanish())
			reportSectionRestriction(section, false);
		XdmElement parent2 = parent == null ? instance : parent;

		List<IWordControl> children = XdmHelper.getChildControls(current.getActiveElement(), null);

		for (IWordControl c : children) {
			String tag = c.getTag();

			IMapInfo mi = mapping.getMapping(tag);
			if (mi == null) {
				LoggingService.debug("tag mapping not found :" + tag);
				buildMappedControls(c.getRange(), section, mapping, parent2);
			} else {
				WdRange range = c.getRange();
				switch (mi.getMapType()) {
					case Item:
					case Measure:
					case Multiple:
						if (mi instanceof MapItemType) {
							fillMappedFact(range, (MapItemType) mi, mapping, c, parent2);
						}
						break;
					case Tuple:
						if (mi instanceof MapTuple) {
							MapTuple m = (MapTuple) mi;
							ControlRowPair ret = buildTuple(c, null, m, mapping, parent2);
							while (ret != null && (ret.getControl() == null || StringUtils.equals(ret.getControl().getTag(), m.getName()))) {
								ret = buildTuple(ret.getControl(), ret.getRow(), m, mapping, parent2);
							}
						}
						break;
					case Section:
						if (StringUtils.equals(((MapSection) mi).name, section.name)) {
							// A same-named nested section reuses the same parent rather than
							// opening a new tuple fact.
							buildSectionContent(range, (MapSection) mi, mapping, parent2);
						} else
							processRange(range, (MapSection) mi, mapping, parent2);
						break;
					case Region:
						buildRegion(range, (MapRegion) mi, mapping, parent2);
						break;
					case Loop:
						applyForEach(range, (ForEach) mi, mapping);
						break;
					case AxisTuple:
						if (mi instanceof MapAxisTuple)
							this.buildAxisTuple(c, (MapAxisTuple) mi, mapping, parent2);
						break;
					default:
						break;
				}

			}
		}

		this.flushPendingTuples(mapping, parent2);
		if (!StringUtils.isEmpty(section.getTupleConcept()) && section.lookupVirtualTuple(section.getTupleConcept()) != null) {
			flattenTuple(mapping, section, parent2);
		}
	}

	private void refreshAsyncFlag() {
		// Axis locations are only written when the async actions ask for jumping to or coloring controls.
		asyncJumpOrColor = false;
		if (processContext != null && processContext.getValidateRequest() != null) {
			String actions = processContext.getValidateRequest().getAsyncActions();
			// Matching is case-insensitive, and null actions leave the flag false.
			String key = actions != null ? actions.toUpperCase() : "";
			if (key.contains("GOTO") || key.contains("COLOR")) {
				asyncJumpOrColor = true;
			}
		}
	}

	boolean collectDocumentsToRemove() {
		return asyncJumpOrColor;
	}

	/**
	 * Does nothing when either argument is null. The id attribute is written only when non-empty;
	 * the tag attribute always is.
	 */
	private void setControlAttributes(Fact fact, IWordControl control, MapInfo mi) {
		if (control == null || fact == null)
			return;
		String id = control.getId();
		if (!StringUtils.isEmpty(id)) {
			fact.setAttribute("id", "http://www.gbicc.net", id);
		}
		fact.setAttribute("tag", "http://www.gbicc.net", control.getSourceTag());
		if (overrideTargetFact) {
			control.setTargetFact(fact);
		}
		if (asyncJumpOrColor) {
			String loc = getAxisLocation(control);

			if (!StringUtils.isEmpty(loc)) {
				fact.setAttribute("axis", "http://www.gbicc.net", loc);
			}
		}
	}

	/**
	 * 获取内容控件在Word中的定位位置名称。
	 */
	public String getAxisLocation(IWordControl rangeControl) {
		// Axis tagging with a target cell uses the cell position, which may be null. Otherwise the
		// form is "tag!id", and a null control gives "".
		if (mapping != null && mapping.getTaggingType() == TaggingType.Axis && rangeControl != null) {
			WdCell cell = rangeControl.getTargetCell();
			if (cell != null) {
				return getAxisLocation(cell);
			}
		}
		return rangeControl != null ? rangeControl.getTag() + "!" + rangeControl.getId() : "";
	}

	/**
	 * Returns "tag!id#position". Returns null when tagging is not Axis, the cell is null, the cell
	 * has no table, or the table has no untouched content control.
	 */
	public String getAxisLocation(WdCell cell0) {
		if (mapping.getTaggingType() == TaggingType.Axis) {
			WdCell cell = cell0;
			if (cell != null) {
				WdRow row = cell.getRow();
				WdContentControl rowContent = row != null ? row.getRowControl() : null;
				WdTable table = cell.getOwnerTable();
				if (table != null) {
					// Locate the cell by the first untouched control of its table and the cell's
					// position counted over all cells that are not vertically merged.
					int colIndex = 0;
					int css = 0;
					WdContentControl rcc = null;
					// The position counts every cell that is not a vertical-merge continuation,
					// row by row from the top of the table and starting at 1. In a table of
					// three-cell rows with no merges, the second cell of the second row gets 5. If
					// the cell is never reached, the result ends in "#0".
					for (WdRow one : table.getRows()) {
						for (WdCell subCell : one.getCells()) {
							if (!subCell.isVMergeCell()) {
								colIndex++;
							}

							// The reference control is the first content control in table order
							// that has not been retagged. It may lie before or after the target
							// cell, so scanning goes on past the target until one is found.
							if (rcc == null) {
								WdContentControl subContent = subCell.getContentControl();
								if (subContent != null && !subContent.isRetagged()) {
									rcc = subContent;
								}
							}

							if (subCell != cell) {
								continue;
							}

							css = colIndex;
							if (rcc != null) {
								break;
							}
						}

						if (rcc != null && css != 0) {
							break;
						}
					}

					if (rcc != null) {
						return rcc.getTag() + "!" + rcc.getId() + "#" + css;
					} else {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The "dec" attribute is the count of digits after the last '.'. "0.01" gives "2" and "12."
	 * gives "0". Without a dot, or with more than six digits, no attribute is written.
	 */
	private void setDecimalAttribute(Fact f, String decimal) {
		if (decimal != null && decimal.length() > 0) {
			int pos = decimal.lastIndexOf(".");
			if (pos != -1) {
				int size = decimal.length() - pos - 1;
				if (size <= 6) {
					if (currentValues == null) {
						currentValues = new String[] { "0", "1", "2", "3", "4", "5", "6" };
					}
					f.setAttribute("dec", "http://www.gbicc.net", currentValues[size]);
				}
			}
		}
	}

	private void setTagAttribute(Fact f, String prefix) {
		f.setAttribute("tag", "http://www.gbicc.net", prefix);
	}

	/**
	 * Walks the controls under a range that had no mapping of its own. Pending tuples are not
	 * flushed here; the enclosing builder does that.
	 */
	private void buildMappedControls(WdRange current, IMapInfo section, DocumentMapping mapping, XdmElement parent) {
		try {
			List<IWordControl> children = XdmHelper.getChildControls(current.getActiveElement(), null);
			XdmElement parent2 = parent == null ? instance : parent;
			for (IWordControl c : children) {

				String tag = c.getTag();
				IMapInfo mi = mapping.getMapping(tag);
				if (mi == null) {
					// Skip an unmapped control that is this range's own element, so the recursion
					// does not loop on it.
					if (c == current.getActiveElement())
						continue;
					logger.warn("tag mapping not found :" + tag + " total=" + mapping.getAllMapping().size());
					buildMappedControls(c.getRange(), section, mapping, parent2);
				} else {
					WdRange range = c.getRange();
					MapItemType i = null;
					switch (mi.getMapType()) {
						case Item:
						case Measure:
						case Multiple:
							if (mi instanceof MapItemType) {
								i = (MapItemType) mi;
								fillMappedFact(range, i, mapping, c, parent2);
							}
							break;
						case Tuple:
							if (mi instanceof MapTuple) {
								MapTuple m = (MapTuple) mi;
								ControlRowPair ret = buildTuple(c, null, m, mapping, parent2);
								while (ret != null && (ret.getControl() == null || StringUtils.equals(ret.getControl().getTag(), m.getName()))) {
									ret = buildTuple(ret.getControl(), ret.getRow(), m, mapping, parent2);
								}
							}
							break;
						case Section:
							processRange(range, (MapSection) mi, mapping, parent2);
							break;
						case Region:
							buildRegion(range, (MapRegion) mi, mapping, parent2);
							break;
						case Loop:
							applyForEach(range, (ForEach) mi, mapping);
							break;
						case AxisTuple:
							if (mi instanceof MapAxisTuple)
								this.buildAxisTuple(c, (MapAxisTuple) mi, mapping, parent2);
							break;
					}

				}
			}
		} finally {
			// Runs on every call, including nested recursion, so custom-section state chosen by
			// buildSection does not carry into later lookups.
			sectionCustomInfo.reset();
		}
	}

	/**
	 * Applies region mapping, builds the children, then flushes pending tuples under the same
	 * parent.
	 */
	private void buildRegion(WdRange current, MapRegion section, DocumentMapping mapping, XdmElement parent) {

		XdmElement parent2 = parent == null ? instance : parent;
		applyRegionMapping(section, this.mapping, current, current.getActiveControl());
		List<IWordControl> children = XdmHelper.getChildControls(current.getActiveElement(), null);
		for (IWordControl c : children) {

			String tag = c.getTag();
			IMapInfo mi = mapping.getMapping(tag);
			if (mi == null) {
				LoggingService.debug("tag mapping not found :" + tag);
				buildMappedControls(c.getRange(), section, mapping, parent2);
			} else {
				WdRange range = c.getRange();
				switch (mi.getMapType()) {
					case Item:
					case Measure:
					case Multiple:
						if (mi instanceof MapItemType) {
							fillMappedFact(range, (MapItemType) mi, mapping, c, parent2);
						}
						break;
					case Tuple:
						if (mi instanceof MapTuple) {
							MapTuple m = (MapTuple) mi;
							ControlRowPair ret = buildTuple(c, null, m, mapping, parent2);
							while (ret != null && (ret.getControl() == null || StringUtils.equals(ret.getControl().getTag(), m.getName()))) {
								ret = buildTuple(ret.getControl(), ret.getRow(), m, mapping, parent2);
							}
						}
						break;
					case Section:
						processRange(range, (MapSection) mi, mapping, parent2);
						break;
					case Region:
						buildRegion(range, (MapRegion) mi, mapping, parent2);
						break;
					case Loop:
						applyForEach(range, (ForEach) mi, mapping);
						break;
					case AxisTuple:
						if (mi instanceof MapAxisTuple)
							this.buildAxisTuple(c, (MapAxisTuple) mi, mapping, parent2);
						break;
				}

			}
		}
		this.flushPendingTuples(mapping, parent2);
	}

	private void applyForEach(WdRange current, ForEach section, DocumentMapping mapping) {

	}

	@Override
	public TupleKey getTupleKey(ITuple tuple) {
		String concept = tuple.getPrimaryConcept();
		if (StringUtils.isEmpty(concept)) {
			return null;
		}

		TupleKey k = this.tupleKeys.get(tuple);
		if (k == null) {
			k = TupleKey.Parse(tuple, this);
			tupleKeys.put(tuple, k);
		}
		return k;
	}

	/**
	 * 修复元组映射配置.
	 * 
	 * @param control
	 * @param row
	 * @param tuple
	 */
	private void fixTupleMapping(IWordControl control, WdRow row, ITuple tuple) {
		try {
			if (tuple == null || tuple.getChildren() == null)
				return;

			MapTuple mapTuple = tuple instanceof MapTuple ? (MapTuple) tuple : null;
			if (mapTuple != null && "item".equals(mapTuple.getXtype()))
				return;

			WdTable table = row == null ? null : row.getOwnerTable();
			if (table == null) {
				if (control != null)
					table = control.getOwnerTable();
			}
			// Any non-empty "fix.tuple" value marks the table as already examined, so the label
			// and cell rewrite below runs at most once per table. An exception escapes before the
			// mark is set, so that table is tried again on the next call.
			if (table == null || !StringUtils.isEmpty(table.getAttributeValue("fix.tuple")))
				return;

			boolean fix = false;
			List<MapItemType> items = null;
			for (IMapInfo info : tuple.getChildren()) {
				if (!(info instanceof MapItemType))
					continue;

				MapItemType item = (MapItemType) info;
				if (item.getExtendConcept() == null)
					continue;
				if (items == null)
					items = new ArrayList<MapItemType>();
				items.add(item);
			}

			if (items == null || items.size() <= 0) {
				table.setAttribute("fix.tuple", "0");
				return;
			}

			// Walks backwards so that removing an entry does not shift the items still to be
			// checked. Items whose name has no logic cell in this table are dropped.
			for (int i = items.size() - 1; i > -1; i--) {
				MapItemType item = items.get(i);
				if (table.getLogicCell(item.getName()) == null)
					items.remove(i);
				else if (item.getExtendConcept() != null && StringUtils.endsWith(item.getExtendConcept().getStandardLabel(), "注册资本"))
					item.getExtendConcept().setDataType("xbrli:monetaryItemType");
			}

			String section = null;
			if (mapTuple != null && mapTuple.getXbrlConcept() != null)
				section = mapTuple.getLabel();

			for (MapItemType item : items) {
				WdLogicCell cell = table.getLogicCell(item.getName());
				if (cell == null)
					continue;
				int row2 = cell.getRowIndex();
				int col = cell.getLogicColumnIndex();
				int span = cell.getGridSpanCount();
				int r = row2 - 1;
				// Scans title rows upward from the item's row. The first title cell without a
				// control and with the same grid span ends the search, whether or not it holds
				// text.
				while (r > -1) {
					if (table.getLogicRows().get(r).isTitleRow(mapping)) {
						WdLogicCell tCell = table.getLogicCell(r, col);
						if (tCell != null && tCell.getTargetControl() == null) {
							if (tCell.getGridSpanCount() == span) {
								String txt = CLRString.trimAll(tCell.getCellText());
								if (!StringUtils.isEmpty(txt)) {
									item.getExtendConcept().setShortLabel(txt);
									String txt2 = txt;
									// Prefixes texts from the title rows directly above, stopping
									// at the first non-title row. For example "Holder" above
									// "Name" gives "Holder-Name", and a tuple label "Section"
									// makes it "Section-Holder-Name".
									int r2 = r - 1;
									while (r2 > -1) {
										if (!table.getLogicRows().get(r2).isTitleRow(mapping))
											break;
										tCell = table.getLogicCell(r2, col);
										if (tCell != null && tCell.getTargetControl() == null) {
											IMapInfo mi = tCell.getTargetControl() == null ? null : mapping.getMapping(tCell.getTargetControl().getTag());
											if (mi == null || (mi instanceof MapPlaceholder)) {
												txt = CLRString.trimAll(tCell.getCellText());
												if (!StringUtils.isEmpty(txt))
													txt2 = txt + "-" + txt2;
											}
										}
										r2--;
									}

									if (section != null)
										txt2 = section + "-" + txt2;

									item.getExtendConcept().setStandardLabel(txt2);

									// The period and reference concept come from the nearest cell
									// to the left on the same row that maps to a concept. If there
									// is none, the nearest such cell to the right is used.
									int c = col - 1;
									boolean fix2 = false;
									while (c > -1) {
										tCell = table.getLogicCell(row2, c);
										MapItemType itm = tCell == null ? null : tCell.getMapItem(mapping);
										if (itm == null || itm.getXbrlConcept() == null) {
											c--;
											continue;
										}

										item.setPeriodRef(itm.getPeriodRef());
										item.getExtendConcept().setPeriodType(itm.getPeriodType());
										item.getExtendConcept().setReferenceConcept(itm.getXbrlConcept().getName());
										fix2 = true;
										break;
									}

									if (!fix2) {
										c = col + 1;
										while (c < table.getColumnCount()) {
											tCell = table.getLogicCell(row2, c);
											MapItemType itm = tCell == null ? null : tCell.getMapItem(mapping);
											if (itm != null && itm.getXbrlConcept() != null) {
												item.setPeriodRef(itm.getPeriodRef());
												item.getExtendConcept().setPeriodType(itm.getPeriodType());
												item.getExtendConcept().setReferenceConcept(itm.getXbrlConcept().getName());
												fix2 = true;
												break;
											}
											c++;
										}
									}

									fix = true;
								}

								break;
							}
						}
					}

					r--;
				}

				// Rewraps the item's column in every row whose row control carries the tuple's
				// tag. Cells already bound to this item, and cells that are not the primary cell
				// of a merge, are left alone.
				for (int i = 0; i < table.getRows().size(); i++) {
					WdContentControl rw = table.getRow(i).getRowControl();
					if (rw == null || !StringUtils.equals(rw.getTag(), tuple.getName()))
						continue;
					WdLogicCell lc = table.getLogicCell(i, col);
					if (lc == null)
						continue;
					IWordControl ctrl = lc.getTargetControl();
					if (ctrl != null) {
						if (item.getName().equals(ctrl.getSourceTag()))
							continue;
					}
					if (!lc.IsPrimaryCell(i, col))
						continue;
					if (ctrl != null) {
						// The old control is removed from the document cache as well before the
						// cell is wrapped with the item.
						ctrl.removeControl(false);
						_activeDocument.removeControlCache(ctrl);
					}
					lc.getPrimaryCell().wrapCellControl(item);
				}
			}

			table.setAttribute("fix.tuple", fix ? "1" : "0");
		} catch (Throwable e) {
			logger.error("fix tuple mapping", e);
		}
	}

	/**
	 * 构造元组事实（Fact）.
	 * 
	 * @param current
	 *            当前控件
	 * @param row
	 *            所在行
	 * @param tuple
	 *            MapTuple
	 * @param mapping
	 *            DocumentMapping
	 * @param element
	 *            XdmElement
	 * @return 可继续处理的后续行
	 */
	private ControlRowPair buildTuple(IWordControl current, WdRow row, MapTuple tuple, DocumentMapping mapping, XdmElement element) {
		// Called before the null check below; fixTupleMapping returns early on a null tuple
		// itself.
		fixTupleMapping(current, row, tuple);

		ControlRowPair sibling = null;
		if (tuple == null) {
			LoggingService.debug("tuple映射为空：" + tuple);
			return null;
		}

		if (tuple.getChildren().size() == 0)
			return null;

		if (tuple.getUsage() == TupleUsage.Paragraph || tuple.getUsage() == TupleUsage.Table) {
			this.buildTuple(current, tuple, mapping, element);
			return null;
		}

		// 处理分组
		MapTuple mt = tuple;
		// When the tuple belongs to a row group, the group fact from the row becomes the parent.
		// It is attached to the given element first if it has no parent yet.
		if (mt != null && !StringUtils.isEmpty(mt.getRowGroupKey()) && mt.getTrueSection() != null) {
			String concept = mt.getTrueSection().getRowGroupTuple(mt.getRowGroupKey());
			if (!StringUtils.isEmpty(concept)) {
				XbrlConcept grouConcept = this.getTaxonomySet().getConcept(concept);
				if (grouConcept != null) {
					if (row == null && current != null)
						row = current.getTargetRow();

					if (row != null) {
						Fact groupFact = row.getTuple(grouConcept.getQName());
						if (groupFact != null) {
							if (groupFact.getParent() == null && groupFact != element)
								element.appendChild(groupFact);
							element = groupFact;
						}
					}
				}
			}
		}

		XdmElement ownerElement = element == null ? this.instance : element;
		boolean containTupleRow = tuple.containTupleRow();
		WdTable table = current != null ? current.getOwnerTable() : row != null ? row.getOwnerTable() : null;

		if (table != null) {
			table.normalizeMatrix();
			if (!StringUtils.isEmpty(table.getLogicTable().getTableErrorMessage())) {
				StringBuilder sb = new StringBuilder();
				sb.append("表格结构不规范：").append(table.getLogicTable().getTableErrorMessage().replace(XbrlEnviroment.NewLine, " "));
				String text = sb.toString();

				XbrlMessage msg = new XbrlMessage("OpenXML", text, MsgLevel.Warning, null);
				msg.setTag(tuple.getName());
				sendMessage(msg, false);

				// 输出错误后清空错误信息
				table.getLogicTable().setTableErrorMessage(null);
			}
		}

		/** 扩展元组 */
		String concept = tuple.getConcept();
		XbrlConcept referConcept = null;
		if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
			tuple.updateExtendInfo();
			referConcept = this.getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
			if (referConcept != null) {
				concept = referConcept.getPrefixedName();
				referConcept.getQName();
			}
		}

		// 元组概念未匹配
		XbrlConcept ct = _dts.getConcept(concept);
		// A tuple whose concept is neither in the DTS nor could be built as an extension produces
		// no fact.
		if (ct == null) {
			return null;
		}
		QName qn = ct.getQName();

		Fact tupleFact = null;
		if (row == null && current != null)
			row = current.getTargetRow();
		if (row != null) {
			row.Analyze(this);
			if (containTupleRow)
				tupleFact = row.getTuple(qn);
		}

		// 行已处理时不再重复创建元组
		if (row != null && row.Processed && (current == null || current.getTargetFact() != null && current.getTargetFact().isRooted()))
			return null;

		if (row != null && row.getMoveTargetControl() == current && current != null && current.getTargetFact() != null && row.Processed
				&& row.getTuple(qn) == current.getTargetFact())
			return null;

		if (tupleFact == null) {
			// add a new non duplicate tuple explicitly
			tupleFact = this.instance.createFact(qn);
			// Ids share the builder-wide counter, so tuple ids stay unique across the instance:
			// "T1", "T2", and so on.
			tupleFact.setId("T" + (++counter));
			tupleFact.setTag(tuple.getName());
			tupleFact.setAttribute(WordDocument.gbiccTag, tuple.getName());
			if (current != null)
				tupleFact.setAttribute(WordDocument.gbcId, current.getId());

			ownerElement.appendChild(tupleFact);

			if (row != null)
				row.addTupleInfo(tupleFact);
		}

		if (current != null)
			current.setTargetFact(tupleFact);

		XdmElement ctx = current != null ? (XdmElement) current : row;
		for (IMapInfo info : tuple.getChildren(row, this.mapping)) {
			MapInfo mi = (info instanceof MapInfo) ? (MapInfo) info : null;
			if (mi == null)
				continue;

			List<IWordControl> controls = _activeDocument.getContentControlsFromName(mi.name, ctx);
			int i = controls.size();
			// If no control is found by name, the first cell in this logic row whose control has
			// the child's source tag is used. Controls already recorded under this tuple by gbc id
			// are skipped. An out-of-range row at index 0 is skipped without a message.
			if (i == 0 && row != null) {
				int rowIndex = row.getRowIndex();
				if (table == null || table.getLogicRows() == null || rowIndex >= table.getLogicRows().size()) {
					if (rowIndex != 0) {
						logger.error("activeTable结构错误（获取不到对应行）：对应Tuple：" + tuple.getLabel() + " " + tuple.getName());
						sendMessage(new XbrlMessage("COMMON", "提取多记录数据失败和表格有关，请技术支持！", MsgLevel.Warning, null));
					}
					continue;
				}

				for (WdLogicCell lc : table.getLogicRows().get(rowIndex).getCells()) {
					IWordControl ctrl = lc.getTargetControl();
					if (ctrl == null || !mi.name.equals(ctrl.getSourceTag()) || this.hasGbcId(tupleFact, ctrl.getId()))
						continue;
					controls.add(ctrl);
					break;
				}

				i = controls.size();
			}

			for (IWordControl control : controls) {
				if (control.isRemoved())
					continue;

				WdRange range = control.getRange();
				if (range == null)
					continue;

				// 按映射类型的序号分派
				switch (info.getMapType().ordinal()) {
				case 1:
				case 7:
				case 9:
					MapItemType item = (MapItemType) info;
					Fact parent = tupleFact;
					if (!StringUtils.isEmpty(item.getParentConcept())) {
						XbrlConcept parentConcept = this.instance.getOwnerDTS().getConcept(item.getParentConcept());
						Fact parentFact = null;

						if (row != null && parentConcept != null) {
							parentFact = row.getTuple(parentConcept.getQName());
							if (parentFact != null)
								parent = parentFact;
						}

						if (parentFact == null && parentConcept != null) {
							parent = this.instance.createFact(parentConcept.getQName());
							tupleFact.appendChild(parent);

							if (row != null)
								row.addTupleInfo(parent);
						}
					}

					// Skips a control whose fact already sits under this parent, so rebuilding
					// does not duplicate the fact.
					if (control != null && control.getTargetFact() != null && control.getTargetFact().getParent() == parent)
						continue;

					this.buildFact(range, item, mapping, parent, control);
					break;
				case 4:
					MapTuple subTuple = (MapTuple) info;
					// A failing nested tuple is reported and skipped, so the remaining children of
					// this tuple are still built.
					try {
						this.buildTupleTable(range, control, subTuple, mapping, tupleFact);
					} catch (Exception e) {
						if (this.serverContext != null)
							this.serverContext.getDbWriteService().occurException("buildTupleNested", e);

						e.printStackTrace();
					}
					break;
				case 11:
					// 区域
					MapRegion region = info instanceof MapRegion ? (MapRegion) info : null;
					if (region != null)
						this.buildRegion(range, region, mapping, tupleFact);
					break;
				case 13:
					this.processRange(range, info, mapping, tupleFact);
					break;
				default:
					break;
				}
			}

			// 处理虚拟元素
			if (i == 0 && mi.name != null && mi.name.startsWith("VIRTUAL") && info instanceof MapItemType)
				this.buildFact((MapItemType) info, mapping, tupleFact, current != null ? current.getDom() : null);
		}

		if (row != null) {
			WdRow next = row.getNextRow();
			if (next != null) {
				// Following rows that continue this tuple are consumed here recursively. Only a
				// compatible row that is not a continuation is handed back to the caller as the
				// next sibling.
				if (containTupleRow && row.isCompatibleChildTupleRow(next, tuple)) {
					// 递归处理后续的子元组行
					ControlRowPair child = this.buildTuple(null, next, tuple, mapping, ownerElement);
					while (child != null && (child.getControl() == null || StringUtils.equals(child.getControl().getTag(), tuple.getName())))
						child = this.buildTuple(null, child.getRow(), tuple, mapping, ownerElement);
				} else if (next.isCompatibleRow(tuple, this.mapping))
					sibling = new ControlRowPair(next.getRowControl(), next);
			}
		}

		// 扩展命名空间下的元素
		String namespace = this.getExtendBuilder().getExtendNamespaceURI();
		List<XbrlConcept> children = null;
		// 收集元组中扩展命名空间下的子元素概念
		if (!StringUtils.equals(tupleFact.getNamespaceURI(), namespace)) {
			for (XdmNode node = tupleFact.getFirstChild(); node != null; node = node.getNextSibling()) {
				Fact fact = node instanceof Fact ? (Fact) node : null;
				if (fact != null && StringUtils.equals(node.getNamespaceURI(), namespace)) {
					XbrlConcept cpt = fact.getConcept();
					if (children == null) {
						children = new ArrayList<XbrlConcept>();
						children.add(cpt);
					} else if (!children.contains(cpt))
						children.add(cpt);
				}
			}
		}
		if (children != null && children.size() > 0) {
			XbrlConcept tup = this.getExtendBuilder().BuildTuple(ct, children);
			Fact newTuple = this.instance.createFact(tup.getQName());
			newTuple.setId("T" + (++counter));
			ownerElement.appendChild(newTuple);
			newTuple.appendChild(tupleFact);

			XdmNode node = tupleFact.getFirstChild();
			XdmNode next = null;
			while (node != null) {
				// The next sibling must be read before appendChild moves the node, because the
				// move changes its siblings.
				next = node.getNextSibling();
				Fact fact = node instanceof Fact ? (Fact) node : null;

				if (fact != null && StringUtils.equals(node.getNamespaceURI(), namespace)) {
					FactLocation location = this.factLocations == null ? null : this.factLocations.get(fact);
					// The creation location is saved before the fact is moved to its new parent.
					if (location != null)
						location.SaveCreateLocation();
					newTuple.appendChild(fact);
				}
				node = next;
			}
		}

		if (row != null && (current == null || row.getMoveTarget() == current.getDom()))
			row.Processed = true;

		if (tupleFact.getParent() == null)
			ownerElement.appendChild(tupleFact);

		// An empty tuple is dropped unless it is marked necessary and its node name is not
		// excluded. A kept empty tuple is the only kind stored in tupleFacts.
		if (StringUtils.isEmpty(tupleFact.getInnerText())) {
			if (!tuple.isNecessary() || this.getIso4217UnitId(tupleFact.getNodeName())) {
				if (tupleFact.getParent() != null)
					tupleFact.getParent().removeChild(tupleFact);
			} else {
				if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
					this.createTupleFacts(tuple, tupleFact, mapping);

				this.addFact(tupleFact);
				this.tupleFacts.put(tuple, tupleFact);
			}
		} else {
			if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
				this.createTupleFacts(tuple, tupleFact, mapping);

			if (tuple.getCheckType() != TupleCheckType.None)
				this.tupleCountValidator.add(tuple, tupleFact);

			this.addFact(tupleFact);
			boolean merged = false;

			// merge same tuples
			TupleKey key = this.getTupleKey(tuple);
			if (key != null) {
				XbrlHelper.normalizeTuple(tupleFact);
				merged = this.mergeTuple(tupleFact, key);
			}

			Fact old = this.tupleFacts.get(tuple);
			// If the tuple was not merged, an empty placeholder stored earlier for the same
			// mapping is detached. The tuple that has content takes its place.
			if (!merged && old != null) {
				XdmElement parent = old.getParent();
				if (parent != null) {
					parent.removeChild(old);
					this.tupleFacts.remove(tuple);
				}
			}
		}

		return sibling;
	}

	/*
	 * xbrl实例构建器
	 */

	// 根据tuple映射创建tuple fact，并填入各子控件的内容
	private void buildTuple(IWordControl mapContentControl, MapTuple mapTuple, DocumentMapping mapping, XdmElement parent) 
	{
		if (mapTuple == null) 
		{ LoggingService.debug("tuple映射为空：" + mapTuple); return; }
		
		if(mapTuple.getChildren().size()==0) return;
		
		if (parent == null) parent = instance;

		String conceptName = mapTuple.getConcept();
		Fact tupleFact = null;
		if(StringUtils.isEmpty(conceptName) && mapTuple.getExtendConcept()!= null) {
			mapTuple.updateExtendInfo();
			XbrlConcept conceptExt = getExtendBuilder().BuildConcept(mapTuple.getExtendConcept(), mapTuple);
			if(conceptExt != null) {
				conceptName = conceptExt.getPrefixedName();
				conceptExt.getQName();
			}
		}
		XbrlConcept tupleConcept = _dts.getConcept(conceptName);
		if (tupleConcept == null) { reportMissingElement(conceptName, mapTuple.getName()); return; }
		QName qName = tupleConcept.getQName();
		if (tupleFact == null) {
			tupleFact = instance.createFact(qName);
			tupleFact.setId("T" + (++counter));
			parent.appendChild(tupleFact);
		}
		XdmElement parentElement = mapContentControl.getDom();
		for (IMapInfo child : mapTuple.getChildren()) 
		{
			MapInfo childItem = (child instanceof MapInfo) ? ((MapInfo) child) : null;

			if (childItem != null)
			{
				// 获取当前控件内所有与子映射同名的控件
				List<IWordControl> list = _activeDocument.getContentControlsFromName(childItem.name, parentElement);
				for (int i = 0, len = list.size(); i < len; i++) 
				{
					IWordControl control = list.get(i);
					WdRange range = control.getRange();
					if (range == null) continue;
					switch (child.getMapType()) 
					{
						case Item:
						case Measure:
						case Multiple:
						{
							// 如果指定了父级概念，则在tupleFact中查找或创建父级元素
							MapItemType descItem=(MapItemType)child;
							Fact parentFact=tupleFact;
							if(!StringUtils.isEmpty(descItem.getParentConcept())){
								XbrlConcept parentConcept=instance.getOwnerDTS().getConcept(descItem.getParentConcept());
								Fact tempFact = null;
								XbrlConcept[] children = tupleConcept.getChildConcepts();
								boolean isChild = (parentConcept != null && children != null && ArrayUtil.indexOf(children, parentConcept) != -1);
								if(isChild) {
									XdmElement e = tupleFact.element(parentConcept.getQName());
									tempFact = ((e instanceof Fact) ? (Fact)e : null);
								}
								if(tempFact == null && isChild){
									tempFact = instance.createFact(parentConcept.getQName());
									tupleFact.appendChild(tempFact);
									parentFact = tempFact;
								}
							}
							
							// This skips a control whose target fact already sits under the same
							// parent, so the same child is not built twice.
							if(control != null && control.getTargetFact() != null && control.getTargetFact().getParent() == parentFact)
								continue;
							
							buildFact(range, descItem, mapping, parentFact, control);
							continue;
						}
						case Tuple:
							try 
							{
								MapTuple subTuple = (MapTuple) child;
								// 处理嵌套tuple，依次处理后续的行
								for (ControlRowPair pair = buildTuple(control, null, subTuple, mapping, tupleFact);
										pair != null && (pair.getControl() == null
												|| StringUtils.equals(pair.getControl().getTag(), subTuple.getName()));
										pair = buildTuple(pair.getControl(), pair.getRow(), subTuple, mapping, tupleFact)) {
								}
							}catch (Exception ex) 
							{ if (serverContext != null) serverContext.getDbWriteService().occurException("buildTupleNested", ex); ex.printStackTrace(); }	
							continue;
						case Region:
							MapRegion region = (child instanceof MapRegion) ? ((MapRegion) child) : null;
							if (region != null) buildRegion(range, region, mapping, tupleFact);
							break;
						case Placeholder: break;
						default:
							continue;
					}
			
					// Only the Region and Placeholder cases reach here. Every other case leaves
					// through continue.
					processRange(range, child, mapping, tupleFact);

				}// end for every control
			
				
				// A virtual fact is built only when no control carries the child's name and that
				// name starts with "VIRTUAL".
				if(list.size() == 0 && childItem.name != null && childItem.name.startsWith("VIRTUAL")
						&& (child instanceof MapItemType)) {
					buildFact((MapItemType)child, mapping, tupleFact, mapContentControl.getDom());
				}
			}
		}
		
		// 扩展命名空间中的子元素移入新建的扩展tuple中
		String oldName = getExtendBuilder().getExtendNamespaceURI();
		List<XbrlConcept> ltConcept = null;
		// Child facts in the extension namespace are gathered, one entry per concept, only when
		// the tuple itself is outside that namespace.
		if(!StringUtils.equals(tupleFact.getNamespaceURI(), oldName)) 
		{
			XdmNode n = tupleFact.getFirstChild();
			for (; n != null; n = n.getNextSibling()) {
				Fact f = (n instanceof Fact ? (Fact)n : null);
				if(f == null) continue;
				if(!StringUtils.equals(n.getNamespaceURI(), oldName)) {
					continue;
				}
				XbrlConcept concept = f.getConcept();
				if(ltConcept == null) {
					ltConcept  = new ArrayList<XbrlConcept>();
					ltConcept.add(concept);
				}else if(!ltConcept.contains(concept)) {
					ltConcept.add(concept);
				}
			}
		}
		// The original tuple is wrapped in a new extension tuple, and its extension-namespace
		// children are moved up beside it.
		if(ltConcept != null && ltConcept.size() > 0) {
			XbrlConcept ex = getExtendBuilder().BuildTuple(tupleConcept, ltConcept);
			Fact exTupleFact = instance.createFact(ex.getQName());
			exTupleFact.setId("T" + (++counter));
			parent.appendChild(exTupleFact);
			exTupleFact.appendChild(tupleFact);
			XdmNode n = tupleFact.getFirstChild();
			for (; n != null; ) {
				// The next sibling is read before appendChild moves the node, because after the
				// move the node's siblings are those of its new parent.
				XdmNode nn = n.getNextSibling();
				Fact f = (n instanceof Fact ? (Fact)n : null);
				if(f != null && StringUtils.equals(n.getNamespaceURI(), oldName)) {
					FactLocation fl = factLocations.get(f);
					// The create location is saved before the fact changes parent.
					if(fl != null) 
						fl.SaveCreateLocation();
					exTupleFact.appendChild(f);
				}
				n = nn;
			}
		}
		
		
		//分析相同tuple情况
		if (StringUtils.isEmpty(tupleFact.getInnerText())) 
		{
			// An empty tuple is kept only when the mapping marks it necessary and no fact with the
			// same name is recorded yet. It goes into tupleFacts so that a later non-empty
			// instance of the same mapping can remove it.
			if(mapTuple.isNecessary() && !getIso4217UnitId(tupleFact.getNodeName())) {
				if(!StringUtils.isEmpty(mapTuple.getCatalogConcept())) 
					createTupleFacts(mapTuple, tupleFact, mapping);
				addFact(tupleFact);
				tupleFacts.put(mapTuple, tupleFact);
			}else {
				tupleFact.getParent().removeChild(tupleFact);
			}
		}
		else 
		{
			if(tupleFact.getParent() == null)
				parent.appendChild(tupleFact);//确保它处于父元素中
			if(!StringUtils.isEmpty(mapTuple.getCatalogConcept())) 
				createTupleFacts(mapTuple, tupleFact, mapping);
				
			addFact(tupleFact);

			boolean bx = false;
			// Merging is tried only for tuples that have a key. Normalizing first lets children at
			// the same position compare as equal.
			TupleKey key = getTupleKey(mapTuple);
			if (key != null) 
			{ 
				//判断子节点是否同一位置，如果是，内容子节点间相同处理
				XbrlHelper.normalizeTuple(tupleFact);				
				bx = mergeTuple(tupleFact, key);
			}
			
			Fact existFact = tupleFacts.get(mapTuple);
			// The empty placeholder is dropped only when this tuple was not merged. After a merge,
			// the placeholder stays in place.
			if(!bx && existFact != null) {
				XdmElement parentElement2 = existFact.getParent();
				if(parentElement2 != null) {
					parentElement2.removeChild(existFact);
					tupleFacts.remove(mapTuple);
				}
			}
			
		} //end fact is not empty
	}

	/**
	 * This is a depth-first search over child facts for a gbcId attribute equal to tag. It
	 * descends only into tuple children. An empty tag always gives false.
	 */
	private boolean hasGbcId(Fact fact, String tag) {
		if (StringUtils.isEmpty(tag)) return false;
		XdmNode tmp1 = fact.getFirstChild();
		for (; tmp1 != null; tmp1 = tmp1.getNextSibling()) {
			if (!tmp1.isElement() || !(tmp1 instanceof Fact))
				continue;

			Fact tmp2 = (Fact) tmp1;
			if (tag!=null && tag.equals(tmp2.getAttributeValue(WordDocument.gbcId)))
				return true;

			if (tmp2.isTuple())
				if (hasGbcId(tmp2, tag)) return true;
		}

		return false;
	}

	/**
	 * This looks for an earlier fact with the same name that the key treats as the same tuple. If
	 * the two are fully equal, the new tuple is discarded. Otherwise its children are folded into
	 * the earlier one. The result is true when a match was found, and in that case tupleFact is
	 * removed.
	 */
	private boolean mergeTuple(Fact tupleFact, TupleKey key)
	{
		QName pName = tupleFact.getNodeName();
		List<Fact> mainFacts = factsByName.get(pName);
		boolean findTuple = false;
		try
		{
			if (mainFacts != null && mainFacts.size() > 0)
			{
				for (Fact subFact : mainFacts)
				{
					if (subFact == tupleFact) continue;
					if (key.IsEqualTuple(subFact, tupleFact, getContextBuilder(mapping), mainFacts))
					{
						findTuple = true;
						if (subFact.SEqual2(tupleFact))
						{
							removeFact(tupleFact, true);
							break;
						} //end if

						//将重复的tuple子节点项重新插入到原始tuple中
						for (Fact fact2 : (List<Fact>) (List) tupleFact.getFacts())
						{
							List<Fact> ltFact = subFact.getFacts(fact2.getNodeName());
							// A child concept the earlier tuple lacks is moved over unchanged.
							if (ltFact.size() == 0)
							{
								subFact.appendChild(fact2); // tupleFact移出 
							}
							else
							{
								boolean bx = false;
								for (Fact fact3 : ltFact)
								{
									// Children are compared on value only when context and unit
									// match.
									if (fact3.CEqual(fact2) && fact3.UEqual(fact2))
									{
										bx = true;

										//检测值是否相同
										String v1 = fact3.getInnerText();
										String v2 = fact2.getInnerText();
										if (StringHelper.isHtml(v1)) v1 = Html2Text.toText(v1);
										if (StringHelper.isHtml(v2)) v2 = Html2Text.toText(v2);

										// Values are compared after HTML is stripped, whitespace
										// is trimmed and signs are normalized. They also count as
										// equal when the primary text matches and both auxiliary
										// parts are ignorable, or when the pure text matches.
										v1 = CLRString.trimAll(v1); v2 = CLRString.trimAll(v2);

										v1 = StringHelper.nomalizeSign(v1);
										v2 = StringHelper.nomalizeSign(v2);
										MutableString mut1 = new MutableString();
										MutableString mut2 = new MutableString();
										if (!fact3.VEqual(fact2)
												&&!StringUtils.equals(CLRString.trimAll(v1), CLRString.trimAll(v2))
												&& !(StringUtils.equals(StringHelper.getPrimaryText(v1, mut1), 
														StringHelper.getPrimaryText(v2, mut2)) 
														&& TupleKey.ignoreAux(mut1.value) && TupleKey.ignoreAux(mut2.value))
												&& !StringUtils.equals(StringHelper.getPureText(v1), StringHelper.getPureText(v2)))
										{
											//fact3为空时，直接替换为新值
											if (StringUtils.isEmpty(v1))
											{
												fact3.setInnerText(fact2.getInnerText());
											}
											else
											{
												DuplicateItem item = _duplicateItems.get(fact3);
												if (item == null)
												{
													item = new DuplicateItem(fact3, null, XdmHelper.getContentPriority(fact3));
													_duplicateItems.put(fact3, item);
												} //end no item
												DuplicateSubItem sub = new DuplicateSubItem(fact2);
												item.getSubItems().add(sub);
											} //end else is key
										} //end need replace
									} //end if key
								} //end for each fact3
								// An unmatched item child is moved across. An unmatched tuple
								// child is not, and it is dropped together with tupleFact.
								if (bx == false)
								{
									//匹配不到的直接插入
									if (fact2.isItem())
										subFact.appendChild(fact2); // tupleFact移出
								} //end if 
							} //end else find
						} //end for ever

						break;
					} //end if key
				} //end for fact
			} //end id find

			if (findTuple)
			{
				removeFact(tupleFact, true);
			}


		} //end try
		catch (Exception e) 
		{ LoggingService.Error(e); }


		return findTuple;
	}

	/**
	 * This is true when factsByName already holds at least one fact with this name.
	 */
	private boolean getIso4217UnitId(QName pName){
		List<Fact> mainFacts = factsByName.get(pName);
		if (mainFacts != null && mainFacts.size()>0) return true;
		return false;
	}

	/**
	 * Returns another fact of the same name, still in the instance, that is XDT-equal to the given
	 * one (for example the fact kept when this one was dropped as a duplicate); null if none.
	 */
	Fact findMatchingFact(Fact fact) {
		List<Fact> list = factsByName.get(fact.getNodeName());
		if (list != null) {
			for (Fact f : list) {
				if (f != fact && f.getParent() != null && f.XdtEqual(fact))
					return f;
			}
		}
		return null;
	}
	
	private void buildTupleTable(WdRange range, IWordControl mapContentControl,
			MapTuple mapTuple, DocumentMapping mapping, Fact fact) {
		// 映射为空或未指定概念时不处理
		if(mapTuple==null||StringUtils.isEmpty(mapTuple.getConcept())){
			LoggingService.debug("tuple映射为空：" + mapTuple);
			return;
		}
		
		// 区域中没有表格时，按普通tuple处理
		if (range.getTables().size() == 0) {
			LoggingService.debug("tuple表格映射为空：" + mapTuple);
			this.buildTuple(mapContentControl, mapTuple, mapping, fact);
			return;
		}
		if(mapTuple.getChildren().size()==0) return;

		// 根据xbrl结构，需要先创建tuple的fact，然后填入每一个子控件内容
		String conceptName = mapTuple.getConcept();
		XbrlConcept tupleConcept = _dts.getConcept(conceptName);
		if (tupleConcept == null)
			return;
		QName qName = tupleConcept.getQName();

		Fact tupleFact = instance.createFact(qName);
		tupleFact.setId("T" + (++counter));
		for (IMapInfo child : mapTuple.getChildren()) {
			MapInfo tupleInfo = (child instanceof MapInfo) ? ((MapInfo) child) : null;
			if (tupleInfo == null) continue;

			// 获取当前控件内所有与子映射同名的控件
			List<IWordControl> controls = _activeDocument.getContentControlsFromName(
							tupleInfo.getName(), mapContentControl.getDom());
			if (controls == null || controls.size() == 0)
				continue;

			for (IWordControl control : controls) {
				WdRange r = control.getRange();
				if (r == null) continue;

				switch (child.getMapType()) {
				case Item:
				case Measure:
				case Multiple:{
					// 如果指定了父级概念，则在tupleFact中查找或创建父级元素
					MapItemType descItem = (MapItemType) child;
					Fact parentFact = tupleFact;
					if (!StringUtils.isEmpty(descItem.getParentConcept())) {
						XbrlConcept parentConcept = instance.getOwnerDTS().getConcept(descItem.getParentConcept());
						Fact tempFact = null;
						XbrlConcept[] children = tupleConcept.getChildConcepts();
						boolean isChild = (parentConcept != null && children != null && ArrayUtil.indexOf(children, parentConcept) != -1);
						if(isChild) {
							XdmElement e = tupleFact.element(parentConcept.getQName());
							tempFact = ((e instanceof Fact) ? (Fact)e : null);
						}
						if (tempFact == null && isChild) {
							tempFact = instance.createFact(parentConcept.getQName());
							tupleFact.appendChild(tempFact);
							parentFact = tempFact;
						}
					}
					buildFact(r, descItem, mapping, parentFact, control);
					break;
				}
				case Tuple:
				{
						MapTuple subTuple = (MapTuple) child;
						buildTupleTable(r, control, subTuple, mapping, tupleFact);
					break;
				}
				case Region:
					MapRegion region = (child instanceof MapRegion) ? ((MapRegion) child) : null;
					if (region != null)
						buildRegion(r, region, mapping, fact);
					break;
				default: break;
				}
			}
		}// end for every controls

		// The tuple is attached to fact only if it ended up with text. Until then it stays
		// detached.
		if (!StringUtils.isEmpty(tupleFact.getInnerText()))
			fact.appendChild(tupleFact);
	}


	private void recordMissingRef(String msg) {
		if (!StringUtils.isEmpty(msg)) {
			XbrlMessage message = new XbrlMessage();
			message.setCatalog("REPORT");
			message.setMessage(msg);
			message.setLevel(MsgLevel.Error);
			sendMessage(message, false);
		}
	}

	/**
	 * There are two checks. A configured pick value whose name differs from the mapping's pick
	 * name is checked under the configured name. Then a mapping with its own pick name is checked
	 * against the fact's value. Without one, the configured rule for the concept is applied
	 * instead. Every non-empty result is reported as an error.
	 */
	private void checkPickName(Fact fact, MapItemType itemType,
			IWordControl mapContentControl) {
		String value = fact.getInnerText();
		String pickName = itemType.getPickName();

		// 存在取名配置时，按配置的取值检查名称是否一致
		if (_hasPickNameConfig && !StringUtils.isEmpty(itemType.getConcept())) {
			PickNameConfig.PickValue pv = _pickNameConfig.getPickValue(itemType.getConcept(),fact.getInnerText());
			if (pv != null && !StringUtils.equals(pickName,pv.getName())) {
				MapItemType dupElement = itemType.clonePickItem(fact.getPrefixedName(), value);
				dupElement.setPickName(pv.getName());
				String msg = addKeyContentValue(dupElement, fact, pv.getQualifier(), mapContentControl);
				recordMissingRef(msg);
			}// end if
		}// end if

		if (!StringUtils.isEmpty(pickName)) {
			// 加入到Ref表中,按名称对应进行校验.
			String msg = addKeyContentValue(itemType, fact, value, mapContentControl);
			recordMissingRef(msg);
		}else if (_hasPickNameConfig && !StringUtils.isEmpty(itemType.getConcept())) {
			// 否则检测文档中value与校验名规则是否一致,
			PickNameConfig.PickValue pv = _pickNameConfig.getPickValue(itemType.getConcept(),value);
			if (pv != null) {
				// 对比 是否与名称统一
				MapItemType dupElement = itemType.clonePickItem(itemType.getConcept(), value);
				dupElement.setPickName(pv.getName());

				String msg = addKeyContentValue(dupElement, fact, pv.getQualifier(), mapContentControl);
				recordMissingRef(msg);
			}// end if
		}// end if
	}// end method

	// 检测数值是否可能过大
	@Override
	protected void checkReportMaxValues( Map<QName, List<Fact>> facts)
	{
		// The check is off unless it is enabled and maxValue is non-zero.
		if (checkItemMaxValue == false || maxValue.compareTo(BigDecimal.ZERO) == 0) return;

		BigDecimal cmpValue = maxValue;

	    // This is the digit count of the integer part. For example, 1000000 gives log10 = 6, so
	    // maxLen = 7. A maxValue below 10, including a negative one, makes maxLen at most 1 and
	    // ends the check.
	    int maxLen = (int)Math.log10(cmpValue.longValue()) + 1;
	    if (maxLen <= 1) return;

		int count = 0;
		for (Map.Entry<QName, List<Fact>> tmp : facts.entrySet()) {
			XbrlConcept fi = getTaxonomySet().getConcept(tmp.getKey());
			if (fi == null || !fi.isMonetaryItem())
				continue;

			for (Fact tmp2 : tmp.getValue()) {
				String v = tmp2.getInnerText();
				// Text no longer than maxLen characters cannot exceed maxValue, so parsing is
				// skipped. Signs and separators count toward the length.
				if (v == null || v.length() <= maxLen)
					continue;

				BigDecimal v2 = Decimal.parse(v);
				if (v2 == null || v2.compareTo(cmpValue) <= 0)
					continue;

				// 记录警告
				String displayName = "取值";
				String mapId = tmp2.getAttributeValue(gbiccTag);
				if (mapId != null) {
					MapInfo info = getMapping().getInfo(mapId);
					if (info != null)
						displayName = info.toString();

				}

				String msgtxt = "检测数值过大，超出报告最大值：" + cmpValue + "，请确认是否正确：{0} = {1}";
						
				msgtxt = CLRString.format(msgtxt, displayName, v);

				XbrlMessage msg = new XbrlMessage("Common", msgtxt, MsgLevel.Warning, null);
				IWordControl mapContentControl = findControl(tmp2);
				msg.setTag(getAxisLocation(mapContentControl)); 
				// If the control has no axis location, the location of its target cell is tried.
				if (msg.getTag() == null && mapContentControl != null && mapContentControl.getTargetCell() != null)
					msg.setTag(getAxisLocation(mapContentControl.getTargetCell()));

				sendMessage(msg, false);

				// The break leaves only the inner loop. Once five warnings have been sent, each
				// later concept still sends at most one.
				count++;
				if (count > 4)
					break;
			}
		}
	}// end method

	// 将tmpFact的映射标记追加到fact2的gbiccOtherTags中
	private void copyGbiccTags(Fact fact2, Fact tmpFact) {
		if (fact2 == null || tmpFact == null)
			return;

		String tag1 = tmpFact.getAttributeValue(gbiccTag);
		if (!StringUtils.isEmpty(tag1) && !tag1.equals(fact2.getAttributeValue(gbiccTag))) {
			String normalTag = fact2.getAttributeValue(gbiccOtherTags);
			String otherTag = tmpFact.getAttributeValue(gbiccOtherTags);
			if(StringUtils.isEmpty(normalTag)) {
				normalTag = tag1;
			}else {
				normalTag += "|" + tag1;
			}
			
			if (!StringUtils.isEmpty(otherTag))
				normalTag += "|" + otherTag;
			
			fact2.setAttribute(gbiccOtherTags, normalTag);
		}
		return;
	}

	/*
	 * 将Word文档转为XBRL实例文档
	 */

	/**
	 * Decides whether the control's text matches the fact value, so that no "ST=" source comment
	 * is needed. Any decimal text counts as matching a numeric item, and multiple-choice, picture
	 * and text-area controls always match.
	 */
	private boolean isValueEquivalent(Fact fact, String text, XbrlConcept itemDef, MapItemType item) {
		if (itemDef.isSimpleNumeric()) {
			String text2 = text.trim();

			if (StringHelper.isDecimal(text2) || "true".equals(text))
				return true;
			else
				return false;
		} else {
			switch (item.getControlType()) {
			case Combobox:
			case Radio:
				String factValue = fact.getInnerText();
				String text2 = CLRString.trimAll(text);

				// Texts differing only by whitespace match. Fixed display words (元/股 for 1, 人民币
				// for CNY, 是/否 for true/false) and the select option's mapped value also count as
				// matches.
				if (!CLRString.trimAll(factValue).equals(text2)) {
					if ("1".equals(factValue) && ("元".equals(text2) || "股".equals(text2)))
						return true;
					else if ("CNY".equals(factValue) && "人民币".equals(text2))
						return true;
					else if ("false".equals(factValue) && "否".equals(text2))
						return true;
					else if ("true".equals(factValue) && "是".equals(text2))
						return true;

					if (!StringUtils.isEmpty(item.getSelectOptions())) {
						XmtSelect sel = _template.getOptions().getSelectById(item.getSelectOptions());

						if (sel != null) {
							String val = sel.getValue(text2);

							if (StringUtils.equals(val, factValue))
								return true;
						}
					}

					return false;
				}
				break;
			case MultipleCombobox:
			case Picture:
			case TextArea:
				return true;
			default:
				if (itemDef.isSimpleNumeric() || StringUtils.equals(fact.getInnerText(), text))
					return true;

				// 特殊处理，日期元素
				if ((itemDef.getContentType() == ConceptType.DateTimeItem.value() || itemDef.getContentType() == ConceptType.DateItem.value())
						&& text.endsWith("日") && text.contains("年"))
					return true;

				return false;
			}
		}

		return true;
	}
	
	/**
	 * Detaches a fact. Null facts and facts without a parent are ignored.
	 */
	void removeFact2( final Fact element)
	{
		if (element == null)
			return;

		XdmElement parent = element.getParent();
		
		if (parent != null)
		{
			parent.removeChild(element);
		}
	}
	
	/**
	 * Registers a fact built from a Word control and merges it with any duplicate. It returns the
	 * fact that stays in the instance: the existing duplicate, or the new fact.
	 */
	private Fact processFact(Fact fact, MapItemType targetItem, XbrlConcept itemDef, IWordControl control, String text)
	{
		final MapItemType item = targetItem;

		this.checkColumnType(fact, item, control);

		controlByFact.put(fact, control);

		if ((this.checkMonetaryWarning || checkIntegerLength) && itemDef != null && itemDef.isMonetaryItem()) {
			final String value2 = fact.getInnerText();
			if (this.checkIntegerLength) {
				int c = StringHelper.getIntegerLength(value2);

				if (c != -1 && c > mapping.getMaxMonetaryIntLength()) {
					// The flag is turned off so only the first oversized value per run is
					// reported. The warning at 268 works the same way.
					checkIntegerLength = false; // 只记录第1次过大
					XbrlMessage se = new XbrlMessage("Common",
							CLRString.format(
									"检测数据过大，超出的模板设置的最大" + mapping.getMaxMonetaryIntLength() + "位整数，请确认是否正确：{0} = {1}", targetItem.toString(),
									value2),
							MsgLevel.Error, null);
					se.setTag(this.getAxisLocation(control));
					this.sendMessage(se, false);
				}
			}

			if (this.checkMonetaryWarning) {
				BigDecimal dec = Decimal.parse(value2);

				if (dec != null && dec.abs().compareTo(mapping.getMaxMonetaryValue()) > 0) {
					checkMonetaryWarning = false;

					XbrlMessage se = new XbrlMessage("Common",
							CLRString.format("检测数据过大，超出的模板设置的预警值，请确认是否正确：{0} = {1}", targetItem.toString(), value2),
							MsgLevel.Warning, null);
					se.setTag(this.getAxisLocation(control));
					this.sendMessage(se, false);
				}
			}
		}
		
		// maxValue starts at zero, so it only ever rises. Negative MaxValueItem values never
		// change it.
		if (checkItemMaxValue && item.hasKeyAction(KeyActionType.MaxValueItem)) {
			BigDecimal dec = Decimal.parse(fact.getInnerText());
			
			if (dec != null && dec.compareTo(maxValue) > 0) {
				maxValue = dec;
			}
		}

		if (StringUtils.isEmpty(text) == false && fact.getParent() != null) {
			// 对比原始文本，如果元素的原始文本跟替换文本一样的话，就保留。否则给元素添加注释说明。
			boolean equality = isValueEquivalent(fact, text, itemDef, item);

			if (!equality) {
				String txt2 = CLRString.trim(text);

				// XML comments may not contain "--" or end with "-". Text like that gets no
				// comment at all.
				if (!StringUtils.isEmpty(txt2) && !txt2.endsWith("-") && !txt2.contains("--")) // 注释的"--"是非法的
				{
					// 以下生成XML注释，注意要避免多个减号！
					String id = fact.getId();
					// Facts without an id get "f" plus the incremented counter, e.g. counter 4
					// gives "f5", so the comment can refer to them.
					if (StringUtils.isEmpty(id)) {
						++this.counter;
						id = new StringBuilder("f").append(String.valueOf(this.counter)).toString();
						fact.setId(id);
					}

					XdmComment comment = fact.getOwnerDocument().createComment("ST=" + id + " " + txt2);
					fact.getParent().insertAfter(comment, fact);
				}
			}
		}

		// The negated flag applies to exactly one fact. It is read and cleared before any later
		// fact is built.
		boolean isNegated = this.negated;
		this.negated = false;
		int priority = 0;
		
		if (item != null) {
			// 检测字数限制
			int maxLen = Int32.parse(item.getKeyCode(KeyActionType.MaxLength), 0);

			if (maxLen > 0) {
				String txt11 = fact.getInnerText();
				txt11 = CLRString.trim(txt11);

				if (!StringUtils.equals(txt11, fact.getInnerText())) {
					fact.setInnerText(txt11);
				}

				if (txt11.length() > maxLen) {
					String label = null;
					if (itemDef != null) {
						label = XbrlHelper.getStandardLabel(_dts, itemDef, "zh-CN");
					}

					if (StringUtils.isEmpty(label)) {
						if (!StringUtils.isEmpty(item.getLabel()))
							label = item.getLabel();
						else
							label = fact.getPrefixedName();
					}

					String text2 = formatToken(txt11).substring(0, 24);
					this.sendMessage(
							new XbrlMessage("XBRL", label + "不能超过" + maxLen + "个字:" + text2 + "...", MsgLevel.Error, fact),
							false);
				}
			}

			// A retagged control ranks one below its item's priority, e.g. 2 becomes 1. Priority 0
			// writes no attribute.
			priority = item.getContentPriority();
			
			if (control != null && control.isRetagged()) {
				priority--;
			}
			
			if (priority != 0)
				fact.setAttribute(WordDocument.gbiccPriority, Integer.toString(priority));
		}

		if (control != null && !fact.isNil()) {
			try {
				MapSection sec = item.getTrueSection();
				if (sec != null)
				{
					if (sec.isCheckMandatory(true)) {
						if (StringUtils.isEmpty(item.getSelectOptions()))// 单选还是多选
						{
							if (!item.hasKeyAction(KeyActionType.ViewAsNull))
								this.addCount(sec.getName(), 1, 1, null);
						} else {
							if (item.getControlType() == ControlType.CustomCheckbox
									|| item.getControlType() == ControlType.ConfirmCheckbox || item.isCheckedOption(true)) // 多选的情况
							{
								this.addCount(sec.getName(), 1, 1, null);
							} else if (!sec.hasOtherItem(item) && mapping != null && !mapping.isReferenced(item.getName())) {
								this.addCount(sec.getName(), 1, 1, null);
							}
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		boolean isNil = fact.isNil();
		// XBRL does not allow decimals on a nil numeric item.
		if (itemDef != null && itemDef.isSimpleNumeric() && isNil) {
			fact.removeAttributeNode(QNameConstants.decimals);
		}

		// Only serial concepts defined in the extension target schema get a FactLocation.
		if (item != null && item.isSerialConcept()
				&& itemDef.getSchema() == this.getExtendBuilder().getTargetSchema()) {
			FactLocation loc = new FactLocation();
			loc.setTargetFact(fact);
			this.factLocations.put(fact, loc);
		}

		// Four outcomes: no duplicate, so add the fact. New fact nil and existing valued: record
		// it and drop it. Existing nil: the existing fact takes the new value. Both valued:
		// reconcile and drop the new fact.
		Fact f = findDuplicateFact(fact);
		if (f == null) {
			// 暂无同名元素
			addFact(fact);

			if (this.addTagAttribute && item.hasSimpleRules())
				fact.setAttribute("tag", "http://www.gbicc.net", item.name);

			if (item.hasSimpleRules()) {
				try {
					getRuleExecutor().check(item, fact, control);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} else if (fact.isNil() && !f.isNil()) {
			// 当前项未赋值，但源已赋值
			int p = XdmHelper.getContentPriority(f);
			DuplicateItem di2 = this._duplicateItems.get(f);
			if (di2 == null) {
				di2 = new DuplicateItem(f, item, p);
				this._duplicateItems.put(f, di2);
			}
			DuplicateSubItem dsi = new DuplicateSubItem(fact);
			di2.getSubItems().add(dsi);

			removeFact2(fact);
			copyGbiccTags(f, fact);
		}
		else if (f.isNil()) // 源元素未赋值
		{
			// Both facts are nil and there is no sourceText marker, so there is nothing to carry
			// over.
			if (isNil && StringUtils.isEmpty(fact.getAttributeValue("sourceText", "http://www.gbicc.net"))) // 当前项也未赋值，且没有sourceText标识
				removeFact2(fact);
			else {
				removeFact2(fact);
				copyGbiccTags(f, fact);

				String s = fact.getInnerText();

				if (item.hasSimpleRules()) {
					try {
						getRuleExecutor().check(item, fact, control);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				if (!StringUtils.equals(s, ""))
				{
					int p = XdmHelper.getContentPriority(f);
					if (!StringHelper.isEqualNumber(s, "")) {
						DuplicateItem di2 = this._duplicateItems.get(f);
						if (di2 == null) {
							di2 = new DuplicateItem(f, item, p);
							this._duplicateItems.put(f, di2);
						}
						DuplicateSubItem dsi = new DuplicateSubItem(fact);
						di2.getSubItems().add(dsi);
					}
				}

				// The existing nil fact takes over the new fact's text, nil state and decimals.
				// The new fact has already been removed from the tree.
				f.setInnerText(s);
				f.setNil(isNil);
				f.setDecimals(fact.getDecimals());
			}
		} else // 都已赋值
		{
			// Cells marked mergeCellValue concatenate text into the existing fact. The early
			// return skips tag copying, negated labels, scaleRef and foreign-document recording.
			if (control.getTargetCell() != null && "true".equals(control.getTargetCell().getAttributeValue("mergeCellValue"))) {
				// 合并单元格内容
				String baseText = f.getInnerText();
				String text2 = fact.getInnerText();
				this.removeFact2(fact);
				
				if (!StringUtils.isEmpty(text2)) {
					boolean isHtml1 = StringHelper.isHtml(baseText);
					boolean isHtml2 = StringHelper.isHtml(text2);
					
					// If either side is HTML, a plain side is escaped and wrapped in <p> so the
					// joined result stays markup. Two plain texts are joined with CRLF.
					if (isHtml1 || isHtml2) {
						StringBuilder sb = new StringBuilder();
						
						if (!isHtml1) {
							sb.append("<p>").append(StringEscapeUtils.escapeHtml4(baseText)).append("</p>");
						} else {
							sb.append(baseText);
						}
						
						if (!isHtml2) {
							sb.append("<p>").append(StringEscapeUtils.escapeHtml4(text2)).append("</p>");
						} else {
							sb.append(text2);
						}
						
						f.setInnerText(sb.toString());
					} else {
						f.setInnerText(baseText + "\r\n" + text2);
					}
				}

				return f;
			}

			// 检查是否同名同值元素
			if (!StringUtils.equals(fact.getInnerText(), f.getInnerText())) {
				if (item.hasSimpleRules()) {
					try {
						getRuleExecutor().check(item, fact, control);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				int p = 0;
				String t0 = f.getAttributeValue(WordDocument.gbiccPriority);
				if (!StringUtils.isEmpty(t0)) {
					p = Int32.parse(t0, 0);
				}

				String value2 = trim(f.getInnerText());
				String text2 = trim(fact.getInnerText());
				// On a priority mismatch the stored priority becomes the higher of the two. The
				// new value wins only when the comparator says the values are equal and selectNew
				// is set, or when they differ and the new fact's priority is higher and its text
				// is not empty.
				if (p != priority) {
					// 优先级不同
					f.setAttribute(WordDocument.gbiccPriority, Integer.toString(Math.max(p, priority)));

					comparator.compare(itemDef, f, fact);

					// NO_CMP overrides both the CMP key and the default comparison of monetary
					// items.
					if (!item.hasKeyCode(KeyActionType.Dummy, "NO_CMP")
							&& (item.hasKeyCode(KeyActionType.Dummy, "CMP")
									|| (itemDef != null && itemDef.isMonetaryItem()))) {
						// 科目指定或货币类科目比较
						if (!comparator.isSameValue()) {
							DuplicateItem di2 = _duplicateItems.get(f);
							if (di2 == null) {
								di2 = new DuplicateItem(f, item, p);
								_duplicateItems.put(f, di2);
							}

							DuplicateSubItem dsi = new DuplicateSubItem(fact);
							di2.getSubItems().add(dsi);
						}
					}

					if ((comparator.isSameValue() && comparator.isSelectNew()) // 值一样，选新的
							|| (!comparator.isSameValue() && p < priority
									&& !StringUtils.isEmpty(text2))) // 值不一样，选级别高的
					{
						f.setInnerText(fact.getInnerText());

						String s2 = fact.getDecimals();
						if (!StringUtils.isEmpty(s2))
							f.setDecimals(s2);

						String s3 = fact.getUnitRef();
						if (!StringUtils.isEmpty(s3))
							f.setUnitRef(s3);
					}
				} else {
					if (!value2.equals(text2)) // 同一级别次序，但值不同才处理
					{
						if (StringUtils.isEmpty(CLRString.trimAll(value2))) {
							// f原值是空格
							f.setInnerText(fact.getInnerText());
							if (itemDef != null && itemDef.isNumeric()) {
								f.setDecimals(fact.getDecimals());
							}
						} else {
							if (itemDef != null && itemDef.isNumeric())
							{
								int dec1 = f.inferredDecimals();
								int dec2 = fact.inferredDecimals();

								// Equal precision: both values are rounded to that precision, and
								// only a difference after rounding counts as a conflict.
								if (dec1 == dec2) {
									String rounded1 = Fact.getDecimalRoundedValue(f.getInnerText(), dec1);
									String rounded2 = Fact.getDecimalRoundedValue(fact.getInnerText(), dec1);

									if (!StringUtils.equals(rounded1, rounded2)) {
										// 实数位数相同，但数值不同
										DuplicateItem di2 = _duplicateItems.get(f);
										if (di2 == null) {
											di2 = new DuplicateItem(f, item, p);
											_duplicateItems.put(f, di2);
										}

										DuplicateSubItem dsi = new DuplicateSubItem(fact);
										di2.getSubItems().add(dsi);
									}
								} else if (dec1 > dec2) {
									// 已有元素值的实数位高
									String rounded2 = Fact.getDecimalRoundedValue(value2, dec2);

									if (!StringUtils.equals(rounded2, text2)) {
										// 尝试计算后的值
										try {
											BigDecimal x2 = new BigDecimal(value2);
											BigDecimal x3 = x2.setScale(dec2, RoundingMode.HALF_UP);

											if (x3.compareTo(new BigDecimal(text2)) == 0) {
												// 四舍五入后的值相等的话，保留较细分数值
												rounded2 = text2;
											}
										} catch (NumberFormatException e) {

										}
									}

									if (!rounded2.equals(text2)) {
										DuplicateItem di2 = _duplicateItems.get(f);
										if (di2 == null) {
											di2 = new DuplicateItem(f, item, p);
											_duplicateItems.put(f, di2);
										}

										DuplicateSubItem dsi = new DuplicateSubItem(fact);
										di2.getSubItems().add(dsi);
									}
								} else {
									// 现有的实数位低
									String rounded2 = Fact.getDecimalRoundedValue(text2, dec1);

									if (!StringUtils.equals(rounded2, value2)) {
										// 尝试计算后的值
										try {
											BigDecimal x2 = new BigDecimal(text2);
											BigDecimal x3 = x2.setScale(dec1, RoundingMode.HALF_UP);

											if (x3.compareTo(new BigDecimal(value2)) == 0) {
												// 四舍五入后的值相等的话，保留较细分数值
												rounded2 = value2;
											}
										} catch (NumberFormatException e) {

										}
									}

									if (rounded2.equals(value2)) {
										f.setInnerText(fact.getInnerText());
										f.setDecimals(fact.getDecimals());
									}
									else {
										DuplicateItem di2 = _duplicateItems.get(f);
										if (di2 == null) {
											di2 = new DuplicateItem(f, item, p);
											_duplicateItems.put(f, di2);
										}

										DuplicateSubItem dsi = new DuplicateSubItem(fact);
										di2.getSubItems().add(dsi);
									}
								}
							} else {
								// Non-numeric conflict: two footnote facts are joined with "、"
								// instead of being recorded as a duplicate.
								boolean isDup = true;
								
								try {
									boolean footnote = "true".equals(f.getAttributeValue(WordDocument.gbiccFootnote));
									boolean footnote2 = "true".equals(fact.getAttributeValue(WordDocument.gbiccFootnote));
									
									if (footnote && footnote2) {
										f.setInnerText(value2 + "、" + text2);
										isDup = false;
									}
								} catch (Exception ex) {
									logger.error("get footnote attibute true or false", ex);
								}
								
								if (isDup) {
									DuplicateItem di2 = _duplicateItems.get(f);
									if (di2 == null) {
										di2 = new DuplicateItem(f, item, p);
										_duplicateItems.put(f, di2);
									}

									DuplicateSubItem dsi = new DuplicateSubItem(fact);
									di2.getSubItems().add(dsi);
								}
							}
						}
					}
				}
			}

			// The new fact's tags are appended to the kept fact before the new fact is detached
			// and its gbicc tags copied over.
			appendFactTag(f, fact);
			removeFact2(fact);
			copyGbiccTags(f, fact);

			if (isNegated)
			{
				mergeNegatedLabels(f, fact);
			}

			// Across duplicates the smallest parsable scaleRef is kept. If one side cannot be
			// compared, the current value is taken whenever it parses.
			if (getMapping().hasScaleRefRadiusType() && f != null && itemDef != null && itemDef.isSimpleNumeric())
			{
				String scaleRef = fact.getAttributeValue(WordDocument.gbcScaleRef);
				String sRef = f.getAttributeValue(WordDocument.gbcScaleRef);

				try {
					if (!StringUtils.isEmpty(scaleRef) && (StringUtils.isEmpty(sRef)
							|| Decimal.parse(scaleRef).compareTo(Decimal.parse(sRef)) < 0)) {
						f.setAttribute(WordDocument.gbcScaleRef, scaleRef);
					}
				} catch (Throwable t) {
					// 无法比较时，只要当前值可解析就采用
					if (Decimal.parse(scaleRef) != null) {
						f.setAttribute(WordDocument.gbcScaleRef, scaleRef);
					}
				}
			}
		}

		Fact result = (f == null) ? fact : f;
		// For foreign documents, each item name that maps to the kept fact is appended. Two items
		// on one fact give ["a", "b"].
		if (foreignDocument) {
			String name = item.getName();
			String[] arr = factAttributes.get(result);
			
			if (arr == null) {
				factAttributes.put(result, new String[] { name });
			}
			else {
				factAttributes.put(result, (String[])ArrayUtil.append(arr, name, String.class));
			}
		}
		
		return result;
	}
	
	/**
	 * Replaces each "{i}" with the i-th argument, and null becomes empty, e.g. "{0}={1}" with
	 * ("a", null) gives "a=".
	 */
	private String formatPlaceholders(String text, Object ... params) {
		for (int i = 0; i < params.length; ++i) {
			text = StringUtils.replace(text, "{" + i + "}", params[i] == null ? "" : params[i].toString());
		}
		
		return text;
	}

	
	// 根据列类型检查值是否满足要求
	boolean checkColumnType(Fact fact, MapItemType type, IWordControl control) {
		// Returns true only when no error message was produced. A missing type, template, fact or
		// text, and any thrown error, all give false.
		try
		{
			if (type == null || _template == null || fact == null || StringUtils.isEmpty(fact.getInnerText()))
				return false;
			String columnType = type.getColumnType();
			if (StringUtils.isEmpty(columnType)) {
				if (!_hasColumnTypeConfig)
					return false;
				// Falls back to the template's column_type section, keyed by concept, only when
				// the template declares such config.
				IniReader reader = loadTemplateConfig();
				if (reader != null) {
					columnType = reader.getValue("column_type", type.getConcept());
				}
				if (StringUtils.isEmpty(columnType))
					return false;
			}

			String dbType = _template.getDbType();
			String typeInfo = CLRString.trimAll(columnType.toUpperCase().trim());
			String innerText = fact.getInnerText();
	
			String typeName = type.toString();
			if (control != null && !StringUtils.isEmpty(control.getTitle())) {
				typeName = control.getTitle();
			}

			if (!StringUtils.isEmpty(dbType))
				dbType = dbType.toUpperCase().trim();

			String errorMsg = null;
			String scaleMsg = null;

			if (typeInfo.startsWith("VARCHAR") // VARCHAR, VARCHAR2
					&& dbType.startsWith("ORACLE")) // ORACLE_GB18030,
													// ORACLE_UTF8...
			{
				// With no readable length in parentheses the limit stays 1.
				int maxLen = 1;
				int left = typeInfo.indexOf("(");
				int right = typeInfo.indexOf(")");
				if (left != -1 && right > left)
					maxLen = Int32.parse(
							typeInfo.substring(left + 1, right), maxLen);

				int realLen = innerText.length();
				// Oracle limits count bytes in the database charset: with ORACLE_UTF8, four CJK
				// characters are 12 bytes and fail VARCHAR2(10). Other Oracle types count
				// characters.
				if (dbType.startsWith("ORACLE_GB"))
					realLen = innerText.getBytes(CLRString.GB18030).length;
				else if (dbType.startsWith("ORACLE_UTF8"))
					realLen = innerText.getBytes(CLRString.UTF8).length;

				if (realLen > maxLen) {
					// Messages quote at most 20 characters of the input, followed by "..." when
					// cut.
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”超过{2}个字节长度限制，实际长度：{3}", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText, maxLen,
									realLen);
				}
			} else if (typeInfo.startsWith("NVARCHAR")  // MSSQL, MySQL
					|| typeInfo.startsWith("VARCHAR")) {
				// Without a declared length MySQL allows 255 characters, other databases 1.
				int maxLen = "MYSQL".equals(dbType) ? 255 : 1;
				int left = typeInfo.indexOf("(");
				int right = typeInfo.indexOf(")");
				if (left != -1 && right > left)
					maxLen = Int32.parse(
							typeInfo.substring(left + 1, right), maxLen);

				int realLen = innerText.length();

				if (realLen > maxLen) {
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”超过{2}个字符长度限制，实际长度：{3}", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText, maxLen,
									realLen);
				}
			} else if (typeInfo.contains("NUMBER") || typeInfo.contains("DECIMAL")) {
				BigDecimal v = Decimal.parse(innerText);
				if (v == null) {
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”非数值类型", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText);
				} else
				{
					// Without a precision the limits are 38 integer digits and no decimals.
					int maxInteger = 38;
					int maxRemainder = 0;
					int left = typeInfo.indexOf("(");
					int spl = left == -1 ? -1 : typeInfo.indexOf(",", left);
					int right = left == -1 ? -1 : typeInfo.indexOf(")");
					if (left != -1 && right > left)
					{
						if (spl > left)
						{
							// NUMBER(p,s) allows p-s integer and s decimal digits, e.g.
							// NUMBER(10,2) gives 8 and 2; an unreadable or inverted pair ends the
							// check as failed with no message.
							int t = Int32.parse(typeInfo.substring(left + 1, spl), -1);
							int t2 = Int32.parse(typeInfo.substring(spl + 1, right), -1);
							if (t == -1 || t2 == -1 || t2 > t)
								return false;
							maxInteger = t - t2;
							maxRemainder = t2;
						}
						else
						{
							maxInteger = Int32.parse(
									typeInfo.substring(left + 1, right), -1);
							if (maxInteger == -1)
								return false;
						}
					}
					
					String vStr = v.abs().toPlainString();
					int n2 = vStr.indexOf(".");
					// Integer digits are counted on the absolute value, and a leading "0" before
					// the point counts as zero digits. Example: -123.456 gives 3 integer and 3
					// decimal digits, 0.05 gives 0 and 2.
					int intLen = n2 == -1 ? vStr.length() : vStr.startsWith("0") ? 0 : n2;
					
					if (intLen > maxInteger)
					{
						errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”整数长度超过{2}位限制", typeName, innerText.length() > 20 ? innerText
								.substring(0, 20) + "..." : innerText, maxInteger);
					}
					
					int remainder = n2 == -1 ? 0 : vStr.length() - n2 - 1;
					if (remainder > maxRemainder)
					{
						scaleMsg = maxRemainder == 0 ? formatPlaceholders("“{0}”输入的内容“{1}”应为整数，现有{2}位小数", typeName, innerText.length() > 20 ? innerText
								.substring(0, 20) + "..." : innerText, remainder) : formatPlaceholders("“{0}”输入的内容“{1}”小数部分长度超过{2}位限制", typeName, innerText.length() > 20 ? innerText
								.substring(0, 20) + "..." : innerText, maxRemainder);
					}
				}
			} else if (typeInfo.contains("DATE")) {
				// Values containing ":" are accepted without date validation.
				if (!innerText.contains(":")
						&& !DataFixer.isValiateDate(innerText, true)) {
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”不是一个有效的日期", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText);
				}
			} else if (typeInfo.contains("BOOLEAN")) {
				// Accepted when XmlBoolean reads it as true or it is exactly "false" or "0".
				if (!XmlBoolean.valueOf(innerText)
						&& !"false".equals(innerText) && !"0".equals(innerText)) {
					errorMsg = formatPlaceholders("“{0}”输入的内容“{1}”不是一个有效的布尔值", typeName, innerText.length() > 20 ? innerText
									.substring(0, 20) + "..." : innerText);
				}
			}

			if (!StringUtils.isEmpty(errorMsg)) {
				XbrlMessage msg = new XbrlMessage("COMMON", errorMsg, MsgLevel.Error,
						null);
				msg.setTag(getAxisLocation(control));
				sendMessage(msg);
			}
			
			// Too many decimal places is reported at the template's scale level and does not by
			// itself make the check fail; only errorMsg decides the result.
			if (!StringUtils.isEmpty(scaleMsg)) {
				XbrlMessage msg = new XbrlMessage("COMMON", scaleMsg, _template.getScaleErrorLevel(),
						null);
				msg.setTag(getAxisLocation(control));
				sendMessage(msg);
			}
			
			if (errorMsg == null)
				return true;
			else
				return false;
		}
		catch(Throwable e)
		{
			logger.error("check item column type: ", e);
			return false;
		}
	}

	/**
	 * Does nothing unless asyncJumpOrColor is set, and nothing when either fact is null or the old
	 * fact has no table tag.
	 */
	private void appendFactTag(Fact fact, Fact oldFact) {
		if (!asyncJumpOrColor)
			return;

		if (fact == null || oldFact == null)
			return;
		
		String index = oldFact.getAttributeValue(WordDocument.gbiccTag);
		if (StringUtils.isEmpty(index))
			return;

		String axis = oldFact.getAttributeValue(WordDocument.gbcAxis);
		String idx = null;
		if (StringUtils.isEmpty(axis))
			idx = oldFact.getAttributeValue(WordDocument.gbcId);
			
		// Builds "t=<tag>" plus ",x=<axis>", or ",i=<id>" when there is no axis; e.g. tag 3 and
		// axis 2 give "t=3,x=2". Entries are joined with "|" and one already contained is not
		// added again.
		String data = "t=" + index; //table
		if (!StringUtils.isEmpty(axis))
			data += ",x=" + axis;
		if (!StringUtils.isEmpty(idx))
			data += ",i=" + idx;
		
		String oldData = fact.getAttributeValue(WordDocument.gbcOthr);
		if (StringUtils.isEmpty(oldData))
			fact.setAttribute(WordDocument.gbcOthr, data);
		else
		{
			if (!oldData.contains(data))
				fact.setAttribute(WordDocument.gbcOthr, oldData+"|"+data);				
		}
	}

	
	//  处理货币单位转换
	private Fact[] convertMonetaryValue(Fact mainFact, String script,
			XbrlConcept concept, BigDecimal localScale) {
		// Any failure returns just the original fact. Values are logged only when the script split
		// into more than one.
		try {
			Fact[] list = splitMonetaryValue(mainFact, script, concept,
					localScale);

			if (logger.isInfoEnabled()) {
				if (list != null && list.length > 1) {
					logger.info("process multiple currency value: " + script);
					for (Fact f : list) {
						logger.info("value: " + f.getInnerText() + " "
								+ f.getUnitRef());
					}
				}
			}

			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new Fact[] { mainFact };
		}
	}

	private Fact[] convertNumericValue(Fact fact, String script,
			XbrlConcept concept, BigDecimal localScale) {
		// Any failure returns just the given fact.
		try {
			return scaleSimpleNumeric(fact, script, concept, localScale);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new Fact[] { fact };
		}
	}

	private Fact[] scaleSimpleNumeric(Fact mainFact, String script,
			XbrlConcept concept, BigDecimal localScale) {
		// Only a single currency-free value with an explicit scale is rewritten, as value times
		// scale with decimals recomputed; every other input returns the fact unchanged.
		if (concept.isSimpleNumeric()) {
			if (StringUtils.isEmpty(script) || StringHelper.isDecimal(script))
				return new Fact[] { mainFact };
			CurrencyValue[] cvs = CurrencyValue.parse(script
					.trim(), ensureCurrencyCodeMap(), repository); // 只解析数字类型中的货币和单位
			if (cvs == null || cvs.length == 0 || cvs.length != 1)
				return new Fact[] { mainFact };
			CurrencyValue cv = cvs[0];

			// 数字格式中，如果输入带货币单位，则无效
			if (!cv.isValid() || !cv.ContainScale()
					|| !StringUtils.isEmpty(cv.Currency()) || cv.CurrencyPrefix())
				return new Fact[] { mainFact };

			BigDecimal v1 = Decimal.parse(cv.Value);
			if (v1 == null)
				return new Fact[] { mainFact };

			mainFact.setInnerText(v1.multiply(cv.Scale()).toPlainString());
			mainFact.setAttribute("decimals", decimalsFor(mainFact.getInnerText(), cv.Scale()));
		}
		return new Fact[] { mainFact };
	}

	// 返回可能有多个值
	private Fact[] splitMonetaryValue(Fact mainFact, String script,
			XbrlConcept concept, BigDecimal localScale) {

		// Non-monetary concepts, empty text and plain numbers return the fact unchanged. The first
		// parsed value always goes into mainFact, and each further value becomes a new fact.
		if (concept.isMonetaryItem()) {
			if (StringUtils.isEmpty(script)
					|| Decimal.parse(script) != null)
				return new Fact[] { mainFact };
			CurrencyValue[] cvs = CurrencyValue.parse(script.trim(),
					ensureCurrencyCodeMap(), repository); // 在货币类型中识别所有的情况
			if (cvs == null || cvs.length == 0)
				return new Fact[] { mainFact };

			// 先检查是否存在不同的货币代码、相同的货币代码错误表示为不同的货币
			Set<String> cc = new HashSet<String>();
			for (CurrencyValue c : cvs) {
				String s = c.Currency();
				if (s == null)
					s = "";
				cc.add(s);
			}
			// A repeated currency code, with no code counted as "", means one currency was written
			// several ways, so the cell is kept whole rather than split.
			if (cc.size() != cvs.length) {
				logger.info("忽略币种拆分："+mainFact.toString());
				return new Fact[] { mainFact };
			}

			String oldUnit = mainFact.getUnitRef();

			CurrencyValue first = cvs[0];
			if (!StringUtils.isEmpty(first.Currency())) {
				String id = getCurrencyStdUnit(first.Currency());
				if (!StringUtils.isEmpty(id)) {
					mainFact.setUnitRef(id);
				}
			}

			if (first.ContainScale()) {
				BigDecimal localValue = Decimal.parse(first.Value);
				if (localValue != null) {
					mainFact.setInnerText(Decimal.multiply(localValue,
							first.Scale()).toPlainString());
					mainFact.setAttribute("decimals", decimalsFor(mainFact.getInnerText(), first.Scale()));
				}
				else
				{
					mainFact.setInnerText(first.Value);
					mainFact.setAttribute("decimals", decimalsFor(first.Value, first.Scale()));
				}
			} else if (first.CurrencyPrefix() && (localScale.compareTo(BigDecimal.ZERO) != 0 && localScale.compareTo(BigDecimal.ONE)!= 0)) {
				BigDecimal localValue = Decimal.parse(first.Value);
				if (localValue != null) {
					mainFact.setInnerText(Decimal.multiply(localValue,
							localScale).toPlainString()); 
					mainFact.setAttribute("decimals", decimalsFor(mainFact.getInnerText(), localScale));
				}
				else
				{
					mainFact.setInnerText(first.Value);
					mainFact.setAttribute("decimals", decimalsFor(first.Value, localScale));
				}
			}
			else if (StringUtils.isEmpty(first.Currency()) && !first.ContainScale()) // 纯数字
			{
				BigDecimal localValue = Decimal.parse(first.Value);
				if (localValue != null) {
					mainFact.setInnerText(localValue.multiply(localScale)
							.toString());
					mainFact.setAttribute("decimals", decimalsFor(mainFact.getInnerText(), localScale));
				}
				else
				{
					mainFact.setInnerText(first.Value);
					mainFact.setAttribute("decimals", decimalsFor(first.Value, localScale));
				}
			}
			else
			{
				mainFact.setInnerText(first.Value);
				mainFact.setAttribute("decimals", decimalsFor(first.Value, localScale));
			}

			if (cvs.length > 1) {
				List<Fact> list = new ArrayList<Fact>();
				list.add(mainFact);
				Fact last = mainFact;
				for (int i = 1; i < cvs.length; i++) {
					Fact fact = instance.createFact(mainFact.getNodeName());
					try
					{
						for(Node n : mainFact.getAttributes())
						{
							fact.setAttribute(n.getNodeName(), n.getStringValue());
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					// Each new fact goes after the previous one, so siblings keep the order of the
					// input text; with no parent the fact exists only in the returned array.
					if (mainFact.getParent() != null) {
						mainFact.getParent().insertAfter(fact, last);
					}
					// Copied attributes carry the first value's converted unit, so each extra fact
					// restarts from the unit the cell had before splitting and only switches when
					// its own currency maps to a standard unit.
					fact.setUnitRef(oldUnit);
					last = fact;
					CurrencyValue curr1 = cvs[i];
					if (!StringUtils.isEmpty(curr1.Currency())) {
						String id = getCurrencyStdUnit(curr1.Currency());
						if (!StringUtils.isEmpty(id)) {
							fact.setUnitRef(id);
						}
					}
					if (curr1.ContainScale()) {
						BigDecimal v1 = Decimal.parse(curr1.Value);
						if (v1 != null) {
							fact.setInnerText(Decimal.multiply(v1,
									curr1.Scale()).toPlainString());
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), curr1.Scale()));
						}
						else
						{
							fact.setInnerText(curr1.Value);
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), curr1.Scale()));
						}
					} else if (curr1.CurrencyPrefix() && (localScale.compareTo(BigDecimal.ZERO) != 0 && localScale.compareTo(BigDecimal.ONE)!= 0)) {
						BigDecimal v1 = Decimal.parse(curr1.Value);
						if (v1 != null) {
							fact.setInnerText(Decimal.multiply(v1, localScale)
									.toPlainString());
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
						}
						else
						{
							fact.setInnerText(curr1.Value);
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
						}
					}
					else if (StringUtils.isEmpty(curr1.Currency()) && !curr1.ContainScale()) // 纯数字
					{
						BigDecimal localValue = Decimal.parse(curr1.Value);
						if (localValue != null) {
							fact.setInnerText(localValue.multiply(localScale)
									.toString());
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
						}
						else
						{
							fact.setInnerText(curr1.Value);
							fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
						}
					}
					else
					{
						fact.setInnerText(curr1.Value);
						fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), localScale));
					}
					list.add(fact);
				}

				Fact[] arrays = new Fact[list.size()];
				return list.toArray(arrays);
			}
		}

		return new Fact[] { mainFact };
	}

	private void checkRequiredControls(XdmElement context, IMapInfo map) {
		if (_activeDocument == null || context == null || map == null
				|| map.getChildren() == null)
			return;

		// Controls are looked up in the context's own Word document when it is one, else in the
		// active document.
		XdmDocument doc = context.getOwnerDocument();
		WordDocument wd = doc instanceof WordDocument ? (WordDocument) doc
				: null;
		if (wd == null)
			wd = _activeDocument;

		// Child regions and tuples are checked recursively only when their control lies inside the
		// current context.
		for (IMapInfo info : map.getChildren()) {
			if (info instanceof MapItemType) {
				MapItemType item = (MapItemType) info;
				SimpleRule rule = item.getRequiredRule(false);
				if (rule != null) {
					String key = item.name;
					// Items without a name cannot be looked up and are skipped.
					if (StringUtils.isEmpty(key))
						continue;

					// 检查域
					boolean found = wd.constainsControl(key, context);
					// 检查区域
					try {
						MapRegion region = map instanceof MapRegion ? (MapRegion) map
								: null;
						// A required item missing from the context is also searched for in the
						// region's enclosing true section before it counts as absent.
						if (!found && region != null && region.getTrueSection() != null) {
							XdmElement sect = XdmHelper.getParentWithControlTag(
									context, region.getTrueSection());
							if (sect != null) {
								found = wd.constainsControl(key, sect);
							}
						}
					}catch(Throwable e) {
						logger.error("find control in section:", e);
					}

					// Missing items are reported unless their range has been removed.
					if (!found) {
						if (!isRangeRemoved(item, context))
							sendMessage(new XbrlMessage(
								"MUST",
										item.toString() + " " + "必填",
										rule.getMsgLevel(), null));
					}
				}
			} else if (info instanceof MapRegion || info instanceof MapTuple) {
				IWordControl sectControl = wd
						.getContentControlFromName(info.getName());
				if (sectControl != null && sectControl.isDecedantOf(context))
					checkRequiredControls(sectControl.getDom(), info);
			}
		}
	}

    private HashSet<TupleTable> _bFlushedTuples = new HashSet<TupleTable>();

    private void flushPendingTuples(DocumentMapping mapping, XdmElement instanceParent) {
        if (this.pendingTuples.size() == 0)
            return;
        // The pending map is copied and cleared before building, so tuples queued while this loop
        // runs are not iterated here. They stay in pendingTuples for the next flush and do not
        // disturb this iteration.
        Map<TupleTable, TupleTable> map = new LinkedHashMap<TupleTable, TupleTable>(pendingTuples);
        pendingTuples.clear();

        for (Map.Entry<TupleTable, TupleTable> entry : map.entrySet()) {
            // _bFlushedTuples makes each tuple/table pair build at most once across all flushes,
            // even if it is queued again later.
            if (this._bFlushedTuples.contains(entry.getKey()))
                continue;
            this._bFlushedTuples.add(entry.getKey());
            buildTupleFacts(entry.getKey().getTuple(), entry.getKey().getTable(), mapping, instanceParent);
        }
    }

    private void buildTupleFacts(VirtualTuple tuple, WdTable table, DocumentMapping mapping, XdmElement parent) {
        // Only tuples that extend to the right are built here, giving one tuple fact per table
        // column. Other orientations produce nothing.
        if (tuple.getOrientation() != ExtendDirection.Right) {
            return;
        }
        // The matrix is normalized first so the column count, logic rows and cell indexes below
        // line up.
        table.normalizeMatrix();
        XdmElement node = (parent == null) ? this.instance : parent;

        XbrlConcept concept = null;
        int columns = table.getColumnCount();
        int rows = table.getLogicRows().size();
        for (int col = 0; col < columns; col++) {

            Fact tupleFact = null;

            for (int row = 0; row < rows; row++) {
                WdLogicRow logicRow = table.getLogicRows().get(row);

                // A row with fewer cells than the current column index has no cell for that column
                // and is skipped.
                if (col >= logicRow.getCells().size())
                    continue;
                WdLogicCell logicCell = logicRow.getCells().get(col);
                IWordControl cc3 = logicCell.getTargetControl();

                if (cc3 == null)
                    continue;
                String key = cc3.getTag();

                // A cell spanning several columns holds one tag per column, so the tag is taken
                // for the current column.
                if (logicCell.getGridSpanCount() > 1)
                    key = logicCell.getControlTag(col); // 跨列单元格按列号重新获取tag
                IMapInfo info = mapping.getMapping(key);
                if (info != null) {
                    MapItemType map = (info instanceof MapItemType) ? (MapItemType) info : null;

                    // A cell belongs to this tuple when its parent concept equals either the
                    // template tuple id or the tuple's concept name.
                    if (map != null && !StringUtils.isEmpty(map.getParentConcept())
                            && (StringUtils.equals(map.getParentConcept(), tuple.getId()) // 按原来的模板编号
                            || StringUtils.equals(map.getParentConcept(), tuple.getTupleConcept()))) { // 按展开的Tuple的概念
                        // qname赋值
                        String tcn = tuple.getTupleConcept();
                        concept = this._dts.getConcept(tcn);
                        // A missing tuple concept stops the whole table, not just this column.
                        if (concept == null) {
                            reportMissingElement(tcn, info.getName());
                            return;
                        }
                        QName tupleName = concept.getQName();
                        WdColumn column = table.getColumn(col);
                        // A tuple fact already bound to the column is reused. Otherwise a new one
                        // is created with ids counting up, e.g. counter 4 gives "T5", and it is
                        // registered on the table so later rows of the same column find it.
                        if (column != null)
                            tupleFact = column.GetTuple(tupleName);
                        if (tupleFact == null) {
                            tupleFact = this.instance.createFact(tupleName);
                            tupleFact.setId("T" + (++counter)); //$NON-NLS-1$
                            tupleFact.setTag(tuple.getId());
                            node.appendChild(tupleFact);
                            table.addTupleInfo(col, tupleFact);
                        }
                        else if (tupleFact.getParent() == null)
                            node.appendChild(tupleFact);

                        // 从单元格实例取得元素
                        buildFact(cc3.getRange(), map, mapping, tupleFact, cc3);

                    }
                }
            }

            // 可以扩展,取出扩展的子级
            if (tupleFact != null) {
                String scope = this.getExtendBuilder().getExtendNamespaceURI();
                List<XbrlConcept> expands = null;

                // Extension children are collected only when the tuple itself is outside the
                // extension namespace. Each distinct concept is listed once.
                boolean bScoped = tupleFact.getNamespaceURI().equals(scope);
                if (!bScoped) {
                    XdmNode tupleChild = tupleFact.firstChild();
                    while (tupleChild != null) {
                        Fact fact = (tupleChild instanceof Fact) ? (Fact) tupleChild : null;
                        if (fact != null && tupleChild.getNamespaceURI().equals(scope)) {
                            XbrlConcept xc = fact.getConcept();
                            if (expands == null) {
                                expands = new ArrayList<XbrlConcept>();
                                expands.add(xc);
                            }
                            else {
                                if (!expands.contains(xc))
                                    expands.add(xc);
                            }
                        }
                        tupleChild = tupleChild.getNextSibling();
                    }
                }
                // The tuple fact is wrapped in a new extension tuple appended to the same node.
                // Extension children are then moved from the tuple fact up into the wrapper,
                // beside it.
                if (expands != null && expands.size() > 0) {
                    XbrlConcept newTuple = this.getExtendBuilder().BuildTuple(concept, expands);
                    Fact subTuple = this.instance.createFact(newTuple.getQName());
                    subTuple.setId("T" + (++counter)); //$NON-NLS-1$
                    node.appendChild(subTuple);

                    // 将元素移到新的子级
                    subTuple.appendChild(tupleFact);
                    XdmNode oldChild = tupleFact.firstChild();
                    while (oldChild != null) {
                        XdmNode tupleChild = oldChild;
                        // The next sibling is read before the child is moved, because moving it
                        // changes its sibling links.
                        oldChild = oldChild.getNextSibling();

                        Fact fact = (tupleChild instanceof Fact) ? (Fact) tupleChild : null;
                        if (fact != null && tupleChild.getNamespaceURI().equals(scope)) {
                            FactLocation loc = this.factLocations.get(fact);
                            // The fact's creation location is saved before it is moved to the
                            // wrapper.
                            if (loc != null)
                                loc.SaveCreateLocation();
                            subTuple.appendChild(fact);
                        }
                    }

                }
                // 添加Tuple约束
                VirtualTuple tupleInfo = tuple;
                if (!StringUtils.isEmpty(tupleInfo.getCatalogConcept()))
                    createTupleFacts(tupleInfo, tupleFact, mapping);
                if(tupleInfo.getCheckType() != TupleCheckType.None)
                    tupleCountValidator.add(tupleInfo, tupleFact);
                addFact(tupleFact);


                // When there is no tuple key, or the merge does not keep the fact, any fact
                // recorded for this tuple in tupleFacts is detached and its entry dropped. The
                // entry stays if that fact has no parent.
                boolean bSave = false;
                TupleKey key = getTupleKey(tupleInfo);
                if (key != null) {
                    // 验证合并
                    XbrlHelper.normalizeTuple(tupleFact);
                    bSave = mergeTuple(tupleFact, key);
                }
                if (!bSave) {
                    Fact f1 = tupleFacts.get(tupleInfo);
                    if (f1 != null) {
                        XdmElement f1p = f1.getParent();
                        if (f1p != null) {
                            f1p.removeChild(f1);
                            tupleFacts.remove(tupleInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stored image file name, or an empty string when there is no control, a
     * placeholder is showing, there is no drawing or blip, the image is unknown, currentKey is
     * empty, or writing fails. Only the first drawing is used.
     */
    private String saveDrawingImage(IWordControl cc) {
        if (cc == null)
            return StringUtils.EMPTY;
        XdmElement image = null;
        XdmElement root = null;
        if (cc instanceof WdContentControl) {
            WdContentControl ctl = (WdContentControl) cc;
            if (ctl == null || ctl.isShowingPlcHdr())
                return StringUtils.EMPTY;
            root = XdmHelper.element(ctl, "sdtContent");
        }
        else {
            root = cc.getDom();
        }
        List<XdmElement> images = XdmHelper.descendants(root, WordDocument.drawing);
        image = (images.size() > 0) ? images.get(0) : null;
        if (image == null)
            return StringUtils.EMPTY;
        XdmElement blipFillNode = XdmHelper.element(XdmHelper.descendantAny(image, WordDocument.picPic), new String[] { "blipFill", "blip" });

        if (blipFillNode == null)
            return StringUtils.EMPTY;

        String embed = blipFillNode.getAttributeValue(WordDocument.embed);
        system.util.Pair pair = _activeDocument.getImage(embed);
        if (pair == null || StringUtils.isEmpty(currentKey))
            return StringUtils.EMPTY;

        int n = ((String) pair.key).lastIndexOf("/");
        String fileName = ((String) pair.key).substring(n + 1);
        try {
            // The image is stored beside currentKey. For example, key "a/b/doc.xml" and image
            // "media/image1.png" store "image1.png" under "a/b". A backslash is tried when there
            // is no slash; with neither, the whole key is the folder.
            String path = currentKey;
            n = path.lastIndexOf('/');
            if (n != -1)
                path = path.substring(0, n);
            else {
                n = path.lastIndexOf("\\");
                if (n != -1)
                    path = path.substring(0, n);
            }
            getStorage().putEntry(StorageGate.makePath(path, fileName), IOHelper.toBytes((InputStream) pair.value));
            return fileName;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return StringUtils.EMPTY;
    }

    /**
     * 应用区域的概念或计数
     */
    private void applyRegionMapping(
            IMapInfo info,
            DocumentMapping mapping,
            WdRange pRange, IWordControl cc) {
        if (info instanceof IItemRegion && (info.getMapType() == MapType.Section || info.getMapType() == MapType.Region)) {
            IItemRegion region = (IItemRegion) info;
            if (region != null) {
                // The regionItem attribute marks the control, so its concept fact is created only
                // once. The count branch runs when the region has no concept or the control is
                // already marked.
                if (!StringUtils.isEmpty(region.getConcept()) && StringUtils.isEmpty(cc.getDom().getAttributeValue("regionItem"))) // 有概念的加到事实中(表格项目)
                {
                    cc.getDom().setAttribute("regionItem", "true"); // 标记
                    // 构建一个创建事实的伪映射基
                    MapItem dummy = new MapItem(mapping);
                    dummy.setName(info.getName());
                    dummy.setConcept(region.getConcept());
                    dummy.setPeriodRef(region.getPeriodRef());

                    MapInfo mi = (info instanceof MapInfo) ? (MapInfo) info : null;
                    if (mi != null) {
                        String type = mi.getKeyCode(KeyActionType.SectionContentType);
                        // The content type "text" is matched after trimming and ignoring case.
                        if (type != null && StringUtils.equals(type.trim().toLowerCase(), "text")) {
                            dummy.setControlType(ControlType.Text);
                        }
                        dummy.setOtherKeyActionsRaw(mi.getOtherKeyActionsRaw());
                    }

                    int cp = region.getContentPriority();
                    // A priority of 0 means none is set, so no ContentPriority action is added.
                    if (cp != 0) {
                        dummy.setKeyCode(Integer.toString(cp));
                        dummy.setKeyAction(KeyActionType.ContentPriority);
                    }

                    if (region.getAxisValues() != null) {
                        for (AxisValue axisValue : region.getAxisValues())
                            dummy.addAxisValue(axisValue);
                    }

                    // 模拟单元格,创建事实
                    createFactFromRange(pRange, dummy, mapping, cc);
                }
                else {
                    if (!StringUtils.isEmpty(region.getCountConcept())) {
                        applyRegionCount(region, cc);
                    }
                }
            }
        }
    }

    private void applyRegionCount(IItemRegion region, IWordControl cc) {
        // 应用概念
        XbrlConcept concept = this._dts.getConcept(region.getCountConcept());
        if (concept == null) {
            logger.warn("concept not found: " + region.getCountConcept());
            return;
        }

        // 从实例中构建事实
        QName qname = concept.getQName();
        // The first existing fact of the count concept is reused. A new fact is created and
        // registered only when none exists.
        List<Fact> factList = this.factsByName.get(qname);
        Fact fact = null;
        if (factList != null && factList.size() > 0) {
            fact = factList.get(0);
        }
        else {
            fact = this.instance.createFact(qname);
            this.instance.appendChild(fact);
            this.addFact(fact);
        }
        boolean boolExpected = concept.isTypeOf(ConceptType.BooleanItem);

        // A boolean count that is already true stays true and is not recounted.
        if (boolExpected) {
            String content = fact.getInnerText();
            if (XmlBoolean.valueOf(content))
                return;
        }
        // For booleans the count stops at the first filled control.
        int count = countFilledControls(region, cc, 0, boolExpected);

        if (boolExpected)
            fact.setInnerText((count > 0) ? "true" : "false");
        else
            fact.setInnerText(Integer.toString(Int32.parse(fact.getInnerText(), 0) + count));
    }


    /**
     * Adds to the running count one for each control, by child name, whose trimmed text is
     * non-empty. Only items without select options are counted. Every control sharing the name
     * counts. With onlyOne it returns as soon as the count passes zero.
     */
    private int countFilledControls(IMapInfo info, IWordControl cc,
                                    int count, boolean onlyOne) {
        if (info.getChildren() != null && info.getChildren().size() > 0) {
            for (Object child : info.getChildren())
            {
                IMapInfo childInfo = (IMapInfo) child;
                List<IWordControl> ccList = _activeDocument.getContentControlsFromName(childInfo.getName());
                if (ccList == null || ccList.size() == 0)
                    continue;
                if (childInfo instanceof MapItemType) {
                    MapItemType map = (MapItemType) childInfo;
                    // 文档中出现了两个同名标签的内容控件
                    if (map != null && StringUtils.isEmpty(map.getSelectOptions())) {
                        for (IWordControl cc2 : ccList) {
                            String v = cc2.getInnerText();
                            v = CLRString.trim(v);
                            if (StringUtils.isEmpty(v))
                                continue;
                            count++;
                            if (onlyOne)
                                return count;
                        }
                    }
                }

                if (childInfo.getChildren() != null
                        && childInfo.getChildren().size() > 0) {
                    for (IWordControl child2 : ccList) {
                        count = countFilledControls(childInfo, child2, count,
                                onlyOne);
                        if (onlyOne && count > 0)
                            return count;
                    }
                }
            }
        }
        return count;
    }

    @Override
    public XbrlUsage getXbrlUsage() {
        // A usage set on this builder takes precedence over the process context. The result is
        // null when neither is present.
        if (this.usage != null)
            return this.usage;
        return (this.processContext != null) ? this.processContext
                .getXbrlUsage() : null;
    }


    private void checkSectionOptions(WdRange pRange, MapSection section) {
        String keyword = section.getSelectionKeyCheck();
        String[] keywords = StringUtils.split(keyword, '|');
        String text = null;

        // The whole section text is checked for the SECTION_CONTENT_ALL flag, for sections with
        // regions, or when the title contains "报表". Otherwise only the text of the section's
        // top-level tables is checked, and a section without tables is not checked at all.
        if (section.hasKeyCode(KeyActionType.Dummy, "SECTION_CONTENT_ALL")
                || section.containsRegion()
                || StringUtils.contains(section.getTitle(), "报表")) // 从整个段落取
            text = pRange.getInnerText();
        else {
            XdmElement root = pRange.getActiveElement();
            List<XdmElement> tables = XdmHelper.getTypedChildren(root,
                    WordDocument.tbl);
            for (XdmElement table : tables) {
                if (text == null)
                    text = "";
                text += table.getInnerText();
                continue;
            }
        }
        if (text == null)
            return;

        // 任意一个验证成功提前结束
        MsgLevel level = section.hasKeyCode(KeyActionType.Dummy, "SECTION_LEVEL_ERR") ? MsgLevel.Error : MsgLevel.Note;
        List<XbrlMessage> ary = null;
        // 每一条关键字中间用&符号连接
        for (String item : keywords) {
            String[] items;
            List<String> missed = new ArrayList<String>();
            List<String> except = new ArrayList<String>();
            boolean bSuccess = true;
            items = StringUtils.split(item.trim(), "&");
            for (String keywordsItem : items) {
                // 是否包含关键字
                boolean bContain = !keywordsItem.startsWith("!");

                String keywordProcessed = (bContain == true) ? keywordsItem
                        : keywordsItem.substring(1);
                if (text.contains(keywordProcessed) != bContain) {
                    bSuccess = false;
                    if (bContain)
                        missed.add(keywordProcessed);
                    else
                        except.add(keywordProcessed);
                }
            }
            // The first passing alternative ends the check with no messages. Messages are sent
            // only when every alternative fails, one per alternative.
            if (bSuccess) {
                return;
            }
            if (missed != null || except != null) {
                StringBuilder notices = new StringBuilder();
                notices.append(String.format("选项-%s：", getSectionOptionGroupTitle(section)));
                notices.append(String.format("选了%s，" ,section.getOptionText()));
                if (except != null && except.size() > 0) {
                    notices.append("包含关键字");
                    for (int i = 0; i < except.size(); i++) {
                        if (i != 0)
                            notices.append("、");
                        notices.append("“").append(except.get(i)).append("”");
                    }
                    notices.append("，");
                }
                if (missed != null && missed.size() > 0) {
                    notices.append("不包含关键字");
                    for (int i = 0; i < missed.size(); i++) {
                        if (i != 0)
                            notices.append("、");
                        notices.append("“").append(missed.get(i)).append("”");
                    }
                    notices.append("，");
                }
                notices.append("请确认选项是否正确。");

                String brief = notices.toString();
                XbrlMessage m = new XbrlMessage("OpenXML", brief, level, null);
                if (ary == null)
                    ary = new ArrayList<XbrlMessage>();
                ary.add(m);
            }
        }

        if (ary != null) {
            for(XbrlMessage x:ary){
                sendMessage(x,false);
            }
        }
    }

    /**
     * 创建元组事实
     */
    private void buildAxisTuple(IWordControl cc,
                                MapAxisTuple map, DocumentMapping mapping, XdmElement parent) {
        // A mapping that is null or has no children only logs at debug level and builds nothing.
        if (map == null || map.getChildren() == null
                || map.getChildren().size() == 0)
        {
            logger.debug("tuple映射为空：" + map);
            return;
        }
        else {
            if (map.getUsage() == TupleUsage.Paragraph
                    || map.getUsage() == TupleUsage.Table) {
                buildTupleChildren(cc, map, mapping, parent);
            }
            else {
                buildTupleChildren(cc, map, mapping, parent);
            }
        }
    }

  /**
   * The footnote link is created once, on first use, and appended to the instance. Every footnote,
   * locator and arc goes into this single link.
   */
  private FootnoteLink getFootnoteLink() {
    if (footnoteLink == null) {
      footnoteLink = instance.createFootnoteLink();
      footnoteLink.setAttribute(QNameConstants.xlinkType, "extended");
      footnoteLink.setAttribute(QNameConstants.xlinkRole,
          "http://www.dalvibex.org/2003/role/link");
      instance.appendChild(footnoteLink);
    }
    return footnoteLink;
  }

  private boolean attachFootnote(String keyText, IMapInfo mapInfo, Fact targetFact,
      IWordControl control, XdmElement context, String text2) {
    try {
      WdTable table = control.getOwnerTable();
      if (table == null)
        return false;

      // 前面是“备”或“详见备”时，加上“备”前缀
      String key2 = keyText;
      // For a key such as "注1", check the text just before its last occurrence in the fact. The
      // checks on tix keep substring inside the string when the key sits at the very start.
      if (key2.startsWith("注")) {
        String tv = targetFact.getInnerText();
        int tix = tv.lastIndexOf(key2);
        if (tix != -1) {
          if ((tix - 3) > -1 && tv.substring(tix - 3, tix).equals("详见备")) {
            keyText = "备" + keyText;
          } else if ((tix - 1) > -1 && tv.substring(tix - 1, tix).equals("备")) {
            keyText = "备" + keyText;
          }
        }
      }

      // Give up when no note number can be taken from the key and the key itself is not a note
      // key.
      if (StringUtils.isEmpty(StringHelper.getNoteKey(keyText))
          && !StringHelper.isNoteKey(keyText)) {
        // 不是脚注的key，跳过
        return false;
      }

      NoteGroup group;
      // Only the first fact seen in a table parses that table's notes and creates their footnote
      // resources. Later facts in the same table reuse the stored group.
      if (!notesByTable.containsKey(table)) {
        // The level is the table's order of first appearance: 0 for the first table, 1 for the
        // second, and so on.
        group = new NoteGroup(table, this.notesByTable.size());
        this.notesByTable.put(table, group);

        // 处理脚注表
        if (this.tableHelper == null)
          this.tableHelper = new TableHelper(_activeDocument);
        NoteGroup noteGroup = this.tableHelper.parseNotes(table, mapInfo, keyText, text2);

        if (noteGroup != null) {
          NoteEntry ne = noteGroup.findNoteByKey(keyText);
          // 替换成匹配的note
          if (ne == null && !StringUtils.isEmpty(text2)) {
            ne = noteGroup.findNoteByKey(text2);
            if (ne != null)
              keyText = text2;
          }
          if (ne == null && !StringUtils.isEmpty(text2)) {
            noteGroup.matchNotePrefix(text2);

            if (noteGroup.findNoteByKey(text2) != null)
              keyText = text2;
          }
        }

        if (noteGroup != null && !noteGroup.getNotes().isEmpty()) {
          // The parsed group replaces the placeholder but keeps its level. If parsing yields null
          // or no notes, the empty placeholder stays, and later facts in this table do not reparse
          // it.
          noteGroup.setLevel(group.getLevel());
          notesByTable.put(table, noteGroup);
          for (int i = 0; i < noteGroup.getNotes().size(); i++) {
            NoteEntry noteInfo = noteGroup.getNotes().get(i);
            addFootnoteResource(noteInfo.getKey(), noteInfo.getText(), noteInfo, control);
          }
        }
      }

      // 单独的“注”在表格没有注释时可能不是注释
      if (("注".equals(keyText)) || ("注）".equals(keyText)) || ("注]".equals(keyText))) {
        NoteGroup tmpGroup = notesByTable.get(table);
        if (tmpGroup == null || tmpGroup.getNotes().isEmpty()) {
          MapItemType mapItem = null;
          if (mapInfo instanceof MapItemType)
            mapItem = (MapItemType) mapInfo;

          if (mapItem != null) {
            if (mapItem.getXbrlConcept() != null
                && mapItem.getXbrlConcept().isStringItem()
                && StringHelper.getColumnIndexFromCellAddress(mapItem.getCellAddress()) == 0)
              return false;
          }
        }
      }

      // attach a link
      linkFactToFootnote(keyText, notesByTable.get(table).getLevel() + 1, targetFact, mapInfo,
          context, notesByTable.get(table), control);

      // 脚注替换标记
      targetFact.setAttribute(WordDocument.gbiccFootnote, "true");
    } catch (Throwable e) {
      logger.error("脚注获取失败：", e);
      return false;
    }
    return true;
  }

  // 为注释创建footnote资源，同一id已存在时报告冲突
  private void addFootnoteResource(String name, String text, NoteEntry noteInfo,
      IWordControl control) {
    String noteKey = StringHelper.getNoteKey(name);
    if (StringUtils.isEmpty(noteKey)) {
      noteKey = StringHelper.getNoteKey(text);
    }
    // The id embeds the current table count and the note number. A second note with the same id is
    // reported as a conflict, and the first footnote is kept.
    String id = "fn" + notesByTable.size() + "Z" + noteKey;
    if (footnotesById.containsKey(id)) {
      XbrlMessage msg = new XbrlMessage("COMMON", "同一表格下面存在多个同名注解" + name + "的冲突，请检查确认!",
          MsgLevel.Error, null);
      if (control != null && asyncJumpOrColor) {
        String tag = getAxisLocation(control);
        if (!StringUtils.isEmpty(tag))
          msg.setTag(tag);
      }
      sendMessage(msg);
    } else {
      Footnote footnote = new Footnote("link",
          "footnote", "http://www.dalvibex.org/2003/linkbase", instance.getOwnerDocument());
      footnote.setXlinkType();
      footnote.setLabel(id);
      footnote.setRole("http://www.dalvibex.org/2003/role/footnote");
      footnote.setAttribute(QNameConstants.xlinkType, "resource");
      footnote.setAttribute(IQName.create("lang", "http://www.w3.org/XML/1998/namespace"), "zh");
      // A note containing a table is stored as a CDATA section so its markup stays as text inside
      // the footnote.
      if (noteInfo != null && noteInfo.containsTable()) {
        footnote
            .appendChild(instance.getOwnerDocument().createCDataSection(text));
      } else
        footnote.setInnerText(text);
      footnotesById.put(id, footnote);
      getFootnoteLink().appendChild(footnote);
      if (noteInfo != null)
        noteInfo.setFootnote(footnote);
    }
  }

  private static final int notePredecessorCharLength = 20;

  private void linkFactToFootnote(String noteKey, int noteLevel, Fact targetFact, IMapInfo mapInfo,
      XdmElement context, NoteGroup noteGroup, IWordControl control) {
    // A combined reference such as "注1、注2" is split and each part is linked separately.
    if (noteKey.contains("、")) {
      for (String key3 : StringUtils.split(noteKey, '、')) {
        linkFactToFootnote(key3, noteLevel, targetFact, mapInfo, context, noteGroup, control);
      }
      return;
    }
    FootnoteLink link = getFootnoteLink();

    String noteKey2 = StringHelper.getNoteKey(noteKey);
    if (StringUtils.isEmpty(noteKey2) && noteGroup != null) {
      NoteEntry ne = noteGroup.findNoteByKey(noteKey);
      if (ne != null)
        noteKey2 = StringHelper.getNoteKey(ne.getText());
    }

    String fromId = "fn" + noteLevel + "Z" + noteKey2;
    // null 表示并没有表格形式的脚注，即解析纯文本脚注
    if (noteGroup != null && !footnotesById.containsKey(fromId)) {
      // A single-entry group with no matching resource may really hold several notes. After
      // re-splitting, the original entry is put back at index 0 with the new first entry's
      // content, so the Footnote it already owns stays attached. The other entries then get fresh
      // resources.
      if (noteGroup.getNotes().size() == 1) {
        NoteEntry ne = noteGroup.getNotes().get(0);
        if (ne != null) {
          if (noteGroup.matchNotePrefix(noteKey) && !noteGroup.getNotes().isEmpty()) {
            NoteEntry ne0 = noteGroup.getNotes().get(0);

            noteGroup.getNotes().set(0, ne);
            ne.clear();
            for (XdmElement el : ne0.getElements()) {
              ne.addElement(el);
            }
            // 更新所有脚注数据
            for (int i = 0; i < noteGroup.getNotes().size(); i++) {
              NoteEntry noteInfo = noteGroup.getNotes().get(i);
              if (noteInfo.getFootnote() != null) {
                Footnote fn2 = noteInfo.getFootnote();

                // 清空子节点
                while (fn2.getLastChild() != null)
                  fn2.removeChild(fn2.getLastChild());

                if (noteInfo.containsTable())
                  fn2.appendChild(instance.getOwnerDocument().createCDataSection(
                      noteInfo.getText()));
                else
                  fn2.setInnerText(noteInfo.getText());
              } else
                addFootnoteResource(noteInfo.getKey(), noteInfo.getText(), noteInfo, control);
            }
          }
        }

        // If re-splitting left the group empty, the original single entry is restored.
        if (noteGroup.getNotes().isEmpty())
          noteGroup.addEntry(ne);
      }
    }

    // 没有编号时，按key匹配唯一的注释
    if (!footnotesById.containsKey(fromId) && StringUtils.isEmpty(noteKey2) && noteGroup != null) {
      List<NoteEntry> matchKeys = new ArrayList<NoteEntry>();
      for (NoteEntry ne : noteGroup.getNotes()) {
        // key相同，则去noteInfo
        if (StringUtils.equals(noteKey2, StringHelper.getNoteKey(ne.getKey()))) {
          if (ne.getFootnote() != null)
            matchKeys.add(ne);
        }
      }

      if (matchKeys.size() == 1) {
        NoteEntry noteInfo = matchKeys.get(0);
        fromId = noteInfo.getFootnote().getLabel();
      }
    }

    // 在注释正文中查找“注”加编号，匹配唯一的注释
    if (!footnotesById.containsKey(fromId) && !StringUtils.isEmpty(noteKey2) && noteGroup != null) {
      // Search note bodies for the header, such as "注2". A hit counts within the first 20
      // characters, or later only right after "；", "，" or "。". For example, "……。注2：……" at index 30
      // counts, but "见注2" at the same position does not.
      String noteHeader = "注" + noteKey2;

      List<NoteEntry> matchKeys = new ArrayList<NoteEntry>();
      for (NoteEntry ne : noteGroup.getNotes()) {
        String text = ne.getText();
        int ix = text.indexOf(noteHeader);
        if (ix != -1) {
          if (ne.getFootnote() != null) {
            if (ix < notePredecessorCharLength) {
              matchKeys.add(ne);
            } else {
              // 前一个字符是分隔符时才算注释开头
              char ch = text.charAt(ix - 1);

              if (ch == '；' || ch == '，' || ch == '。')
                matchKeys.add(ne);
            }
          }
        }
      }

      if (matchKeys.size() == 1) {
        NoteEntry noteInfo = matchKeys.get(0);
        fromId = noteInfo.getFootnote().getLabel();
      }
    }

    if (footnotesById.containsKey(fromId)) {
      // 每一个节点都应该有一个id
      String factId = targetFact.getId();
      // Locators and arcs refer to facts by id, so a fact without one gets "f" plus the next
      // counter value.
      if (StringUtils.isEmpty(factId)) {
        factId = "f" + (++counter);
        targetFact.setId(factId);
      }

      // The marker attribute ensures a fact gets only one locator, even when it is linked to
      // several notes.
      if (!"true".equals(targetFact.getAttributeValue(WordDocument.gbiccFootnote))) {
        Loc locator = link.createLoc(targetFact, factId);
        locator.setAttribute(QNameConstants.xlinkHref, "#" + factId);
        link.appendChild(locator);

        // 脚注替换标记
        targetFact.setAttribute(WordDocument.gbiccFootnote, "true");
      }

      factElements.put(targetFact, context);
      // Keying arcs on fact id plus footnote id prevents duplicate arcs for the same pair.
      String key = factId + fromId;
      if (!arcsByKey.containsKey(key)) {
        Arc arc = footnoteLink.createArc(QNameConstants.footnoteArc,
            "http://www.dalvibex.org/2003/arcrole/fact-footnote", "1");
        arc.setFrom(factId);
        arc.setTo(fromId);

        link.appendChild(arc);
        arcsByKey.put(key, arc);
      }

    } else {

      // Unresolved keys longer than 10 characters, and texts like "注释1.2", are dropped without any
      // message.
      if (noteKey != null && noteKey.length() > 10)
        return;

      String tv = targetFact.getInnerText();
      if (tv.contains("注释") && (tv.contains(".") || tv.contains("．")))
        return;

      MapInfo mapInfo2 = mapInfo instanceof MapInfo ? (MapInfo) mapInfo : null;
      MapSection section = mapInfo2 != null ? mapInfo2.getTrueSection() : null;

      String str = section != null ? "@" + section.getTitle() : null;
      XbrlMessage msg = new XbrlMessage("COMMON", "注解内容未正确读取，请检查确认：" + targetFact.getInnerText() + (
          str != null ? str : ""),
          MsgLevel.Error, null);
      if (control != null && asyncJumpOrColor) {
        String tag = getAxisLocation(control);
        if (!StringUtils.isEmpty(tag))
          msg.setTag(tag);
      }
      MapItemType mapItem = null;
      if (mapInfo instanceof MapItemType)
        mapItem = (MapItemType) mapInfo;

      // For a string item in the first column, the unresolved note is only logged as a warning
      // instead of being sent as an error.
      if (mapInfo2 != null) {
        // 首列的文本项不再标注为注解，而是输出一个warn
        if (mapItem != null && mapItem.getXbrlConcept() != null
            && mapItem.getXbrlConcept().isStringItem()
            && StringHelper.getColumnIndexFromCellAddress(mapInfo2.getCellAddress()) == 0) {
          logger.warn(msg.getMessage());
          if (validateResult3 != null)
            validateResult3.addLogMessage(msg.getMessage());
          return;
        }
      }

      sendMessage(msg);
    }
  }


  @Override
  void clearState() {
    // This runs only when the active template enables the balance test.
    if (getMapping() != null && _activeDocument != null
        && getActiveTemplate() != null && getActiveTemplate().isBalanceTest(true)) {
      List<XbrlError> errors = validateResult.getErrorList();

      RetaggingContext context = retaggingContext;

      Set<Fact> targetFacts = new HashSet<Fact>();
      // The loop runs from the end, so indices not yet visited stay valid if removeError shrinks
      // this same list.
      for (int i = errors.size() - 1; i >= 0; i--) {
        try {
          XbrlError error = errors.get(i);

          RadiusErrorValidator validator = new RadiusErrorValidator(error, this);

          // 处理错误属于不平，则进行一次规则的校验
          if (validator.getRadius() == null || BigDecimal.ZERO.compareTo(validator.getRadius()) == 0)
            continue;

          validator.document = _activeDocument;
          validator.mapping = getMapping();
          validator.substituteTags = this.conceptNames;
          validator.retagging = context;
          ComplexRule rule = validator.findComplexRule();

          // 描述不平公式
          if (rule == null || rule.getExpression() == null || rule.getExpression().contains("*")) {
            continue;
          }

          if (rule.getExpression().contains("/")) {
            if (validator.isPercentageRadius()) {
              validateResult.removeError(validator.error);
            }
            continue;
          }

          validator.reconcileTable();

          // When the recheck passes, the error is removed, and the facts the validator collected
          // are negated below.
          if (validator.check() || validator.checkByMergedFacts()) {
            // 校验通过，移除该错误
            validateResult.removeError(validator.error);

            // 收集错误的Fact
            if (validator.targetFacts != null)
              targetFacts.addAll(validator.targetFacts);

            buildRuleCheckResult(rule, validator.getCalcDetail(), validator.getCheckResult());
          } else {
            buildRuleCheckResult(rule, validator.getCalcDetail(), CheckResultEnum.Error);
          }

        } catch (Throwable e) {
          logger.error("customItemsErrorCheck: " + IOHelper.getFileName(_activeDocument.getBaseURI()), e);
        }
      }

      // 先给Fact做取反处理
      if (!targetFacts.isEmpty()) {
        // The facts are held in a Set, so each one is negated once even if several rules reported
        // it. For example, a value parsed as 120 becomes "-120".
        for (Fact f : targetFacts) {
          BigDecimal tv = Decimal.parse(f.getInnerText());
          if (tv != null)
            f.setInnerText(tv.negate().toPlainString());
        }
      }

      // 结案，同步取反的结果
      context.flushSumItems();
      if (!context.getCells().isEmpty()) {
        retagTables(context, true);
      }

      if (rows != null) {
        // Temporary row and cell controls are removed after use.
        for (WdRow row : rows) {
          // 清除控件
          WdContentControl cc = row.getRowControl();
          if (cc != null)
            cc.removeControlOnly();

          for (WdCell c : row.getCells()) {
            c.reset();
            c.setCellControl(null);
          }
        }
      }

    }
  }

  private void buildTupleChildren(IWordControl control, MapAxisTuple tuple,
      DocumentMapping mapping, XdmElement context) {
    // A tuple with no children produces no facts.
    if (tuple == null || tuple.getChildren() == null || tuple.getChildren().size() == 0) {
      logger.debug("tuple映射为空：" + tuple);
      return;
    }

    String concept = tuple.getConcept();
    // A tuple without a concept name takes it from its extension concept, when one can be built.
    if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
      tuple.updateExtendInfo();

      XbrlConcept xbrl = getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
      if (xbrl != null) {
        concept = xbrl.getPrefixedName();
        xbrl.getQName();
      }
    }

    // 绑定Dimension的ContextBuilder
    for (IMapInfo model : tuple.getChildren()) {
      if (model.getMapType() != MapType.Dimension || !(model instanceof MapDimension))
        continue;

      MapDimension md = (MapDimension) model;
      IWordControl memberControl = null;
      try {
        memberControl = control.getContentControl(md.getName());
      } catch (DataModelException e) {
        e.printStackTrace();
      }
      if (memberControl != null)
        getContextBuilder(mapping).setMemberConcept(md, memberControl.getInnerText());
      else
        getContextBuilder(mapping).setMemberConcept(md, "");
    }

    // If the concept cannot be resolved, no child facts are built.
    XbrlConcept cc = _dts.getConcept(concept);
    if (cc == null)
      return;

    cc.getQName();
    // 创建成员节点
    List<IMapInfo> maps = tuple.getChildren();
    IWordControl tmpControl = control;
    for (IMapInfo model : maps) {
      MapInfo info = model instanceof MapInfo ? (MapInfo) model : null;
      // 不是单元格映射，跳过
      if (info == null)
        continue;

      List<IWordControl> membersControl = _activeDocument.getContentControlsFromName(info.name,
          tmpControl.getDom());
      int cc1 = membersControl.size();
      for (IWordControl mc : membersControl) {
        switch (model.getMapType()) {
          case Item:
          case Measure:
          case Multiple:
            MapItemType itemType = (MapItemType) model;
            buildFact(mc.getRange(), itemType, mapping, context, mc);
            break;
          case Tuple:
            MapTuple tt = (MapTuple) model;
            try {
              buildTuple(mc, null, tt, mapping, context);
            } catch (Exception ex) {
              if (serverContext != null)
                serverContext.getDbWriteService().occurException("buildTupleNested", ex);
              ex.printStackTrace();
            }

            break;
          case Region:
            MapRegion mapRegion = model instanceof MapRegion ? (MapRegion) model : null;
            if (mapRegion != null)
              buildRegion(mc.getRange(), mapRegion, mapping, context);
            break;
          default:
            break;
        }
      }
      // 该节点下的Fact都没有，兼容处理映射到Tuple虚拟节点
      if (cc1 == 0 && info.name != null && info.name.startsWith("VIRTUAL")
          && model instanceof MapItemType) {
        buildFact((MapItemType) model, mapping, context, control.getDom());
      }
    }
  }

	
	/**
	 * Regroups the pending cells by their table, tags a column-axis copy of each table, and
	 * rewraps the changed rows of the source from that copy. When buildFacts is set, it then emits
	 * facts for those rows. The pending cells are cleared at the end.
	 */
	private void retagTables(RetaggingContext context, boolean buildFacts) {
		if (context.getCells().isEmpty())
			return;
		
		XdmNode breakCommentNode = null;
		if (buildFacts) {
			// This marker lets the nodes appended by fact building be counted afterwards. It is
			// removed when nothing follows it.
			breakCommentNode = instance.appendChild(instance.getOwnerDocument().createComment(
							("retagging build facts ...")));
		}
		// 首先重新标引因为控件更改遗漏的内容控件
		Map<WdTable, List<WdCell>> map = new HashMap<>();
		for (WdCell cell : context.getCells()) {
			WdTable tab = cell.getOwnerTable();
			if (tab == null || !tab.isRooted())
				continue;
			
			List<WdCell> cells = map.get(tab);
			if (cells == null) {
				cells = new ArrayList<WdCell>();
				map.put(tab, cells);
			}
			
			cells.add(cell);
		}
		
		for (Map.Entry<WdTable, List<WdCell>> entry : map.entrySet()) {
			WdTable sourceTab = entry.getKey();
			if (XmlBoolean.valueOf(sourceTab.getAttributeValue("retagged")))
				continue;
			
			WordDocument doc = sourceTab.getOwnerDocument();
			MapSection s = null;
			AxisType savedAxisType = AxisType.Inherited;
			try {
				s = XdmHelper.getSection(sourceTab, mapping);
				if (s == null)
					continue;

				if(s.hasKeyCode(KeyActionType.Dummy, "NO_FIX_TAG"))
						continue;
				
				// The section's axis is forced to Column only while tagging the copy. The finally
				// block restores it even when tagging throws.
				savedAxisType = s.getAxisType();
				s.setAxisType(AxisType.Column);
				// The deep copy goes right after the source so semiTagging runs on a node inside
				// the document. The copy is removed again before any facts are built.
				WdTable tmpTab = (WdTable) doc.importNode(sourceTab, true);
				sourceTab.getParent().insertAfter(tmpTab, sourceTab);
				AxisSmartTagging tag = new AxisSmartTagging(serverContext);
				
				tmpTab.keepColumnControls(mapping, s, KeepColumnControlType.RemoveRowControl, false);
				tag.semiTagging(tmpTab, _activeDocument, true);

				// The first-cell text of the last source row serves as the title used to recognise
				// total-like rows below.
				int sourceBottomIndex = sourceTab.getRows().size() - 1;
				WdCell lastCell = sourceTab.getCell(sourceBottomIndex, 0);
				String lastTitle = lastCell != null ? CLRString.trimAll(lastCell.getInnerText()) : null;
				
				MapLogicTable mapLogicTable = sourceTab.getMapTable();

				List<WdRow> rows = new ArrayList<WdRow>();
				// 收集待处理单元格所在的行
				for (WdCell cell : entry.getValue()) {
					WdRow row = cell.getRow();
					if(row.getDocumentOrder() == 0)
						row.getOwnerDocument().updateOrders();
					if (row != null && !rows.contains(row))
						rows.add(row);
				}
				
				// 保持文档顺序
				Collections.sort(rows, DomComparator.DEFAULT);
				
				// 除了复核的行移除外， 其余的以新的实体为标准，并忽略映射相同的控件
				for (int i = rows.size() - 1; i > -1; i--) {
					// Walks backward so that rows.remove(i) never shifts entries that have not
					// been visited yet.
					WdRow row = rows.get(i);
					int rowIndex = row.getRowIndex();
					WdRow tmpRow = tmpTab.getRow(rowIndex);
					if (tmpRow == null) {
						rows.remove(i);
						continue;
					}
					
					// 判断数据行控件和当前控件是否相同
					WdContentControl ctrl1 = row.getRowControl();
					WdContentControl ctrl2 = tmpRow.getRowControl();
					if (ctrl1 != null && ctrl2 != null && StringUtils.equals(ctrl1.getTag(), ctrl2.getTag())) {
						rows.remove(i);
						continue;
					}
					
					// This is true when either row has a row control. At this point any such
					// controls differ in tag or exist on only one side.
					boolean rowControlChanged = ((ctrl1 == null && ctrl2 == null) == false);
					int colIndex = 0;
					WdCell cell1 = row.getCell(colIndex);
					WdCell cell2 = tmpRow.getCell(colIndex);
					if (cell1 == null || cell2 == null) {
						rows.remove(i);
						continue;
					}
					
					// 判断有效性区域的首个单元格控件标签是否相同, 若相同的话需要判断其父级控件时候需要发生变化
					IWordControl ctrl3 = cell1.getContentControl();
					// The source cell is read through its content control, and the copy through
					// its target control.
					IWordControl ctrl4 = cell2.getTargetControl();
					IMapInfo map3 = ctrl3 == null ? null : mapping.getMapping(ctrl3.getSourceTag());
					IMapInfo map4 = ctrl4 == null ? null : mapping.getMapping(ctrl4.getSourceTag());
					// 是否处理过
					if (ctrl3 != null && ctrl4 != null && StringUtils.equals(ctrl3.getTag(), ctrl4.getTag())) {
						// When the first-cell tags match, the row is skipped only if its parent
						// mapping is unchanged and neither side has a row control.
						boolean skipped = true;
						// 如果父级发生变化，也需要处理
						if (ctrl1 != null && ctrl2 == null) {
							IMapInfo rowMap = ctrl1 == null ? null : mapping.getMapping(ctrl1.getTag());
							IMapInfo map3Parent = ctrl1 == null ? null : mapping.getMapping(ctrl3.getTag());

							if (map3Parent != null && map3Parent.getParent() != rowMap)
								skipped = false;
						}

						// 如果父级控件相同, 以及行内的控件引用对应的映射都一样，不需要标引
						if (skipped && rowControlChanged == false) {
							rows.remove(i);
							continue;
						}
					}
					
					// 此处跳过合计行等忽略的记录行
					if (ctrl2 != null || ctrl4 != null) {
						// A non-bottom row whose first cell maps to a placeholder with the same
						// Word text as the last row's title is not rewrapped. It is still kept in
						// rows, so facts are emitted for it.
						if (rowIndex != sourceBottomIndex && lastTitle != null && mapLogicTable != null && map4 != null && map3 == null && map4 instanceof MapPlaceholder) {
							MapPlaceholder loc = (MapPlaceholder) map4;
							if (lastTitle.length() > 0 && lastTitle.equals(loc.getWordText())) {
								Integer lineItemCount = mapLogicTable.getLineItems().get(lastTitle);
								MapLogicRow logicRow = mapLogicTable.getRowByTag(map4.getName());
								if(logicRow != null && logicRow.isRowGroup() == false)
									if(lineItemCount == null || lineItemCount == 1){
										continue;
									}
							}							
						}
						
						// Existing column controls are cleared before the copy's controls are
						// wrapped onto this row.
						row.keepColumnControls(mapping, s, KeepColumnControlType.RemoveRowControl);
						if (ctrl2 != null)
							row.wrapContentControl(ctrl2.getTag(), ctrl2.getTitle());
						if (ctrl4 != null) {
							cell1.wrapContentControl(ctrl4.getTag(), ctrl4.getTitle());

							// 处理控件
							for (int k = 1; k < tmpRow.getCells().size(); k++) {
								WdCell sourceCell = tmpRow.getCell(k);
								WdCell descCell = row.getCell(k);
								IWordControl ctrl5 = sourceCell.getTargetControl();
								if (ctrl5 instanceof WdContentControl)
									descCell.wrapContentControl(ctrl5.getTag(), ctrl5.getTitle());
							}
						}
					}
				}

				sourceTab.getParent().removeChild(tmpTab);
				if(rows.isEmpty() == false){
					// The axis logic table is rebuilt so that fact emission sees the rewrapped
					// controls.
					sourceTab.reset(true);
					sourceTab.setAxisInitialized(false);
					sourceTab.getLogicTable().initAxisLogicTable(mapping);
					serialContext.Prepare(s);
	
					if (buildFacts) {
						// 输出事实
						for (int i = 0; i < rows.size(); i++) {
							WdRow row = rows.get(i);
							Fact parent = null;
							WdContentControl sectionCtrl = XdmHelper.getSectionControl(sourceTab, mapping);
							if(sectionCtrl != null && sectionCtrl.getTargetFact() != null)
								parent = sectionCtrl.getTargetFact();
							
							if (serialContext == null)
								serialContext = new SerialItemContext(_activeDocument, this);

							serialContext.fillRowTuples(row, sourceTab);
							WdContentControl ctrl1 = row.getRowControl();
							IMapInfo map1 = ctrl1 == null ? null : mapping.getMapping(ctrl1.getTag());
							// A mapped row control produces the facts for the whole row. Otherwise
							// each mapped child control is filled on its own.
							if (map1 != null) {
								processControl(ctrl1, map1, mapping, parent);
							} else {
								// 逐个处理行内的子控件
								for (IWordControl child : XdmHelper.getChildControls(row, null)) {
									IMapInfo mapFacts = mapping.getMapping(child.getTag());
									if (mapFacts != null) {
										processControl(child, mapFacts, mapping, parent);
									}
								}
							}
						}
					}
				}
			} catch (Throwable e) {
				// A failure is logged and the loop moves on to the next table.
				logger.error("retagging error", e);
			} finally {
				// 需要还原轴的方向
				if (s != null)
					s.setAxisType(savedAxisType);
			}
		}

		// Cleared even for tables that were skipped.
		context.getCells().clear();
		if (buildFacts && breakCommentNode != null && breakCommentNode.getParent() != null) {
			// Counts the siblings after the marker, which are the nodes added during this pass.
			int documentOrder = 0;
			XdmNode next = breakCommentNode.getNextSibling();
			while (next != null) {
				documentOrder++;
				next = next.getNextSibling();
			}
			
			if(documentOrder > 0){
				instance.appendChild(instance.getOwnerDocument().createComment(
					("retagging build facts " + documentOrder)));
				logger.info("patch tagging：" + baseName + " " + documentOrder);
				_activeDocument.clearRemovedControls(false);
			}
			else breakCommentNode.getParent().removeChild(breakCommentNode);
		}
	}

  
  /**
   * 重新标记表格，发生修正时返回 true.
   */
  public boolean retaggingTable(WdTable tab, boolean skipTaggedRow,Set<WdCell> retagCells, StringCache cache) {
    // Tables whose "retagged" attribute reads true are skipped. The result is true when at least
    // one row was retagged, a title row was fixed or a "Negative" match type was recorded.
    if (!mapping.supportRetagging() || XmlBoolean.valueOf(tab.getAttributeValue("retagged")))
      return false;
    WordDocument doc = tab.getOwnerDocument();
    MapSection sect = null;
    int retagRows = 0, titleRows = 0, fixRows = 0;
    WdTable tmpTable = null;
    boolean isZct = false, structChanged = false, negativeMatched = false;
    AxisType old = AxisType.Inherited;
    try {
      sect = tab.getTrueSection(mapping);
      if (sect == null || sect.isTaggingRequired() || sect.hasKeyCode(KeyActionType.Dummy, "NO_FIX_TAG"))
        return false;      
      WdContentControl ctrl = tab.getSectionControl(mapping);
      String capTxt= null;
      if (ctrl != null) {
        capTxt = ctrl.getTitle();
        if (capTxt != null && capTxt.length() > 0 && capTxt.charAt(capTxt.length() - 1) == '√')
          isZct = true;
      }
      // The axis type is switched to Column only while the copy is tagged. The finally block
      // writes old back whenever sect is set, including on exceptions and early returns.
      old = sect.getAxisType();
      sect.setAxisType(AxisType.Column);
      WdContentControl ctrl2 = tab.getSectionControl(mapping);
      boolean newCCT = ctrl2 != null && ctrl2.isConfirmed();
      // A deep copy of the table is placed right after the original and tagged from scratch. Rows
      // and cells of both tables are then paired by index, so the copy must keep the original's
      // row and cell layout.
      tmpTable = (WdTable) doc.importNode(tab, true);
      tab.getParent().insertAfter(tmpTable, tab);
      AxisSmartTagging aa = new AxisSmartTagging(serverContext);
      tmpTable.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl, false);
      aa.semiTagging(tmpTable, this._activeDocument, true,true);
      String caption = null;
      MapLogicTable mlt = tab.getMapTable();
      int rc = tab.getRows().size();
      WdCell cell = tab.getCell(rc - 1, 0);
      String tmpLast = cell != null ? CLRString.trimAll(cell.getInnerText()) : null;
      
      for (int i = 0; i < rc; i++) {
        WdRow r0 = tab.getRow(i);
        WdRow r1 = tmpTable.getRow(i);
        if (r1 == null)
          continue;
        // Row 0 is always handled as a title row, as is any row the copy's map table reports as a
        // title row. A title row that receives any fix is counted once and skips all row-level
        // processing below.
        if (i == 0 || r1.isTitleRow(tmpTable.getMapTable())) {//标题行
          boolean fixed = false;
          for (int j = 0, jj = r1.getCells().size(); j < jj; j++) {
            WdCell wc0 = r0.getCell(j);
            WdCell wc1 = r1.getCell(j);
            IWordControl ctrl0 = wc0.getTargetControl();            
            IWordControl ctrl1 = wc1.getTargetControl();
            
            if(ctrl0 == null && ctrl1 != null){
              wc0.wrapContentControl(ctrl1.getTag(),ctrl1.getTitle());
              if (SystemUtils.IS_OS_WINDOWS){
                File file = new File("D:/temp/");
                if(file.exists()){
                   String msg= wc0.getInnerText() +"@" + tab.getTitle() +" #" + this._template.getInstance().getContexts().company  +"\r\n";
                   IOHelper.appendToFile(new File("D:/temp/title.txt"), msg);
                }
              }
              //移除第0列之外的
              if(j!=0){
                tab.removeColumnCustomControl(wc0, this.mapping);
              }
              fixed = true;
            }else if(wc1.isConfirmed()){
              if(ctrl0 != null && ctrl1 == null){
                wc0.removeCellControl();
                wc0.clearCache();
                tab.removeColumnCustomControl(wc0, this.mapping);
              }
              else if(ctrl0 != null && ctrl1 != null){
                if( !StringUtils.equals(ctrl0.getSourceTag(), ctrl1.getSourceTag())){
                  wc0.removeCellControl();
                  wc0.wrapContentControl(ctrl1.getTag(),ctrl1.getTitle());
                  wc0.clearCache();
                  tab.removeColumnCustomControl(wc0, this.mapping);
                }
              }
              
              if (SystemUtils.IS_OS_WINDOWS){
                File file = new File("D:/temp/");
                if(file.exists()){
                   String msg= wc0.getInnerText() +"@" + tab.getTitle() +" #" + this._template.getInstance().getContexts().company  +"\r\n";
                   IOHelper.appendToFile(new File("D:/temp/title.txt"), msg);
                }              
              }
              fixed = true;
            }else if(ctrl0 instanceof WdCellControl && ctrl1 != null){
              String t0 = ctrl0.getSourceTag();
              String t1 = ctrl1.getSourceTag();
              if(StringUtils.equals(t0, t1)){
                WdCellControl cc = (WdCellControl)ctrl0;
                cc.setAnchor(true);
                wc0.wrapContentControl(ctrl0.getSourceTag(),"");
                fixed = true;
              }    
            }
          }
          if (fixed) {
            titleRows++;
            continue;
          }
        }
        // Back-fills text only when both rows have the same cell count, from column 1 on, into
        // cells whose number-trimmed text is empty. A cell is left alone when the copy's text is
        // empty too.
        if (r1.isRecall() && r1.getCells().size() == r0.getCells().size()) {// 回填文本
          for (int j = 1, jj = r1.getCells().size(); j < jj; j++) {
            WdCell wc0 = r0.getCell(j);
            if (StringUtils.isEmpty(StringHelper.trimNumber(wc0.getInnerText()))) {
              String t = r1.getCell(j).getInnerText();
              if (!StringUtils.isEmpty(StringHelper.trimNumber(t))) {
                wc0.setText(t);
              }
            }
          }
        }

        if (r1.isIgnoreVerticalRule()) {
          r0.setIgnoreVerticalRule(true);
          r0.setAttribute("rowWeight", r1.getAttributeValue("rowWeight"));
        }
        // 同步符号翻转设置
        Boolean swaped = r1.isSwapSign();
        if (swaped != null)
          r0.setSwapSign(swaped);
        WdContentControl contRowCtrl = r0.getRowControl();
        WdContentControl contRowCtrl2 = r1.getRowControl();
        WdCell firstCell0 = r0.getCell(0);
        WdCell firstCell1 = r1.getCell(0);
        if (firstCell0 == null || firstCell1 == null)
          continue;
        if(firstCell1.isWarn())
          firstCell0.setWarn(true);
        WdContentControl oldCtrl = firstCell0.getContentControl();
        if ((oldCtrl != null && oldCtrl.isConfirmed()) || (contRowCtrl != null && contRowCtrl.isConfirmed()))
          continue; // 已确认的内容
        // 以下处理未确认的控件，与重新标记的临时表格比对
        IWordControl newCtrl = firstCell1.getTargetControl();
        WdCellControl cc = newCtrl instanceof WdCellControl ? (WdCellControl) newCtrl : null;
        // A logic cell control found in the copy does not count as a new control for the first
        // cell.
        if (cc != null && cc.isLogicControl())
          newCtrl = null;
        
        if(firstCell0.isConfirmed()|| (oldCtrl != null && oldCtrl.isConfirmed()) || (contRowCtrl != null && contRowCtrl.isConfirmed()) )
          continue; //已经确认过
        // More than one sdt child under the first cell means nested controls, and that row is left
        // as it is.
        if (oldCtrl != null && XdmHelper.getTypedChildren(firstCell0, WordDocument.sdt).size() > 1)
          continue;// 区块内的控件有相互嵌套，不处理.                 
        
        if (contRowCtrl2 == null && r1.isTagNoControl())
          r0.setTagNoControl(true);

        String sceneTxt = firstCell1.getAttributeValue("matchType");
        boolean firstCell1Confitmed = firstCell1.isConfirmed();

        IMapInfo map0 = oldCtrl != null ? mapping.getMapping(oldCtrl.getSourceTag()) : null;
        IMapInfo newMap = newCtrl != null ? mapping.getMapping(newCtrl.getSourceTag()) : null;
        IMapInfo rmap0 = contRowCtrl != null ? mapping.getMapping(contRowCtrl.getSourceTag()) : null;
        IMapInfo rmap1 = contRowCtrl2 != null? mapping.getMapping(contRowCtrl2.getSourceTag()) : null;
        
        // map0 may be cleared at 272, 358 or 368 to force retagging, so the original cell mapping
        // is kept here for the "原匹配" part of the correction message.
        IMapInfo map0Old = map0;
        if (firstCell1Confitmed) {
          // 已确认
          firstCell0.setConfirmed(true);
          // Mappings are compared by reference here and below. Once the copy confirms the row, an
          // old control with a different mapping is unwrapped.
          if (oldCtrl != null && map0 != newMap){//标签不一致
            oldCtrl.removeControlOnly();
            structChanged = true;
          } 
          if (newMap == null && map0 == null && rmap0 == null && rmap1 == null) {
            r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.Default);
            continue;
          }
          // Both sides map to the same serial concept, so only one trailing control is removed.
          // structChanged stays true once any row sets it.
          if (map0 == newMap && newMap instanceof MapItemType) {
            MapItemType mit = (MapItemType) newMap;
            if (mit.isSerialConcept()) {
              boolean tmp = r0.removeTailControls(1) || structChanged;
              structChanged = tmp;
              continue;
            }
          }
        } 
        // isZct holds when the section control title ends with '√'. In that case, rows with
        // neither a cell control nor a row control are never tagged.
        if (isZct && oldCtrl == null && contRowCtrl == null)
          continue;
        if (map0 == null && rmap0 == null && newCCT)
          continue;
        // Both tables agree on the row tuple, but the old cell mapping is not under it. Only that
        // cell control is removed, and the row counts as retagged.
        if (rmap0 == rmap1 && rmap1 != null && map0 != null) {
          //原控件不属于行标签
          if (!map0.isDescedantsOf(rmap0)) {
            oldCtrl.removeControlOnly();
            retagRows++;
            continue;
          }
        }
        if (map0 instanceof MapItemType && ((MapItemType) map0).isSerialConcept() && newMap == null
            && rmap0 == null && rmap1 == null) {
          firstCell1Confitmed = firstCell1Confitmed || isListTotalRow((MapItemType) map0, firstCell0, tmpTable);
        }
        // This skips an unconfirmed, non-last row whose new placeholder text equals the last row's
        // trimmed text. It applies only when the logical row is not a row group and that text
        // occurs at most once as a line item (null or 1).
        if (!firstCell1Confitmed && i != rc - 1 && tmpLast != null && mlt != null && newMap != null && map0 == null
            && newMap instanceof MapPlaceholder) {//与最后一行文本相同
          MapPlaceholder ph = (MapPlaceholder) newMap;
          if (tmpLast.length() > 0 && tmpLast.equals(ph.getWordText())){
            Integer lineItemCount = mlt.getLineItems().get(tmpLast);
            MapLogicRow row = mlt.getRowByTag(newMap.getName());
            if(row!=null && !row.isRowGroup() &&(lineItemCount==null || lineItemCount==1)){
              //非行聚合
              continue;
            }
          }
        }
        // Single-item case: the row tuple exists only in the copy, the copy has no first-cell
        // control and the old cell mapped to a placeholder.
        boolean singleCT = rmap0 == null && rmap1 instanceof ITuple
            && newCtrl == null  && map0 instanceof MapPlaceholder;
        
        // Vertically merged continuation cells are never retagged from the copy. A non-empty
        // matchType must also pass passMatchType.
        if (newCtrl != null && firstCell0.getVerticalMergeType() != VerticalMergeType.Merge
        		&& (StringUtils.isEmpty(sceneTxt) || RetaggingContext.passMatchType(sceneTxt, firstCell0, map0, newMap))) {
          boolean tt = "true".equals(firstCell0.getAttributeValue("textChanged"));
          // The cache is created lazily and then reused for the rest of the table, so one cache
          // serves every row's text comparisons.
          if(cache==null && tt==false)
        	  cache = new StringCache();
          if (tt == false && map0 != null && oldCtrl != null && RetaggingContext.isTextChanged(firstCell0, map0, oldCtrl, cache, this._template)) {
            tt = true;
          }
          // The copy's row tuple has an extension concept that the original lacks, or whose short
          // label differs. Row controls are stripped and the old mapping is forgotten so the row
          // is tagged afresh.
          if (tt == false && rmap1 instanceof MapTuple){
            MapTuple mt0 = (MapTuple)rmap1;
            MapTuple mt1 = (rmap0 instanceof MapTuple)?(MapTuple)rmap0:null;
            if(mt0.getExtendConcept() != null && (rmap0==null || mt1.getExtendConcept() == null ||
              !StringUtils.equals(mt0.getExtendConcept().getShortLabel(), mt1.getExtendConcept().getShortLabel()))){
              //去除扩展列的标记
              r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
              map0 = null;
              oldCtrl = null;
            }
          }
          if (tt) {
            if (contRowCtrl == null && contRowCtrl2 != null && map0 instanceof MapPlaceholder && rmap1 instanceof MapTuple){
              singleCT = true;
            }else if(tmpTable.isSingleItem(i,newCtrl.getSourceTag())){
              singleCT = true;
            }else if (map0 instanceof MapPlaceholder && newMap instanceof MapItemType && ((MapItemType) newMap).isSerialConcept()){
              singleCT = true;
            }
          }
          // The original had a row control that the copy lost. The first-cell text is looked up as
          // a line item, first raw and then as pure text.
          if(  singleCT==false && mlt!=null && contRowCtrl!=null && contRowCtrl2==null && newCtrl!=null){
             String wtext = firstCell0.getInnerText().trim();
             boolean ok = mlt.getLineItems().containsKey(wtext);
             if( ok==false){
               String tmp = StringHelper.getPureTextQuick(wtext);
               if(tmp!=null && tmp!=wtext)
                 ok = mlt.getLineItems().containsKey(tmp);
             }
             if(ok==true && sect!=null && sect.supportExtendRow()){
               MapPlaceholder ph = (newMap instanceof MapPlaceholder)?(MapPlaceholder)newMap : null;
               if(ph!=null && ph.isRetagged()){
                 //已纳入自动标记且支持表内扩展的，不放过单一维度
                 if(tmpTable.isSingleItem(i,mapping)==false){
                   continue;
                 }
               }
             }
             if(ok==true && tmpTable.isSingleItem(i, newCtrl.getSourceTag())){
               singleCT  = true;
             }
           }
          // When not single, the copy is trusted if the item is single both in the copy and before
          // this row in the original, or if the two row tuples differ. Otherwise an existing old
          // control is kept.
          if(singleCT==false){     
            if (rmap1 == null && newMap!=null && tmpTable.isSingleItem(i, newMap.getName())
                && tab.isSingleItemBefore(i , newMap.getName())){
              firstCell1Confitmed = true;
            }else if (rmap0 != null && rmap1 != null && rmap0 != rmap1) {
              firstCell1Confitmed = true;
            }else if (oldCtrl != null) {
              if (map0 == newMap && newMap instanceof MapItemType && ((MapItemType) newMap).isSerialConcept()) {
                boolean tmp = r0.removeTailControls(1) || structChanged;
                structChanged = tmp;
              }
              continue;
            } 
          }
        } 
        // Same row control tag on both sides: cell controls whose mapping differs from the copy
        // are removed. The row counts as retagged only if any were removed, and processing always
        // moves to the next row.
        if (contRowCtrl != null && contRowCtrl2 != null && StringUtils.equals(contRowCtrl.getTag(),contRowCtrl2.getTag())) {// 内容一致
          boolean txtChanged = false;
          for (int j = 0, jj = r1.getCells().size(); j < jj; j++) {
            WdCell wc0 = r0.getCell(j);
            WdCell wc1 = r1.getCell(j);
            IWordControl ctrl0 = wc0!=null ? wc0.getTargetControl() : null;
            IWordControl ctrl1 = wc1!=null ? wc1.getTargetControl() : null;
            IMapInfo xmap0 = ctrl0 != null ? mapping.getMapping(ctrl0.getSourceTag()) : null;
            IMapInfo xmap1 = ctrl1 != null ? mapping.getMapping(ctrl1.getSourceTag()) : null;
            if (xmap0 != null && xmap1 != null && xmap0 != xmap1) {
              ctrl0.removeControl(false);
              txtChanged = true;
              wc0.reset();
              this._activeDocument.removeControlCache(ctrl0);
            }
          }
          if (txtChanged)
            retagRows++;
          continue;
        }
        // f1 is taken before line 350 can patch a row control onto r0, so it reflects only the row
        // controls that existed before this pass; a row patched below still counts as having had
        // none.
        boolean f1 = contRowCtrl != null || contRowCtrl2 != null;
        if (contRowCtrl == null && firstCell0.getContentControl() != null) {
          //单元格控件属于元组时，补行标记
          IMapInfo xmap0 = mapping.getMapping(firstCell0.getContentControl().getSourceTag());
          
          // A cell control whose mapping sits in a tuple, with no enclosing control for that
          // tuple, gets a row control wrapped around the row.
          if (xmap0 != null && xmap0.getParent() instanceof MapTuple) {
            MapTuple mt = (MapTuple) xmap0.getParent();
            XdmElement xcc = XdmHelper.getParentWithControlTag(firstCell0.getContentControl(), mt);
            if (xcc == null) {
              contRowCtrl = r0.wrapContentControl(mt.getName(), null);
              firstCell0.setPatchTagged(true);
              retagRows++;
            }
          }
          if(rmap1 !=null && xmap0 instanceof MapPlaceholder){
        	if(tmpTable.isSinlgeItemTagged(i,xmap0.getName())){
        		r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
        		map0 = null;
                oldCtrl = null;
        	}
          }          
          if(rmap1 !=null && map0!=null && xmap0 instanceof MapPlaceholder){
            //需检查表内标记内容是否发生了变化
            if (cache == null)
          	  cache = new StringCache();        	
         	if(RetaggingContext.isTextChanged(firstCell0, xmap0, oldCtrl,cache,this._template)){
        		r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
            	map0 = null;
                oldCtrl = null;  
            }
          }
        }
        if (oldCtrl != null && newCtrl != null && StringUtils.equals(oldCtrl.getTag(), newCtrl.getTag())) {
          boolean diffParent = false;
          if (contRowCtrl != null && contRowCtrl2 == null) {
            IMapInfo xmap0 = contRowCtrl != null ? mapping.getMapping(contRowCtrl.getTag()) : null;
            IMapInfo xmap1 = contRowCtrl != null ? mapping.getMapping(oldCtrl.getTag()) : null;
            if (xmap1 != null && xmap1.getParent() != xmap0) {
              diffParent = true;
            }
          }
          // Same cell tag and no row controls on either side keeps the row. A "Negative" match
          // type alone is enough to make the method return true.
          if (!diffParent && !f1) {
            if (!StringUtils.isEmpty(sceneTxt)) {
              negativeMatched = negativeMatched || "Negative".equals(sceneTxt);
              firstCell0.setAttribute("matchType", sceneTxt);
            }
            continue;
          }
        }
        // This checks whether a custom subject picked a standard item. At most one warning is sent
        // per row, for the first non-tuple column item whose concept label equals the first-cell
        // text. Items whose description contains "附注" or that have no concept are ignored.
        if (contRowCtrl2 == null && newCtrl == null && !firstCell0.isVMergeCell() && !firstCell1Confitmed) {
          // 检测自定义科目是否误选标准科目
          if (oldCtrl != null) {
            String sub0 = CLRString.trimAll(StringHelper.getPureText(firstCell0.getInnerText()));
            for (int q = 1; q < r0.getCells().size(); q++) {
              IWordControl wcc = r0.getCell(q).getTargetControl();
              if (wcc instanceof WdContentControl) {
                MapItemType mit = mapping.getItem(wcc.getSourceTag());
                if (mit == null || mit.toString().contains("附注") || StringUtils.isEmpty(mit.getConcept()))
                  continue;
                if (mit.getParent() instanceof MapTuple)
                  continue;
                StdDocument stdDoc = StdDocument.loadDefault(this.serverContext, this._template);
                if (stdDoc != null && stdDoc.isConceptLabel(mit.getConcept(), sub0, this.getTaxonomySet())) {
                  XbrlMessage msg = new XbrlMessage("语义检测",
                      "添加自定义科目“" + firstCell0.getInnerText() + "”，选择了标准科目“" + mit.getLabel() + "”，请确认是否正确",
                      MsgLevel.Warning, null);
                  msg.setTag(this.getAxisLocation(oldCtrl));
                  this.sendMessage(msg);
                  break;
                }
              }
            }
          }
          if (!firstCell1Confitmed)
            continue;
        }
        
        // A dynamic row that the copy no longer supports loses its row controls and counts as
        // retagged, without being tagged again.
        if(!firstCell1Confitmed && rmap0 instanceof MapInfo && rmap1 == null && newMap!=null && !StringUtils.isEmpty(sceneTxt) && !tmpTable.isPermitDynamic((MapInfo)rmap0, i)){
          if(SystemUtils.IS_OS_WINDOWS)
        	 logger.info("取消动态行：" + r0.toString() + " T: " + rmap0 + " @"+tab.getTitle()); 
          r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
          retagRows++;
        }else if(firstCell1Confitmed|| singleCT|| retagCells == null || retagCells.isEmpty()  || retagCells.contains(firstCell0)){
          if(singleCT && firstCell1Confitmed ==false  && map0 instanceof MapPlaceholder && rmap1 !=null && !tab.isSingleItemBefore(i , map0.getName())){
            firstCell1Confitmed = true; // 未标单一维度
          }
          if (singleCT && !firstCell1Confitmed) {
            //两个单元格属性不一致时，不处理
            boolean notMatched = false;
            // Columns are compared from right to left, and the first difference in item mapping
            // stops the scan. A row where every column matches is not retagged.
            for (int k = r0.getCells().size() - 1; k > -1; k--) {
              WdCell wc0 = r0.getCell(k);
              WdCell wc1 = r1.getCell(k);            

              IWordControl ctrl0 = wc0!=null ? wc0.getTargetControl() : null;
              IWordControl ctrl1 = wc1!=null ? wc1.getTargetControl() : null;
              IMapInfo xmap0 = ctrl0 == null ? null : mapping.getMapping(ctrl0.getSourceTag());
              IMapInfo xmap1 = ctrl1 == null ? null : mapping.getMapping(ctrl1.getSourceTag());
              if(xmap0 instanceof MapItemType && xmap1 instanceof MapItemType){
                if(((MapItemType)xmap0).isEquals(((MapItemType)xmap1))==false){
                  notMatched = true;
                  break;
                }
              }else if(xmap0 instanceof MapItemType|| xmap1 instanceof MapItemType){
                notMatched = true;
                break;
              }
            }
            
            if(notMatched && contRowCtrl == null && contRowCtrl2!=null && map0 instanceof MapPlaceholder){
              MapPlaceholder ph0 = (MapPlaceholder)map0;
              String t0 = firstCell0.getInnerText();
              String t1 = StringHelper.getPureText(ph0.getWordText());
              String t2 = StringHelper.getPureText(firstCell0.getInnerText());
              // Text containment either way, swapped containment or a synonym match keeps the old
              // tagging.
              if(t2.contains(t1) || t1.contains(t2) || StringHelper.swapContains(t1, t2)){
                continue;
              }
              if (cache == null)
              	cache = new StringCache();
              SynonymData sd0 = new SynonymData(t0, cache, sect.getName());
              SynonymData sd1 = new SynonymData(ph0.getWordText(), cache , sect.getName());
              if(sd0.isMatch4Keep(sd1, this._template)==true)
                continue;
              // 表底合计行处理
              if(i== tab.getRows().size()-1 && "合计".equals(t1) && t2.startsWith("一年以上") ){
                continue;
              }              
              if(i== tab.getRows().size()-1 && "合计".equals(t2)){
                //表底合计
                continue;
              }              
            }else if(notMatched && contRowCtrl==null && contRowCtrl2==null && oldCtrl!=null && newCtrl!=null){            
              if(mlt!=null && r0.isDataRow() && mlt.isDataRow(oldCtrl.getSourceTag()) && mlt.isDataRow(newCtrl.getSourceTag())==false){
                continue;
              }             
              if(map0 instanceof  MapPlaceholder || (newMap instanceof MapItemType && ((MapItemType)newMap).isSerialConcept()) ){
                MapPlaceholder ph0 = (MapPlaceholder)map0;
                String t0 = firstCell0.getInnerText();
                String t1 = StringHelper.getPureText(ph0.getWordText());
                String t2 = StringHelper.getPureText(firstCell0.getInnerText());
                if(t2.contains(t1) || t1.contains(t2) || StringHelper.swapContains(t1, t2)){
                  continue;
                }
                if (cache == null)
              	    cache = new StringCache();
                SynonymData sd0 = new SynonymData(t0, cache, sect.getName());
                SynonymData sd1 = new SynonymData(ph0.getWordText(), cache , sect.getName());
                if(sd0.isMatch4Keep(sd1, this._template)){
                  continue;
                }
              }
            }
            if(notMatched==false)
              continue;
          }          
          if (newCtrl == null && contRowCtrl2 == null && firstCell0.isVMergeCell())
            continue;
          if(newMap instanceof MapPlaceholder && rmap1 == null && !tab.isSingleItemBefore(i , newMap.getName())){
            MapLogicTable mmlt = tab.getMapTable();
            MapLogicRow xmlr = mmlt!=null ? mmlt.getRowByTag(newMap.getName()) : null;
            if(xmlr != null && xmlr.isRowGroup()==false){
              continue;
            }
          }
          // In report sections whose table title contains "权益变动", the list format of the cell text
          // must equal that of the placeholder text. If it is empty or differs, the row is left
          // alone.
          if(map0!=null && newMap instanceof MapPlaceholder && sect.getTitle()!=null && sect.getTitle().contains("报表")){
        	  if(caption == null){
        		  caption = tab.getTitle();
        	  }
        	  if(caption != null && caption.contains("权益变动")){ 
	        	  MapPlaceholder ph = (MapPlaceholder)newMap;
	        	  String cellListFormat = StringHelper.getListFormat(firstCell0.getInnerText());
	        	  String placeholderListFormat = StringHelper.getListFormat(ph.getWordText());
	        	  if(StringUtils.isEmpty(cellListFormat)|| !cellListFormat.equals(placeholderListFormat)){
	        		  continue;
	        	  }
        	  }
          }
          retagRows++;
          if (singleCT)
            fixRows++;
          // Row controls are stripped first so the controls from the copy can be wrapped again
          // without nesting.
          r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
          if (contRowCtrl2 != null) {// 需要补一个行标记
            r0.wrapContentControl(contRowCtrl2.getTag(), contRowCtrl2.getTitle());
            firstCell0.setPatchTagged(true);
            ITuple tpl = rmap1 instanceof ITuple?(ITuple)rmap1:null;     
            WdLogicCell logicCell = tab.getLogicCell(i, 0); 
            // For a vertically merged top cell, the following merged rows lose their row controls
            // while their primary cell is this one. This applies when the cell address contains
            // "S1_" or when its row span equals the tuple's default rows.
            if(tpl!=null && logicCell!=null && logicCell.isVMerge()
               && logicCell.isTopCell(i , 0) && newMap!=null){
              if(StringUtils.contains(newMap.getCellAddress(), "S1_") || 
                 tpl.getDefaultRows() == StringHelper.getRowSpanFromCellAddress(newMap.getCellAddress())){
                //删去后面合并行的控件
                 for(int k = i+1; k < rc ; k++){
                   WdLogicCell xcell = tab.getLogicCell(k, 0);
                   if(xcell==null || xcell.getPrimaryCell() != firstCell0)
                     break;
                   tab.getRow(k).keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
                 }
              }
            }
            
          }
          if (newCtrl != null) {
            WdContentControl cctrl = firstCell0.wrapContentControl(newCtrl.getTag(), newCtrl.getTitle());
            firstCell0.setPatchTagged(true);
            // Other columns copy the copy's content controls by index, from column 1 on.
            for (int j = 1; j < r1.getCells().size(); j++) {// 针对其它单元格
              WdCell ws1 = r1.getCell(j);
              WdCell ws0 = r0.getCell(j);
              IWordControl ctrl0 = ws1.getTargetControl();
              if (ctrl0 instanceof WdContentControl) {
                ws0.wrapContentControl(ctrl0.getTag(), ctrl0.getTitle());
              }
            }
            
            if (!StringUtils.isEmpty(sceneTxt)) {
              firstCell0.setAttribute("matchType", sceneTxt);
              String str2 = firstCell1.getAttributeValue("matchSource");
              XbrlMessage msg = new XbrlMessage("标记修正", "单元格“" + firstCell1.getInnerText() + "”和模板中“" + str2 + "”，匹配度偏低",
                  MsgLevel.Note, null);
              msg.setTag(this.getAxisLocation(cctrl));
              this.sendMessage(msg);
            }
          }
          if (newMap != null ) {
            String scrCaption = newMap.getKeyCode(KeyActionType.ContentType);
            // An item whose select options are "_buildInISO4217" counts as currency. The copy's
            // msg attribute in the WordprocessingML main namespace is then carried over as w:msg.
            if (StringUtils.isEmpty(scrCaption) && newMap instanceof MapItemType && "_buildInISO4217".equals(((MapItemType) newMap).getSelectOptions()))
              scrCaption = "currency";
            if ("currency".equals(scrCaption) && firstCell1 != null) {
              String valuProp = firstCell1.getAttributeValue("msg", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
              if (!StringUtils.isEmpty(valuProp))
                firstCell0.setAttribute("w:msg", valuProp);
            }
          }
          if(singleCT){ //输出修正提示
            String info = null;
            if(StringUtils.isEmpty(info)&& newCtrl != null){
              if(newMap instanceof MapPlaceholder){
                MapPlaceholder mp = (MapPlaceholder)newMap;
                if(!StringUtils.isEmpty(mp.getWordText())){
                  info = mp.getWordText();
                }
              }else if(newMap instanceof MapItemType){
                info = newMap.toString();
              }
            }
            if(StringUtils.isEmpty(info) && rmap1 != null){
              info = rmap1.toString();
            }
            if(StringUtils.isEmpty(info)){
              // The loop does not break, so the rightmost column with usable text supplies info.
              for(int j = 1 ;j < r1.getCells().size() ;j ++){
                WdCell wc  = r1.getCell(j);
                IWordControl wcc = wc.getTargetControl();
                if(wcc instanceof WdContentControl){
                  String tag = wcc.getSourceTag();
                  IMapInfo mi = mapping.getMapping(tag);
                  if(mi instanceof MapPlaceholder){
                    MapPlaceholder mp = (MapPlaceholder)mi;
                    if(!StringUtils.isEmpty(mp.getWordText())){
                      info = mp.getWordText();
                    }
                  }else if(mi instanceof MapItemType){
                    info = mi.toString();
                  }
                }
              }
            }
            String info0 = null;
            if(StringUtils.isEmpty(info0)&& map0Old!=null){                
                if(map0Old instanceof MapPlaceholder){
                  MapPlaceholder mp = (MapPlaceholder)map0Old;
                  if(!StringUtils.isEmpty(mp.getWordText())){
                    info0 = mp.getWordText();
                  }
                }else if(map0Old instanceof MapItemType){
                	info0 = map0Old.toString();
                }
                if(StringUtils.isEmpty(info0)&& map0Old.getParent() instanceof ITuple){
                	info0 = map0Old.getParent().toString();
                }
              
            }
            if(StringUtils.isEmpty(info0)&& rmap0 != null){
            	info0 = rmap0.toString();
            }            
            if(caption==null)
          	  caption = tab.getTitle();      
            
            // The correction message is suppressed for total, subtotal or once-only line items
            // whose text equals info. It is also suppressed when the placeholder text equals the
            // cell text.
            boolean fit = true;
            if(tab.getMapTable()!=null && StringUtils.equals(firstCell0.getInnerText(), info)
            		&& contRowCtrl!=null && contRowCtrl2==null){  
            	Integer lineItemCount = tab.getMapTable().getLineItems().get(info);
            	if("合计".equals(info) || "小计".equals(info) || (lineItemCount!=null && lineItemCount==1)){
            		fit = false;
            	}           		
            }
            if(fit && newCtrl!=null && newMap instanceof MapPlaceholder){//内容校验
            	boolean noFit = contRowCtrl!=null && contRowCtrl2==null;  
            	MapPlaceholder mp = (MapPlaceholder)newMap;
            	String info3 = CLRString.trim(firstCell0.getInnerText());
            	String info2 = CLRString.trim(mp.getWordText());
            	if(!StringUtils.isEmpty(info2)){
            		if(info2.equals(info3)){//标记内容与单元格相同
            			fit = false;
            		}else if(noFit && !info2.contains("年")){
            			String e0 = StringHelper.getPureTextQuick(info3);
            			String e1 = StringHelper.getPureTextQuick(info2);
            			// Example: with the row control lost and no "年" in the placeholder, equal
            			// pure texts with 3 or fewer extra characters in the cell suppress the
            			// message, while 4 extra characters keep it.
            			if(e0.length()!=0 && e0.equals(e1)&& (info3.length() - e0.length())<=3 ){
            				fit = false;
            			}
            		}
            	}            		
            }
            if(fit == true){            	                          
	          StringBuilder sbf = new StringBuilder();              
	          sbf.append("行项目“").append(firstCell0.getInnerText()).append("”，修正匹配模板“");
	          sbf.append(info);
	          if(contRowCtrl2!=null){
	            sbf.append("[R]");                
	          }
	          sbf.append("”, 原匹配：“");
	          sbf.append(info0);
	          if(contRowCtrl!=null){
	            sbf.append("[R]");                
	          }
	          sbf.append("” @");
	          sbf.append(caption);
	          String str2 = sbf.toString();
	          XbrlMessage msg = new XbrlMessage("标记修正",str2,MsgLevel.Note,null);
	          if (SystemUtils.IS_OS_WINDOWS)  
	            logger.info(str2);
	          msg.setTag(this.getAxisLocation(firstCell0));
	          this.sendMessage(msg);
            }
          }
        }
      }
      // The copy leaves the document only on this normal path. The finally block only drops its
      // cached cell controls.
      tab.getParent().removeChild(tmpTable);
      // Nothing was retagged, no title was fixed and no negative match was seen, so the result is
      // false even when structChanged. A structural change still forces a rebuild of the cell
      // control cache and marks the table as retagged.
      if (retagRows == 0 && negativeMatched == false && titleRows == 0) {
        if (structChanged) {
          doc.removeCellControls(tab,true);
          tab.reset(true);
          tab.setAxisInitialized(false);  
          tab.setAttribute("retagged", "true");
          doc.cacheCellControls(tab, null, true);
        }
        return false;
      }
      doc.removeCellControls(tab,true);
      if(caption == null)
    	  caption = tab.getTitle();
      StringBuilder sbf = new StringBuilder(64);
      // Example: retagRows 3, fixRows 1 and titleRows 0 give "补标记3行，修正标记1行， @" followed by the
      // caption.
      sbf.append("补标记").append(retagRows);
      if(fixRows != 0)
        sbf.append("行，修正标记").append(fixRows);
      if(titleRows != 0)
        sbf.append("行，修正标题").append(titleRows);
      String str = sbf.append("行， @").append(caption).toString();
      tab.setAttribute("retaggingTitle", str);
      tab.reset(true);
      tab.setAxisInitialized(false);
      doc.cacheCellControls(tab, null, true);
      return true;
    } catch (Throwable t) {
      logger.error("retagging error", t);
    } finally {
      if (sect != null)
        sect.setAxisType(old);
      // The table is marked as processed only for an unfiltered pass, so a pass limited to
      // retagCells does not block a later full pass.
      if(retagCells==null || retagCells.isEmpty())
    	  tab.setAttribute("retagged", "1");
      if (tmpTable != null) {
        this._activeDocument.removeCellControls(tmpTable, true);
      }
    }
    return false;
  }

	/*
	 * Xbrl实例文档构建器
	 */
    
    /**
     * Decides whether the row mapped to type is a total row in a numbered list. An empty list
     * format on cell's text means the cell itself is unnumbered, and the answer comes from the
     * numbering of the neighbouring rows.
     */
    private boolean isListTotalRow(MapItemType type, WdCell cell, WdTable table) {
        String listFormat = StringHelper.getListFormat(cell.getInnerText());

        if (StringUtils.isEmpty(listFormat)) {
            Set<String> set = new HashSet<String>();
            set.add(type.getName());

            MapLogicTable mapTable = table.getMapTable();
            if (mapTable != null) {
                MapLogicRow rowByTag = table.getMapTable().getRowByTag(type.getName());
                if (rowByTag != null) {
                    int rowIndex = rowByTag.getRowIndex();
                    MapLogicRow row = mapTable.getRow(rowIndex - 1);
                    MapLogicCell cell1 = row != null ? row.getCell(0) : null;
                    if ((cell1 != null) && !StringUtils.isEmpty(row.getListFormat())) {
                        // Walks up from the row above this one to the first row whose list format
                        // differs. If that row is a total row of this one, the tags of the rows in
                        // between join the set, so they are checked in the Word table too.
                        for (int i = rowIndex - 1; i > -1; i--) {
                            MapLogicRow row1 = mapTable.getRow(i);
                            if (row1 != null) {
                                if (!StringUtils.equals(row.getListFormat(), row1.getListFormat())) {
                                    if (row1.isTotalRowOf(rowIndex)) {
                                        for (int i1 = i + 1; i1 < rowIndex; i1++) {
                                            MapLogicCell cell2 = mapTable.getCell(i1, 0);
                                            if (cell2 != null && cell2.getActiveMapping() != null) {
                                                set.add(cell2.getActiveMapping().getName());
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            //不知是否是合计行:

            int i = -1;
            // Only the first Word row that targets a tag in the set and carries a list format
            // decides the result, because every path after the checks returns.
            for (WdRow row : table.getRows()) {
                i++;
                WdCell cell1 = row.getCell(0);
                IWordControl targetControl = cell1.getTargetControl();
                if ((targetControl == null) || (!set.contains(targetControl.getSourceTag())))
                    continue;
                String s = cell1.getInnerText().trim();
                if (StringUtils.isEmpty(s))
                    continue;
                String listFormat1 = StringHelper.getListFormat(s);
                if (StringUtils.isEmpty(listFormat1))
                    continue;
                if (i == 0)
                    return false;

                //向上查找列表
                int i1 = i;
                // The upward scan stops before row 0. If it finds no change of format, i1 stays at
                // i rather than extending to row 1. The downward scan keeps i2 at i in the same
                // way when it reaches the end.
                for (int i2 = i - 1; i2 > 0; i2--) {
                    if (!StringUtils.equals(table.getLogicTable().getListFormat(i2), listFormat1)) {
                        i1 = i2 + 1;
                        break;
                    }
                }

                //向下查找列表
                int i2 = i;
                int size = table.getRows().size();
                for (int i3 = i + 1; i3 < size; i3++) {
                    if (!StringUtils.equals(table.getLogicTable().getListFormat(i3), listFormat1)) {
                        i2 = i3 - 1;
                        break;
                    }
                }

                // The row just above the contiguous list, i1 - 1, must be a total of rows i1 to
                // i2.
                if (table.isTotalRow(i1 - 1, i1, i2))
                    return true;
                return false;
            }
            return false;
        } else {
            boolean flag = false;
            boolean flag1 = false;
            for (WdRow row : table.getRows()) {
                WdCell cell1 = row.getCell(0);
                IWordControl targetControl = cell1.getTargetControl();
                if (targetControl == null)
                    continue;
                if (!StringUtils.equals(targetControl.getSourceTag(), type.getName()))
                    continue;
                String s = cell1.getInnerText().trim();
                if (StringUtils.isEmpty(s))
                    continue;
                String listFormat1 = StringHelper.getListFormat(s);
                if (StringUtils.isEmpty(listFormat1))
                    continue;
                if (StringUtils.equals(listFormat1, listFormat)) {
                    flag = true;
                } else
                    flag1 = true;
            }

            // No sibling with the same tag shares this cell's numbering, but at least one has a
            // different numbering, so this cell is taken as a total over them.
            if (!flag && flag1)
                return true;
            if (!flag && !flag1 && table.getMapTable() != null) {

                int indent = type.getIndent();

                MapLogicTable mapTable = table.getMapTable();
                MapLogicRow rowByTag = mapTable.getRowByTag(type.getName());
                if (rowByTag == null)
                    return false;
                int rowIndex = rowByTag.getRowIndex();
                if (rowIndex <= 0)
                    return false;
                for (int i = rowIndex - 1; i > -1; i--) {
                    MapLogicRow row = mapTable.getRow(i);
                    if (row != null) {
                        MapLogicCell cell1 = row.getCell(0);
                        if (cell1 == null)
                            return false;
                        MapInfo activeMapping = cell1.getActiveMapping();
                        if (activeMapping == null)
                            return false;
                        IAnchorControl control = activeMapping instanceof IAnchorControl ? (IAnchorControl) activeMapping : null;
                        if (control == null)
                            return false;

                        // Indents within 50 of each other count as one level. With 100 and 140 the
                        // difference is 40, so they are peers. With 300 and 100 they are not, and
                        // since 100 < 300 the walk goes on upward instead of returning false.
                        boolean flag2 = Math.abs(control.getIndent() - indent) <= 50;
                        if (!flag2 && control.getIndent() >= indent) {
                            return false;
                        }
                        boolean flag3 = false;
                        for (WdRow row1 : table.getRows()) {
                            WdCell cell2 = row1.getCell(0);
                            IWordControl targetControl = cell2.getTargetControl();
                            if (targetControl == null)
                                continue;
                            if (StringUtils.equals(targetControl.getSourceTag(), control.getName())) {
                                flag3 = true;
                                String s = cell2.getInnerText().trim();
                                if (StringUtils.isEmpty(s))
                                    continue;
                                String listFormat1 = StringHelper.getListFormat(s);
                                if (StringUtils.isEmpty(listFormat1))
                                    continue;
                                if (StringUtils.equals(listFormat1, listFormat)) {
                                    flag = true;
                                } else
                                    flag1 = true;
                            }
                        }

                        // A row above at indent 50 or less, with this row at 200 or more and the
                        // row above absent from the Word table, counts as a total.
                        if ((control.getIndent() <= 50) && (indent >= 200) && !flag3)
                            return true;
                        // When the row above is present, this is a total only if the two are peers
                        // and that row's numbering differs from this cell's and never matches it.
                        // flag and flag1 carry over from the Word-table scan and from earlier rows
                        // walked.
                        if (flag3) {
                            if (!flag2)
                                return false;
                            if (flag)
                                return false;
                            if (!flag1)
                                return false;
                            return true;
                        }
                    }
                }

                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Errors while merging footnote links are logged and not rethrown.
     */
    private void processFootnotes() {
        try {
            mergeFootnoteLinks();

        } catch (Exception e1) {
            LoggingService.Error(e1);
        }
    }

    private void mergeFootnoteLinks() {
        if (footnoteLink == null)
            return;

        List<Arc> updateArcs = null;

        for (Map.Entry<Fact, XdmElement> entry : factElements.entrySet()) {
            if (entry.getKey().getParent() != null)
                continue;

            Fact fact = null;
            XdmElement element = entry.getValue();
            for (Map.Entry<Fact, XdmElement> entry1 : factElements.entrySet()) {
                if (entry1.getKey().getParent() != element)
                    continue;
                if (!entry.getKey().getNodeName().equals(entry1.getKey().getNodeName()))
                    continue;
                if (entry.getKey().XdtEqual(entry1.getKey())) {
                    fact = entry1.getKey();
                    break;
                }
            }
            String s = "#" + entry.getKey().getId();

            if (fact != null) {
                Loc loc = null;
                // The next sibling is read before removeChild, so the walk can go on from a
                // detached node. Only the first loc whose href is "#" plus the fact id is removed.
                for (XdmNode xdmNode3 = footnoteLink.getFirstChild(); xdmNode3 != null; ) {
                    XdmNode nextSibling = xdmNode3.getNextSibling();
                    if ((xdmNode3 instanceof Loc)) {
                        Loc loc1 = ((Loc) xdmNode3);
                        if (StringUtils.equals(loc1.getHref(), s)) {
                            footnoteLink.removeChild(loc1);
                            loc = loc1;
                            break;
                        }
                    }
                    xdmNode3 = nextSibling;
                }


                if (loc != null) {
                    Arc arc = null;
                    String id = entry.getKey().getId();
                    for (XdmNode xdmNode3 = footnoteLink.getFirstChild(); xdmNode3 != null; ) {
                        XdmNode nextSibling = xdmNode3.getNextSibling();
                        if ((xdmNode3 instanceof Arc)) {
                            Arc arc1 = ((Arc) xdmNode3);
                            // This compares the arc's from attribute with the fact id, not with
                            // the removed loc's label, so an arc is retargeted only when its from
                            // value equals the fact id. Only the first matching arc is changed.
                            if ((arc1 != null) && StringUtils.equals(arc1.getFrom(), id)) {
                                arc1.setFrom(fact.getId());
                                arc = arc1;
                                break;
                            }
                        }
                        xdmNode3 = nextSibling;
                    }

                    if (arc != null) {
                        if (updateArcs == null)
                            updateArcs = new ArrayList<Arc>();

                        updateArcs.add(arc);
                    }
                }
            } else {
                //不是重复的事实
                Loc loc = null;
                for (XdmNode xdmNode3 = footnoteLink.getFirstChild(); xdmNode3 != null; ) {
                    XdmNode nextSibling = xdmNode3.getNextSibling();
                    if ((xdmNode3 instanceof Loc)) {
                        Loc loc1 = ((Loc) xdmNode3);
                        if (StringUtils.equals(loc1.getHref(), s)) {
                            footnoteLink.removeChild(loc1);
                            loc = loc1;
                            break;
                        }
                    }
                    xdmNode3 = nextSibling;
                }
                if (loc != null) {

                    String label = loc.getLabel();
                    // This branch handles a fact with no duplicate. Its loc and the first arc
                    // whose from equals that loc's label are both taken out of the footnote link.
                    for (XdmNode xdmNode3 = footnoteLink.getFirstChild(); xdmNode3 != null; ) {
                        XdmNode nextSibling = xdmNode3.getNextSibling();
                        if ((xdmNode3 instanceof Arc)) {
                            Arc arc1 = ((Arc) xdmNode3);
                            if ((arc1 != null) && StringUtils.equals(arc1.getFrom(), label)) {
                                footnoteLink.removeChild(arc1);
                                break;
                            }
                        }
                        xdmNode3 = nextSibling;
                    }
                }
            }
        }

        // Retargeting can leave several arcs with the same from, to and arcrole. The first one in
        // document order is kept and later copies are removed.
        if (updateArcs != null) {
            for (Arc arc : updateArcs) {
                Arc arc1 = null;
                for (XdmElement node : XdmHelper.getTypedChildren(footnoteLink, QNameConstants.footnoteArc)) {
                    Arc arc2 = (Arc) node;
                    if (StringUtils.equals(arc2.getFrom(), arc.getFrom())
                            && StringUtils.equals(arc2.getTo(), arc.getTo())
                            && StringUtils.equals(arc2.getArcrole(), arc.getArcrole())) {
                        if (arc1 == null)
                            arc1 = arc2;
                        else {
                            footnoteLink.removeChild(arc2);
                        }
                    }
                }
            }
        }
    }

    /**
     * The section is built by a SchemaRefInstanceBuilder on the same report and instance, and its
     * result is queued in compareTasks. Any Throwable is printed and swallowed. foreignDocument is
     * cleared on every path.
     */
    void addSectionRange(WdRange range, MapSection section, DocumentMapping mapping) {
        try {
            SchemaRefInstanceBuilder builder = new SchemaRefInstanceBuilder(_report, instance);
            builder.copyStateFrom(this);
            builder.buildSection(range, section, mapping, builder.instance);

            SectionInstance sectionInstance = new SectionInstance();
            sectionInstance.instance = builder.instance;
            sectionInstance.section = section;
            this.compareTasks.add(sectionInstance);
        } catch (Throwable e1) {
            e1.printStackTrace();
        } finally {
            this.foreignDocument = false;
        }

    }

    private void validateDynamicOcc(WdRange range, MapSection section, DocumentMapping mapping) {
        int flag1 = 0;
        StringBuilder builder=new StringBuilder();
        for (MapItemType type : section.getDynamicOccValues()) {
            List<IWordControl> controls = range.GetContentControls(type.getName());
            if (controls != null) {
                Set<String> set = new HashSet<String>();
                for (IWordControl wdContentControl : controls) {
                    String s = wdContentControl.getInnerText().trim();
                    if (!StringUtils.isEmpty(s))
                        set.add(s);
                }
                // flag1 becomes 1 once any type has a non-empty value and never returns to 0. The
                // collected messages are logged only when no type had any value.
                flag1 = flag1 != 0 || set.size() > 0 ? 1 : 0;
                if (set.size() > 1) {
                    builder.append("动态OCC冲突：" + type.toString() + set.size() + "个不同取值.");
                    builder.append("\n\r");
                }
                else if(set.size()==0){
                    builder.append("动态OCC缺失： " + type.toString() + set.size() + "个不同取值.");
                    builder.append("\n\r");
                }

                // 取第一个非空值作为参数，设置后结束
                for (String s : set) {
                    if (StringUtils.isEmpty(type.getConcept()))
                        continue;
                    setParameter(type.getConcept(), (Object) s);
                    return;
                }
            }
        }
        if(flag1==0)
            logger.error(builder.toString());

    }

    /**
     * Mapping, report, groupsById and the other references are shared with the source builder. The
     * new builder then loads the mapping and prepares against its own instance.
     */
    void copyStateFrom(XbrlInstanceBuilder builder) {
        this.validateResult3 = builder.validateResult3;
        _activeDocument = builder._activeDocument;
        addTagAttribute = builder.addTagAttribute;
        qnameDefaultCurrency = builder.qnameDefaultCurrency;
        groupsById = builder.groupsById;
        forceReload = builder.forceReload;
        baseName = builder.baseName;
        _report = builder._report;
        setDefaultIdentifier(builder.getDefaultIdentifier());
        setDefaultScheme(builder.getDefaultScheme());
        setPeriodStartDate(builder.getPeriodStartDate());
        setPeriodEndDate(builder.getPeriodEndDate());
        setDefaultCurrencyCode(builder.monenyCode);

        mapping = builder.mapping;

        extendBuilder = builder.getExtendBuilder();
        tupleCountValidator = new TupleCountValidator(this);

        // The namespace attributes are set on the instance before loadMapping and prepare run.
        if (addTagAttribute) {
            instance.setAttribute("xmlns:gbc", "http://www.gbicc.net");
        }
        instance.setAttribute("xmlns:w", "http://www.i-moss.net/word/layout");

        loadMapping(mapping);
        prepare();

        sectionCustomInfo = new SectionCustomInfo(mapping, serverContext, this);
        // A failure while building the serial item context is printed and swallowed, so the rest
        // of the copied state stays in place.
        try {
            serialContext = new SerialItemContext(_activeDocument, this);
            serialContext.prepareHotfix(_template);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Takes the mapping-level value checks into this builder and declares the mapping's namespaces
     * on the instance.
     */
    private void loadMapping(DocumentMapping docMapping) {
        this.checkMonetaryWarning = docMapping.getMaxMonetaryValue().compareTo(BigDecimal.ZERO) > 0;
        this.checkIntegerLength = (docMapping.getMaxMonetaryIntLength() >= 14);
        this.checkItemMaxValue = docMapping.isCheckItemMaxValue();
        for (NamespaceDeclare f : docMapping.getNamespaceDeclares()) {
            if (f.IsEmpty())
                continue;
            instance.setAttribute(StringUtils.isEmpty(f.Prefix) ? "xmlns" : "xmlns:" + f.Prefix, f.NamespaceURI);
        }
    }

    /**
     * Creates the default contexts and the standard units in this builder's instance.
     */
    private void prepare() {
        initContextIds(mapping);
        this.initStandardUnits();
    }

    /**
     * Adds one to the table count of the type's true section without adding a value.
     */
    private void countTrueSection(MapItemType type) {
        MapSection trueSection = type.getTrueSection();
        if (trueSection != null) {
            addCount(trueSection.getName(), 0, 1, null);
        }
    }

    /**
     * rowIndex accumulates countDelta, the number of values, and columnIndex accumulates
     * tableDelta, the table or row count. element is replaced only by a non-null argument, so the
     * latest one given wins.
     */
    private void addCount(String name, int countDelta, int tableDelta, XdmElement element) {
        if (cellMap == null)
            cellMap = new HashMap<String, ElementSpan>();

        ElementSpan span = cellMap.get(name);
        if (span == null) {
            ElementSpan newSpan = new ElementSpan();
            newSpan.rowIndex = countDelta;
            newSpan.columnIndex = tableDelta;
            cellMap.put(name, newSpan);
            if (element != null)
                newSpan.element = element;
        } else {
            span.rowIndex += countDelta;
            span.columnIndex += tableDelta;
            if (element != null) {
                span.element = element;
            }
        }
    }

    @Override
    void initialize() {
        if (cellMap == null)
            cellMap = new HashMap<String, ElementSpan>();

        // A section that counted values but no table rows is treated as having as many table rows
        // as values. For example, rowIndex 3 with columnIndex 0 becomes columnIndex 3.
        for (ElementSpan c1 : cellMap.values()) {
            if ((c1.columnIndex == 0) && (c1.rowIndex > 0)) {
                c1.columnIndex = c1.rowIndex;
            }
        }

        for (IMapInfo mapInfo : mapping.getMapItems()) {
            if (!(mapInfo instanceof MapSection))
                continue;
            MapSection section = (MapSection) mapInfo;
            if (!section.getEffectivemandatory().isCheck())
                continue;

            if(section.isNoExport())
                continue;

            //存在：有一个数值
            boolean flag = false;
            // A section is satisfied if it recorded at least one value or has no value items at
            // all.
            ElementSpan c1 = cellMap.get(mapInfo.getName());
            if (c1 != null && c1.rowIndex > 0)
                flag = true;
            if (!flag) {
                if (!section.hasValueItem(true)) {
                    flag = true;
                }
            }

            //存在：表格中， 有数据行或者值
            boolean flag1 = (c1 != null) && (c1.columnIndex > 0);

            String primarySection = section.getPrimarySection();
            // With no values and no table, a section tied to a primary section is still satisfied
            // if any option of that primary has values or a repeat-count parameter of "0". Braces
            // are stripped before the parameter is looked up.
            if (!flag && !StringUtils.isEmpty(primarySection) && !flag1) {
                List<String> options = mapping.getSectionOptions(primarySection);
                if (options != null) {
                    for (String s : mapping.getSectionOptions(primarySection)) {
                        ElementSpan c2 = cellMap.get(s);
                        if (c2 != null && c2.rowIndex > 0) {
                            flag = true;
                            break;
                        }

                        MapSection sesion = mapping.getSesion(s);
                        if (sesion != null) {
                            if (!StringUtils.isEmpty(sesion.getRepeatCount())) {
                                String s1 = sesion.getRepeatCount();
                                s1 = StringUtils.replace(s1, "{", "");
                                s1 = StringUtils.replace(s1, "}", "");
                                s1 = s1.trim();
                                XmtParameter parameter = _template.getParameter(s1);
                                if (parameter != null && StringUtils.equals("0", parameter.getValue())) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    System.out.println("primary not found options:" + primarySection);
                }

                // Table rows recorded by a different option also satisfy the section.
                if (!flag && options != null) {
                    boolean f3 = false;
                    for (String s : mapping.getSectionOptions(primarySection)) {
                        ElementSpan c2 = cellMap.get(s);
                        if (c2 == c1 || c2 == null || c2.columnIndex <= 0)
                            continue;
                        f3 = true;
                        break;
                    }
                    if (f3) {
                        flag = true;
                    }
                }


                if (!flag && options != null) {
                    for (String s : mapping.getSectionOptions(primarySection)) {
                        IMapInfo optionSect1 = mapping.getMapping(s);
                        if ((optionSect1 instanceof MapSection) && (optionSect1 != section)) {
                            MapSection mapSection = (MapSection) optionSect1;
                            if ((mapSection.getChildren() != null) && (mapSection.getChildren().size() != 0)) {
                                if (!flag) {
                                    if (StringUtils.equals(primarySection, s)) {
                                        String optionRepeatCount = mapSection.getRepeatCount();
                                        optionRepeatCount = StringUtils.replace(optionRepeatCount, "{", "");
                                        optionRepeatCount = StringUtils.replace(optionRepeatCount, "}", "");
                                        optionRepeatCount = CLRString.trimAll(optionRepeatCount);

                                        XmtParameter parameter = StringUtils.isEmpty(optionRepeatCount) ? null : _template.getParameter(optionRepeatCount);
                                        if (parameter != null) {
                                            int n1 = Int32.parse(parameter.getValue(),1);
                                            if (n1 == 0) {
                                                flag = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Any other option section with no children satisfies this
                                // section.
                                flag = true;
                                break;
                            }
                        }
                    }
                }
            }

            // With a merge display option tag, the section is skipped without a message unless
            // exactly one control of that name exists.
            if (!flag && !StringUtils.isEmpty(section.getMergeDisplayOptionTag())) {
                List<IWordControl> contentControls = _activeDocument.getContentControlsFromName(section.getMergeDisplayOptionTag());
                if ((contentControls == null) || (contentControls.size() == 0))
                    continue;

                if (contentControls.size() != 1) {
                    continue;
                }
            }

            if (flag == false) {
                //是否需要删除？
                if (!shouldRemoveSection(c1, section)) {
                    //标题中没有定义项目的，就不验证了
                    boolean flag3 = false;
                    // Items whose concept contains DanWei or BiZhong, and Scale or Measure
                    // cells, do not count. A section holding only such items gets no message.
                    for (MapItemType type : section.getAllTypedInfo(MapItemType.class)) {
                        String concept = type.getConcept();
                        if (concept != null && (concept.contains("DanWei") || concept.contains("BiZhong")))
                            continue;
                        switch (type.getCellType()) {
                            case Scale:
                            case Measure:
                                continue;
                        }
                        flag3 = true;
                        break;
                    }


                    if (flag3 && !StringUtils.isEmpty(section.getTitle()) && !section.hasKeyAction(KeyActionType.DefaultHidden)) {
                        // In an unlocked table, items with cell addresses none of which resolve
                        // under the recorded element are skipped. This applies only when the
                        // section has no MapItemType lacking a cell address.
                        if (section.getLockTable() == TableLockType.Unlock && c1 != null) {
                            XdmElement element = c1.element;
                            if (element != null) {
                                boolean flag2 = false, flag5 = false, flag6 = false;
                                List contents = section.getAllTypedInfo(MapInfo.class);
                                for (int i = 0; i < contents.size(); i++) {
                                    MapInfo mapInfo2 = (MapInfo) contents.get(i);
                                    if (!StringUtils.isEmpty(mapInfo2.getCellAddress())) {
                                        flag2 = true;
                                        IWordControl control = _activeDocument.getContentControlFromName(mapInfo2.getName(), element);
                                        if (control != null) {
                                            flag5 = true;
                                            break;
                                        }
                                    } else {
                                        if (mapInfo2 instanceof MapItemType)
                                            flag6 = true;
                                    }
                                }
                                if (flag2 && !flag5 && !flag6)
                                    continue;
                            }
                        }


                        // A section whose mandatory type is True reports an error, and any other
                        // checked section reports a warning.
                        MsgLevel level = section.getMandatory() == MandatoryType.True ? MsgLevel.Error : MsgLevel.Warning;
                        String s = "请填写章节“" + section.getTitle() + "”中的内容";
                        XbrlMessage message = new XbrlMessage("MUST", s, level, null);
                        sendMessage(message, false);
                    }
                }
            }
        }
    }

	@SuppressWarnings("unused")
	private boolean shouldRemoveSection(ElementSpan span, MapSection section) {
		// Any one hiding rule is enough to remove the section.
		if (isDomControlHidden(span, section) || isSingleControlHidden(span, section)
				|| isComboControlHidden(span, section))
			return true;

		return false;
	}

	private boolean isSingleControlHidden(ElementSpan span, MapSection section) {
		if (section == null)
			return false;

		if (span == null) {
			// When the section's own control exists by name, this check yields false and the
			// DOM-based check decides instead.
			List<?> ctrlList = _activeDocument.getContentControlsFromName(section.getName());
			// 如果按名称无法查找到控件，则需要按映射清单遍历处理
			if (ctrlList != null && ctrlList.size() > 0)
				return false;
		}

		String name = section.getName();
		MapItemType controlItem = getMapping().getControllRangeByEnd(name);

		if (controlItem == null && !StringUtils.isEmpty(section.getPrimarySection())) {
			List<String> optionNames = getMapping().getSectionOptions(section.getPrimarySection());
			if (optionNames != null)
				for (String optionName : optionNames) {
					controlItem = getMapping().getControllRangeByEnd(optionName);
					if (controlItem != null)
						break;
				}
		}
		{
			String keyCode = section.getKeyCode(KeyActionType.RemoveSection);
			if (!StringUtils.isEmpty(keyCode)) {
				XmtParameter param = getActiveTemplate().getParameter(keyCode);
				if (param != null && param.valueAsBoolean())
					return true;
			}
		}
		{
			String keyCode = section.getKeyCode(KeyActionType.NotRemoveSection);
			if (!StringUtils.isEmpty(keyCode)) {
				XmtParameter param = getActiveTemplate().getParameter(keyCode);
				if (param != null && !param.valueAsBoolean())
					return true;
			}
		}
		{
			// 删重复段落
			String exp = section.getRepeatCount();
			if (!StringUtils.isEmpty(exp)) {
				// The repeat count names a parameter in braces, for example "{N}" looks up "N".
				// Unparseable text also parses to 0, so it removes the section like an explicit
				// zero.
				String key = StringUtils.replace(StringUtils.replace(exp, "{", ""), "}", "");
				XmtParameter param = getActiveTemplate().getParameter(key);
				if (param != null) {
					int count = Int32.parse(param.getValue(), 0);
					if (count == 0)
						return true;
				}
			}
		}
		{
			// 重复模块处理
			String bookmark = section.getRepeatableBookmark();
			// A repeatable section is removed unless another section with the same bookmark still
			// has a control in the document.
			if (!StringUtils.isEmpty(bookmark)) {
				boolean found = false;
				for (IMapInfo mi : mapping.getChildren()) {
					MapSection section1 = (mi instanceof MapSection) ? (MapSection) mi : null;
					if (section1 == null || section1 == section)
						continue;

					if (!StringUtils.equals(bookmark, section1.getRepeatableBookmark()))
						continue;

					if (_activeDocument.getContentControlFromName(section1.getName()) != null) {
						found = true;
						break;
					}
				}

				if (!found)
					return true;
			}
		}

		if (controlItem == null)
			return false; // 没有映射行

		try {
			WordDocument doc = _activeDocument;
			ContentOutControlInfo controlInfo = new ContentOutControlInfo();
			GenericMutable<BigDecimal> range1 = new GenericMutable<>();
			List<?> ctrlList = doc.getContentControlsFromName(controlItem.getName());

			// The controlling control was removed from the template, so the controlled section
			// goes with it.
			if (ctrlList == null || ctrlList.size() == 0)
				return true; // 模板中删除了控件，应该将对应段落也连带删除

			if (ctrlList == null || ctrlList.size() != 1)
				return false;

			IWordControl ctrl = (IWordControl) ctrlList.get(0);

			if (ctrl == null)
				return false;

			String ctrlValue = readControlValue(ctrl, null, controlInfo, controlItem);
			ctrlValue = formatValue2(ctrl, ctrlValue, controlItem, null, range1);
			int optionCount = controlItem.getOptionCount();
			if (optionCount == 0)
				return false; // 文本控件没有选项

			boolean checked = ctrl.getInnerText().contains("√");
			for (CRange range : controlItem.getCRanges()) {
				// An empty prevalue matches "false" for two-option controls and "NA" for
				// three-option controls. Otherwise the formatted value must equal the prevalue
				// exactly.
				boolean valid = StringUtils.isEmpty(range.getPrevalue())
						? (optionCount == 2 && (StringUtils.equals(ctrlValue, "false")))
								|| (optionCount == 3 && (StringUtils.equals(ctrlValue, "NA")))
						: StringUtils.equals(range.getPrevalue(), ctrlValue);
				// A value expression overrides the prevalue match. Without a leading "=" and with
				// exactly two options, the result is inverted.
				if (!StringUtils.isEmpty(range.getValueExpression())) { // Condition
					Boolean valid1 = evaluateValueExpression(range, ctrlValue, checked);
					if (valid1 == null)
						continue;
					valid = valid1.booleanValue();
					// 不是表达式的情况下,只有2个选项的情况下,条件才是否,否则条件是
					if (!range.getValueExpression().startsWith("=") && optionCount == 2)
						valid = !valid;
				}

				// With a single range, its type alone decides: Delete hides when the condition
				// holds, and any other type hides when it does not.
				if (controlItem.getCRanges().length == 1) {
					if (range.getCType() == CRangeType.Delete)
						return valid;

					return !valid;
				}

				// 扩展存在同一选项控制不同数据块的情况，d1c1c2c1d2
				int order = section.getOrder(true);
				IMapInfo startInfo = mapping.getMapping(range.getStartName());
				IMapInfo endInfo = mapping.getMapping(range.getEndName());

				// With several ranges, only a range whose start..end order covers this section
				// decides. If either end is unmapped, only a matching range decides.
				if (startInfo != null && endInfo != null) {
					if (startInfo.getOrder(true) <= order && order <= endInfo.getOrder(true)) {
						if (range.getCType() == CRangeType.Delete)
							return valid;

						return !valid;
					}
				} else if (valid) {
					if (range.getCType() == CRangeType.Delete)
						return valid;

					return !valid;
				}
			}
		} catch (Throwable e) {
			logger.error("is single shifou control 2", e);
		}
		return false;
	}

	/**
	 * The section must not be null here. Exceptions are logged and treated as not hidden.
	 */
	private boolean isComboControlHidden(ElementSpan span, MapSection section) {
		String name = section.getName();
		IComboBoxControlRange[] controls = mapping.getControllRangeByEnd2(name);

		if (controls == null && !StringUtils.isEmpty(section.getPrimarySection())) {
			List<String> optionNames = mapping.getContentOptions(section.getPrimarySection());
			if (optionNames != null)
				for (String optionName : optionNames) {
					controls = mapping.getControllRangeByEnd2(optionName);
					if (controls != null)
						break;
				}
		}
		if (controls == null)
			return false;

		try {
			for (IComboBoxControlRange controlItem : controls) {
				WordDocument doc = _activeDocument;
				ContentOutControlInfo controlInfo = new ContentOutControlInfo();
				List<?> ctrlList = doc.getContentControlsFromName(controlItem.getName());

				if (ctrlList == null || ctrlList.size() != 1)
					continue;

				IWordControl ctrl = (IWordControl) ctrlList.get(0);

				if (ctrl == null)
					continue;

				GenericMutable<BigDecimal> range1 = new GenericMutable<>();
				String ctrlValue;
				MapItemType tmpMapItem = controlItem instanceof MapItemType ? (MapItemType) controlItem : null;
				MapPlaceholder ph = controlItem instanceof MapPlaceholder ? (MapPlaceholder) controlItem : null;
				// 控件净值
				ctrlValue = tmpMapItem != null ? readControlValue(ctrl, null, controlInfo, tmpMapItem)
						: ph != null ? getDisplayValue(ctrl, ph) : null;
				// 控制值
				final String controlValue = tmpMapItem != null
						? formatValue2(ctrl, ctrlValue, tmpMapItem, null, range1)
						: ctrlValue;

				// 复选框控件：按勾选状态决定保留或删除
				if (tmpMapItem != null && (tmpMapItem.getControlType() == ControlType.SingleCheckbox
						|| tmpMapItem.getControlType() == ControlType.CustomCheckbox)) {
					for (CRange cran : controlItem.getCRanges()) {
						String controlExp = cran.getValueExpression();
						if (StringUtils.isEmpty(controlExp) || !controlExp.startsWith("="))
							continue;
						int itmValue = 0;
						MutableString checkedValue = new MutableString();
						boolean checked;
						// "=$checked" reads the check mark from the control's range text. Other
						// expressions need a checked value resolved for the range, or the range is
						// skipped.
						if ("$checked".equals(controlExp.substring(1).trim()))
							checked = ctrl.getRange().getText().contains("√");
						else if (tryGetCheckedValue(cran, tmpMapItem, ctrl, checkedValue))
							checked = XmlBoolean.valueOf(checkedValue.value);
						else
							continue;
						// Unchecked with Preserve, or checked with Delete, hides the section.
						if (!checked && cran.getCType() == CRangeType.Preserve) {
							return true;
						} else if (checked && cran.getCType() == CRangeType.Delete) {
							return true;
						}
					}
				}

				int optionCount = MapInfo.getOptionCount(controlItem);
				if (optionCount == 0)
					continue;

				// Any prevalue match on any range hides the section, whatever the range type or
				// position.
				for (CRange cran : controlItem.getCRanges()) {
					if (StringUtils.isEmpty(cran.getPrevalue())
							? (optionCount == 2 && (StringUtils.equals(controlValue, "false")))
									|| (optionCount == 3 && (StringUtils.equals(controlValue, "NA")))
							: StringUtils.equals(cran.getPrevalue(), controlValue))
						return true;
				}

				for (CRange cran : controlItem.getCRanges()) {
					// 解析存在2种类型Single(Same) Contain("Prevalue")

					String targetValue = controlValue;

					IMapInfo startInfo = mapping.getMapping(cran.getStartName());
					IMapInfo endInfo = mapping.getMapping(cran.getEndName());

					List<IMapInfo> allRange = null;
					if (startInfo != null && endInfo != null)
						allRange = MapInfo.getStartToEndRange(mapping, startInfo, endInfo);

					if (allRange != null && allRange.contains(section)) {
						Boolean isValid = null;

						if (!StringUtils.isEmpty(cran.getPrevalue()) && cran.getPrevalue().contains("Contains(")) {
							// "Contains(x)" is reduced to x by taking the text after the first "("
							// and dropping the last character. For example, "Contains(abc)" gives
							// "abc".
							String t1 = cran.getPrevalue().substring(cran.getPrevalue().indexOf("(") + 1);
							String t2 = t1.substring(0, t1.length() - 1);
							isValid = targetValue != null && targetValue.contains(t2);
						} else if (!StringUtils.isEmpty(cran.getPrevalue())) {
							isValid = StringUtils.equals(cran.getPrevalue(), targetValue);
						} else if ("false".equals(targetValue)) {
							isValid = true; // 空是否 Checkbox
						}

						if (isValid == null)
							continue;

						// A match hides Delete ranges, and a non-match hides Preserve ranges.
						// Ranges that do not cover this section are ignored.
						boolean valid = (isValid.booleanValue() && cran.getCType() == CRangeType.Delete)
								|| (!isValid.booleanValue() && cran.getCType() == CRangeType.Preserve);

						if (valid)
							return true;
					}
				}
			}
		} catch (Exception e) {
			logger.error("is single shifou control 2", e);
		}
		return false;
	}

	// 表达式求值
	private Boolean evaluateValueExpression(CRange range, String ctrlValue, boolean checked) {
		try {
			// 使用表达式控制隐藏行范围
			String exp = range.getValueExpression();
			CompiledExpression compiled = Parser.Compile(exp.startsWith("=") ? exp.substring(1) : exp);
			if (compiled == null) {
				logger.warn("无效表达式：" + range.getValueExpression());
				return null;
			}
			boolean ok = true;
			ExecutionContext ctx = new ExecutionContext();

			for (String name : compiled.getMapItems()) {
				MapItemType mit = mapping.getItem(name);
				if (mit != null) {
					List<?> ctrlList = _activeDocument.getContentControlsFromName(name);
					int ctrlCount = ctrlList.size();
					if (ctrlCount == 0) {
						logger.warn("控件未找到：" + mit.toString());
						ok = false;
						break;
					} else if (ctrlCount == 1) {
						// A mapped item is read from its only control. Numeric text becomes
						// BigDecimal so comparisons are numeric, and other text is kept as a
						// string.
						String itemValue = getControlValue((IWordControl) ctrlList.get(0));
						BigDecimal d1 = Decimal.parse(itemValue);
						if (d1 != null)
							ctx.setVariable(name, d1);
						else
							ctx.setVariable(name, itemValue);
					} else {
						ok = false;
					}
				} else {
					if ("valueItem".equals(name) || "itemValue".equals(name)) {
						BigDecimal d1 = Decimal.parse(ctrlValue);
						if (d1 != null)
							ctx.setVariable(name, d1);
						else
							ctx.setVariable(name, ctrlValue);
					} else if ("checked".equals(name)) {
						// The checkbox state is passed as the strings "true"/"false", not as a
						// boolean.
						ctx.setVariable(name, checked ? "true" : "false");
					} else {
						if (_template != null) {
							boolean num1 = true;
							if ("REPORT_TYPE".equals(name)) {
								ctx.setVariable(name, _template.getReportType());
							} else if ("REPORT_END_DATE".equals(name)) {
								ctx.setVariable(name, _template.getInstance().getContexts().getReportEndDate());
							} else if ("ENTITY_CODE".equals(name)) {
								ctx.setVariable(name, _template.getInstance().getContexts().company);
							} else if ("REPORT_DISC_DATE".equals(name)) {
								ctx.setVariable(name, _template.getReportDiscDate());
							} else {
								if (!_template.getParameters().isEmpty()) {
									XmtParameters ps = _template.getParameters().get(0);
									XmtParameter p = ps.getParameter(name);
									if (p != null)
										ctx.setVariable(name, p.getValue());
									else
										num1 = false;
								}
							}
							if (num1)
								continue;
						}
						logger.warn("表示引用无效变量： $" + name);
						ok = false;
						break;
					}
				}
			}

			if (ok) {
				RpnOperand op = compiled.execute(ctx);
				if (op != null) {
					// True means boolean-true text or numeric 1. False means numeric 0 or valid
					// boolean-false text.
					if (XmlBoolean.valueOf(op.getStrValue()) || op.getNumValue() == 1)
						return true; // case +
					else if (op.getNumValue() == 0
							|| (XmlBoolean.isValid(op.getStrValue()) && !XmlBoolean.valueOf(op.getStrValue())))
						return false; // case -

					op.getStrValue();
				} else {
					return false;
				}
			}
		} catch (Throwable e) {
			logger.error("Eval ControlRange.ValueExpression " + range.getValueExpression(), e);
		}

		return null;
	}

	private boolean isDomControlHidden(ElementSpan span, MapSection section) {
		if (section == null)
			return false;

		// The element comes from the span, or else from the section's control found by name, which
		// must be unique.
		XdmElement element = (span != null ? span.element : null);

		if (span == null) {
			List<?> ctrlList = _activeDocument.getContentControlsFromName(section.getName());
			if (ctrlList == null || ctrlList.size() == 0) {
				return false;
			} else if (ctrlList == null || ctrlList.size() != 1) {
				return false;
			}
			element = ((IWordControl) ctrlList.get(0)).getDom();
		}

		if (element == null)
			return false;

		try {
			WordDocument doc = element.getOwnerDocument() instanceof WordDocument
					? (WordDocument) element.getOwnerDocument() : null;
			WordDocument doc1 = doc != null ? doc : _activeDocument;
			ContentOutControlInfo controlInfo = new ContentOutControlInfo();
			GenericMutable<BigDecimal> range1 = new GenericMutable<>();

			List<XdmElement> children = XdmHelper.GetTypedChildren(element, "sdt");

			// The element must hold exactly one direct sdt child that is a content control mapped
			// to an item with control ranges.
			if (children == null || children.size() != 1)
				return false;

			XdmElement ctrlElement = children.get(0);
			IWordControl ctrl = ctrlElement instanceof WdContentControl ? (WdContentControl) ctrlElement : null;

			if (ctrl == null)
				return false;

			IMapInfo mi = mapping.getMapping(ctrl.getDom());
			if (!(mi instanceof MapItemType))
				return false;

			MapItemType controlItem = (MapItemType) mi;

			CRange[] cranges = controlItem.getCRanges();
			if (cranges == null || cranges.length == 0)
				return false; // 没有映射行

			String ctrlValue = readControlValue(ctrl, null, controlInfo, controlItem);
			// Both the prevalue match and the expression use the formatted text, not the raw
			// control value.
			String ctrlTextValue = formatValue2(ctrl, ctrlValue, controlItem, null, range1);

			boolean checked = ctrl.getInnerText().contains("√");
			int optionCount = controlItem.getOptionCount();
			if (optionCount == 0)
				return false; // 文本控件没有选项

			for (CRange range : cranges) {
				boolean result = StringUtils.isEmpty(range.getPrevalue())
						? (optionCount == 2 && (StringUtils.equals(ctrlTextValue, "false")))
								|| (optionCount == 3 && (StringUtils.equals(ctrlTextValue, "NA")))
						: StringUtils.equals(range.getPrevalue(), ctrlTextValue);

				if (!StringUtils.isEmpty(range.getValueExpression())) { // Condition
					Boolean r1 = evaluateValueExpression(range, ctrlTextValue, checked);
					if (r1 == null)
						continue;

					result = r1.booleanValue();

					if (!range.getValueExpression().startsWith("=") && optionCount == 2)
						result = !result;
				}

				CRangeType crt = range.getCType();

				if (controlItem.getCRanges().length == 1) {
					if (crt == CRangeType.Delete)
						return result;
					else
						return !result;
				} else {
					// 扩展存在同一选项控制不同数据块的情况，d1c1c2c1d2
					int order = section.getOrder(true);
					IMapInfo startInfo = mapping.getMapping(range.getStartName());
					IMapInfo endInfo = mapping.getMapping(range.getEndName());

					if (startInfo != null && endInfo != null) {
						if (startInfo.getOrder(true) <= order && order <= endInfo.getOrder(true)) {
							if (crt == CRangeType.Delete)
								return result;
							else
								return !result;
						}
					} else {
						if (result) {
							if (crt == CRangeType.Delete)
								return result;
							else
								return !result;
						}
					}
				}

			}

		} catch (Throwable e) {
			logger.error("is single shifou control", e);
		}
		return false;
	}

	// 将嵌套的同名元组展开到父节点下，并把原元组的其余子节点复制到各展开的元组中
	private void flattenTuple(DocumentMapping mapping, MapSection section, XdmElement element) {
		XbrlConcept tupleConcept = this.getTaxonomySet().getConcept(section.getTupleConcept());
		// Flattening applies only when the element is itself the section's tuple concept. For
		// example, parent > T(a, b, T1, T2) becomes parent > T1(..., a, b), T2(..., a, b), with
		// copies of a and b appended after each tuple's own children.
		if (tupleConcept == null || !tupleConcept.getQName().equals(element.getNodeName()))
			return;

		List<XdmElement> children = XdmHelper.getTypedChildren(element, element.getNodeName());
		if (children == null || children.size() == 0)
			return;

		XdmElement parent = (XdmElement) element.getParent();

		for (XdmElement child : children) {
			XdmElement current = child;

			// Climb to the ancestor that sits directly under the element. The whole branch then
			// moves before the element, which keeps the document order of the expanded tuples.
			while (current.getParent() != element) {
				current = current.getParent();
			}
			parent.insertBefore(current, element);
		}

		// Once the moved branches are gone, only the shared children stay under the element. They
		// are copied below, so the element must stay detached but readable until the copy loop
		// ends.
		parent.removeChild(element);
		if (element instanceof Fact)
			this.removeFact((Fact) element);

		XdmDocument doc = element.getOwnerDocument();
		for (XdmElement child : children) {
			for (XdmElement tmpN : element.elements()) {
				try {
					// Each expanded tuple gets its own deep copy, registered as a fact so the
					// builder's fact list matches the tree.
					XdmNode n1 = doc.importNode(tmpN, true);
					child.appendChild(n1);
					if (n1 instanceof Fact)
						this.addFact((Fact) n1);
				} catch (DataModelException e) {
					logger.error("clone node", e);
				}
			}
			if (child instanceof Fact) {
				XbrlHelper.normalizeTuple((Fact) child);
			}
		}

		// The originals left under the detached element are no longer in the instance, so they are
		// unregistered after copying.
		for (XdmElement element1 : element.elements()) {
			if (element1 instanceof Fact)
				this.removeFact((Fact) element1);
		}
	}

	private MutableString cleanHolder = new MutableString();

	/**
	 * Returns true only when a fact is built and appended. It returns false when the item is
	 * deferred, optional and empty, unnamed, or has an unknown concept.
	 */
	@Override
	boolean applyTypeValue(String orignValue, String name, IWordControl control, MapItemType item, XdmElement po,
			XmtSelect sel, MatchResult res) {
		ContentOutControlInfo contentOutInfo = new ContentOutControlInfo();
		// Right-extending virtual tuples in a table are deferred. The first item of a tuple/table
		// pair registers it in pendingTuples, and later items of the same pair are skipped, so
		// neither builds a fact here. A pair with no owner table falls through and is built
		// normally.
		if ((item.getParent() instanceof MapTuple || !StringUtils.isEmpty(item.getParentConcept()))
				&& control != null && !StringUtils.isEmpty(item.getParentConcept())) {
			VirtualTuple virtualTuple = item.lookupVirtualTuple(item.getParentConcept());
			if (virtualTuple != null && virtualTuple.getOrientation() == ExtendDirection.Right) {
				WdTable table = control.getOwnerTable();
				TupleTable b1 = new TupleTable(virtualTuple, control.getOwnerTable());
				if (pendingTuples.containsKey(b1)) {
					return false;
				}
				if (table != null) {
					pendingTuples.put(b1, b1);
					return false;
				}
			}
		}

		XdmElement po2 = po == null ? this.instance : po;

		XbrlConcept concept2 = !StringUtils.isEmpty(item.getParentConcept())
				? getTaxonomySet().getConcept(item.getParentConcept()) : null;
		// The row group tuple is used only when the current parent is not already the
		// parent-concept tuple. It is re-parented under po2 unless it already sits under an
		// element of that name, and then becomes the parent.
		if (concept2 == null || !concept2.getQName().equals(po2.getNodeName())) {
			if (!StringUtils.isEmpty(item.getRowGroupTuple())) {
				XbrlConcept concept3 = getTaxonomySet().getConcept(item.getRowGroupTuple());
				WdCell owner = control != null ? control.getTargetCell() : null;
				if (concept3 != null && owner != null) {
					WdRow row = owner.getRow();
					if (row != null) {
						Fact t2 = row.getTuple(concept3.getQName());
						if (!po2.getNodeName().equals(concept3.getQName())) {
							if (t2 != null) {
								if (t2.getParent() == null || !t2.getParent().getNodeName().equals(po2.getNodeName())) {
									po2.appendChild(t2);
								}
								po2 = t2;
							}
						}
					}
				}
			}
		}

		if (!StringUtils.isEmpty(item.getColGroupTuple())) {
			XbrlConcept concept4 = getTaxonomySet().getConcept(item.getColGroupTuple());
			if (concept4 != null) {
				WdCell c0 = control != null ? control.getTargetCell() : null;
				if (c0 != null) {
					WdTable table1 = c0.getOwnerTable();
					if (table1 != null) {
						// The matrix is normalized first so that logicColumnIndex maps a merged
						// cell to its logical column. A result of -1 means the column tuple is
						// skipped.
						table1.normalizeMatrix();
						int i2 = table1.logicColumnIndex(c0);
						if (i2 != -1) {
							Fact f2 = table1.getColumn(i2).GetTuple(concept4.getQName());
							if (f2 != null) {
								if (f2.getParent() == null
										|| !f2.getParent().getNodeName().equals(po2.getNodeName())) {
									po2.appendChild(f2);
								}
								po2 = f2;
							}
						}
					}
				}
			} else {
				// The missing concept is reported, but the fact is still built under the current
				// parent.
				reportMissingElement(item.getColGroupTuple(), item.getName());
			}
		}
		XbrlConcept concept = null;
		if (item.isSerialConcept() && control != null && serialContext != null) {
			XbrlConcept concept5 = serialContext.GetConcept(control);
			if (concept5 != null) {
				concept = concept5;
			}
		}
		// An extend concept overrides the mapped one. Clearing the name forces the extension
		// concept to be built below.
		if (item.getExtendConcept() != null) {
			item.setConcept(null);
			name = null;
		}
		if (StringUtils.isEmpty(name) && item.getExtendConcept() != null) {
			XbrlConcept concept6 = getExtendBuilder().BuildConcept(item.getExtendConcept(), item);
			if (concept6 != null) {
				name = concept6.getPrefixedName();
			}
		}
		if (StringUtils.isEmpty(name))
			return false;
		if (concept == null) {
			concept = _dts.getConcept(name);
		}
		if (concept == null) {
			reportMissingElement(name, item.getName());
			return false;
		}
		QName qn = concept.getQName();
		String ns = qn.getNamespaceURI();
		String rawValue = orignValue;
		// formatValue sets _isApp, and false marks the fact as inapplicable in the loops below.
		boolean notApp = true;
		int add = 0;
		if (concept != null && !StringUtils.isEmpty(orignValue)) {
			String trimmed = CLRString.trim(orignValue);
			if (StringUtils.isEmpty(trimmed)) {
				orignValue = trimmed;
			}
			orignValue = formatValue(orignValue, concept, item, control, _isApp);
			notApp = _isApp.isApp();
		}
		if (StringUtils.isEmpty(orignValue)) {
			// add = 1 marks an empty value. The fact becomes nil and gets no decimals. Optional
			// items without a db action produce no fact at all.
			add = 1;
			orignValue = "";
			if (item.isOptional() && item.getSetDbAction() == null) {
				return false;
			}
		}
		GenericMutable<BigDecimal> gvd = new GenericMutable<BigDecimal>();
		String visibleText = orignValue;

		if (concept.isSimpleNumeric()) {
			// gvd receives the parsed number, which is used later for decimals, scaling and
			// conversions.
			visibleText = formatValueWithoutSelect(control, visibleText, item, po2, gvd);
		}
		registerSchemaNamespaces(ns);
		Fact f = instance.createFact(qn);
		String fieldValue = visibleText;

		// Prefix and suffix are added only to non-empty text, so nil facts stay undecorated.
		if (!StringUtils.isEmpty(visibleText) && !StringUtils.isEmpty(item.getPrefix())) {
			fieldValue = item.getPrefix() + fieldValue;
		}

		if (!StringUtils.isEmpty(visibleText) && !StringUtils.isEmpty(item.getSuffix())) {
			fieldValue = fieldValue + item.getSuffix();
		}

		String filteredValue = DataFixer.filterValue(item, concept, fieldValue, visibleText, this.getPeriodEndDate(), null,
				cleanHolder);

		if (cleanHolder.value != null) {
			String cleanVal = formatValue2(control, cleanHolder.value, item, po2, gvd);
			if (!StringUtils.isEmpty(cleanVal)) {
				f.setAttribute(gbiccCleanValue, cleanVal);
			}
		}

		f.setInnerText(filteredValue);

		try {
			// Only short texts (under 7 characters) are scanned for a note mark such as "[注]",
			// "注3" or "[注12]". Failures are printed and do not stop the fact.
			if (!StringUtils.isEmpty(visibleText) && visibleText.length() < 7) {
				Matcher matcher = NOTE_PATTERN.matcher(visibleText.trim());
				if (matcher.find()) {
					String noteMark = matcher.group(0);
					attachFootnote(noteMark, item, f, control, po2, null);
				}
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
		if (visibleText == null || visibleText.length() == 0) {
			f.setNil(true);
		}
		XdmElement po6 = po2;
		if (concept != null) {
			// 设置上下文与单位
			ContextBuilder creator = getContextBuilder(getMapping());
			String ctxId = null;
			try {
				ctxId = creator.build(concept, item);
			} catch (Exception ex) {
				LoggingService.Error(ex);
			}
			if (!StringUtils.isEmpty(ctxId)) {
				f.setAttribute("contextRef", ctxId);
			}
			// 获取当前事实的期间类型，并给其赋值。
			try {
				// 如果未指定上下文，则使用默认的。
				if (StringUtils.isEmpty(f.getAttributeValue(QNameConstants.contextRef))) {
					switch (concept.getPeriodType()) {
					case Instant:
						f.setContextRef(this.ctxIdThisPeriodEnd);
						break;
					case Duration:
						f.setContextRef(this.ctxIdThisPeriod);
						break;
					default:
						break;
					}
				}
			} catch (Exception ex) {
				LoggingService.Error(ex);
			}

			if (concept.isNumeric()) {
				if (add == 0) {
					String decimals = decimalsFor(f.getInnerText(), gvd.value);
					f.setAttribute("decimals", decimals);

					if (this.checkPrecision) {
						setDecimalAttribute(f, rawValue);
					}
				}

				bindUnit(f, item, concept, po2, (control != null ? control.getDom() : null));

				if (!StringUtils.isEmpty(item.getScaleUnitRef())) {
					XmtOption opt = ProcessScaleUnit(f, item, concept, po2, (control != null ? control.getDom() : null));
					if (opt != null) {
						BigDecimal scale = opt.getScale();
						// A zero scale is ignored. Otherwise the value is scaled and decimals
						// recomputed, so 1.5 with scale 10000 is reckoned as 15000.
						if (scale != null && scale.compareTo(BigDecimal.ZERO) != 0) {
							gvd.value = gvd.value.multiply(scale);
							f.setAttribute("decimals", decimalsFor(f.getInnerText(), gvd.value));
						}
					}
				}

				applyMonetaryText(f, filteredValue, concept);
			}
			if (add != 0) {
				f.setNil(true);
			}

			// The parent tuple is resolved in this order: the tuple already on the target row;
			// then, for an unfrozen downward virtual tuple, the row's tuple or a new one
			// registered on that row; otherwise the first tuple of that name already built, or a
			// new one.
			if (!StringUtils.isEmpty(item.getParentConcept())) {
				WdRow row7 = null;
				VirtualTuple virtualTuple2 = item.lookupVirtualTuple(item.getParentConcept());
				boolean flag8 = false;
				if (virtualTuple2 != null && control != null) {
					row7 = control.getTargetCell() != null ? control.getTargetCell().getRow() : null;
					if (row7 != null) {
						XbrlConcept concept8 = _dts.getConcept(virtualTuple2.getTupleConcept());
						if (concept8 != null) {
							Fact tuple = row7.getTuple(concept8.getQName());
							if (tuple != null) {
								// 有可能已经加入
								XdmElement tupleParent = tuple.getParent();
								// A tuple is never appended to itself. It is moved only when it is
								// not already under an element named like po6.
								if (po6 != tuple) {
									if (tupleParent == null
											|| !tupleParent.getNodeName().equals(po6.getNodeName())) {
										po6.appendChild(tuple);
									}
								}
								flag8 = true;
								po6 = tuple;
							}
						}
					}
				}
				if (!flag8) {
					XbrlConcept concept6 = _dts.getConcept(item.getParentConcept());
					if (concept6 == null && virtualTuple2 != null) {
						concept6 = _dts.getConcept(virtualTuple2.getTupleConcept());
					}
					if (concept6 != null) {
						if (virtualTuple2 != null && !virtualTuple2.getFreezed()
								&& virtualTuple2.getOrientation() == ExtendDirection.Down && control != null) {
							WdRow row8 = control != null ? control.getTargetCell() != null ? control
									.getTargetCell().getRow() : null : null;
							if (row8 != null) {
								XdmElement tuple2 = row8.getTuple(concept6.getQName());
								if (tuple2 != null) {
									flag8 = true;
									po6 = tuple2;
								}
							}
							if (!flag8 && (po6 == null
									|| !po6.getNodeName().equals(concept6.getQName()))) {
								Fact tuple = instance.createFact(concept6.getQName());
								XdmElement pp = po6 == null ? instance : po6;
								pp.appendChild(tuple);
								this.addFact(tuple);
								if (row8 != null) {
									row8.addTupleInfo(tuple);
								}
								po6 = tuple;
							}
						} else if (po6 == null
								|| !po6.getNodeName().equals(concept6.getQName())) {
							IQName qName = IQName.get(concept6.getQName());
							XdmElement tuple3 = null;
							// Reusing the first cached tuple makes every item of a non-row tuple
							// share one tuple element.
							List<Fact> cacheTuples = factsByName.get(qName);
							if (cacheTuples == null || cacheTuples.size() == 0) {
								Fact tuple = instance.createFact(qName);
								XdmElement pp = po6 == null ? instance : po6;
								pp.appendChild(tuple);
								this.addFact(tuple);
								if (row7 != null) {
									row7.addTupleInfo(tuple);
								}
								tuple3 = tuple;
							} else {
								tuple3 = cacheTuples.get(0);
							}
							po6 = tuple3;
						}
					} else {
						LoggingService.Error("虚拟父元素不存在：" + item.getParentConcept());
					}
				}
			}

			// The fact is appended only after its parent tuple has been found or created.
			po6.appendChild(f);
			if (contentOutInfo.IsDiff) {
				contentOutInfo.TargetFact = f;
				reportContentOutDiff(contentOutInfo);
			}

			this.cacheRuleItem(item);
			if (concept.isMonetaryItem()) {
				// A conversion may yield several facts, and each is processed with a cloned item.
				// A fact is marked inapplicable only when the conversion returned the original
				// fact alone.
				Fact[] fs = convertMonetaryValue(f, f.getInnerText(), concept, gvd.value);
				for (Fact f2 : fs) {
					if (notApp == false && fs.length == 1 && f == f2) {
						__inapplicableFacts.add(f2);
					}

					MapItemType item2 = item.clonePickItem(name, f.getInnerText());
					checkPickName(f2, item, control);
					if (this.serialMode && control != null) {
						control.setTargetFact(fs.length == 0 ? f2 : chainFacts(fs));
					}
					Fact fcur2 = processFact(f2, item2, concept, control, null);
					if (this.overrideTargetFact && fcur2 != null) {
						control.setTargetFact(fcur2);
					}
				}
			} else {
				if (concept.isSimpleNumeric()) {
					Fact[] fs = convertNumericValue(f, f.getInnerText(), concept, gvd.value);
					for (Fact f2 : fs) {
						if (notApp == false && fs.length == 1 && f == f2) {
							__inapplicableFacts.add(f2);
						}
						MapItemType item2 = item.clonePickItem(name, f.getInnerText());
						checkPickName(f2, item2, control);
						if (this.serialMode && control != null) {
							control.setTargetFact(fs.length == 0 ? f2 : chainFacts(fs));
						}
						Fact fcur3 = processFact(f2, item2, concept, control, null);
						if (this.overrideTargetFact && fcur3 != null) {
							control.setTargetFact(fcur3);
						}
					}
				} else {
					{
						// 如果是NA，则设置为无效事实
						if (!notApp) {
							__inapplicableFacts.add(f);
						}
						MapItemType item2 = item.clonePickItem(name, f.getInnerText());
						checkPickName(f, item2, control);
						if (this.serialMode && control != null) {
							control.setTargetFact(f);
						}
						processFact(f, item2, concept, control, null);
					}
				}
			}
			// The tag attribute is dropped from the original fact only after all processing.
			f.removeAttributeNode(WordDocument.gbiccTag);
			return true;
		}

		return false;
	}

	/**
	 * Each '|'-separated type is tried in order, and the first that accepts the value wins. Date
	 * returns the normalized date and token returns the trimmed text. If nothing accepts it, a
	 * SELECT_VALUE error is sent and st is returned unchanged. An empty list or empty value
	 * returns st with no message.
	 */
	private String coerceToListType(MapItemType item, Fact f, String st, IWordControl control) {
		String lts = item.getListTypes();
		if (!StringUtils.isEmpty(lts) && !StringUtils.isEmpty(st)) {
			// The list is lower-cased before matching, so a literal option compares with st in
			// lower case. For example, the list "A|b" accepts only "a" or "b".
			lts = lts.toLowerCase();
			String[] ltss = StringUtils.split(lts, '|');
			for (String s : ltss) {
				if ("date".equals(s)) {
					String timeVal = DataFixer.tryDateValue(st, true);
					if (!StringUtils.isEmpty(timeVal)) {
						return timeVal;
					}
				} else if ("int".equals(s)) {
					try {
						// Long.parseLong rejects "12.0" and values beyond the long range, so those
						// fall through to the next type.
						Long.parseLong(st);
						return st;
					} catch (RuntimeException ex) {
						continue;
					}
				} else if ("decimal".equals(s)) {
					BigDecimal decimal6 = Decimal.parse(st);
					if (decimal6 != null) {
						return st;
					}
				} else if (s.equals(st)) {
					return st;
				} else if ("string".equals(s)) {
					return st;
				} else if ("token".equals(s)) {
					if (st == null) {
						st = "";
					} else {
						st = st.trim();
					}
					if (!StringHelper.isToken(st)) {
						continue;
					}
					return st;
				}
			}
			String errorMessage3 = item.toString() + "的内容无效：" + st;
			XbrlMessage msg = new XbrlMessage("SELECT_VALUE", errorMessage3, MsgLevel.Error, null);
			msg.setTag(control != null ? control.getTag() : null);
			msg.setTargetFact(f);
			this.sendMessage(msg);
		}
		return st;
	}

	/**
	 * Returns true when a Delete or Preserve range in titem's section matches its controlling
	 * value, covers titem, and has no remaining controls. Any error is logged and gives false.
	 */
	private boolean isRangeRemoved(MapItemType titem, XdmElement po) {
		try {
			MapSection ds = titem.getTrueSection();
			if (ds == null) {
				return false;
			}
			WordDocument doc = (po.getOwnerDocument() instanceof WordDocument)
					? (WordDocument) po.getOwnerDocument() : null;
			if (doc == null) {
				doc = this._activeDocument;
			}
			ContentOutControlInfo info = new ContentOutControlInfo();
			List<MapInfo> items = ds.getDescendantInfos();
			GenericMutable<BigDecimal> gvd = new GenericMutable<BigDecimal>();
			for (MapInfo info2 : items) {
				MapItemType item2 = (info2 instanceof MapItemType) ? (MapItemType) info2 : null;
				if (item2 == null || item2.getCRanges() == null || item2.getCRanges().length <= 0) {
					continue;
				}
				IWordControl control = doc.getContentControlFromName(item2.getName(), po);
				if (control == null) {
					continue;
				}
				String st2 = readControlValue(control, null, info, item2);
				st2 = formatValue2(control, st2, item2, null, gvd);
				int optionCount = item2.getOptionCount();
				if (optionCount == 0) {
					continue;
				}
				for (CRange range : item2.getCRanges()) {
					if (range.getCType() != CRangeType.None) {
						if (!StringUtils.isEmpty(range.getYesNoControlGroup())) {
							continue;
						}
						boolean isMatched = false;
						// With no prevalue, two options mean Delete matches "false" and Preserve
						// matches "true". Three options mean Delete matches "NA" and Preserve
						// matches anything else. With a prevalue, both types need exact equality.
						if (range.getCType() == CRangeType.Delete) {
							if (StringUtils.isEmpty(range.getPrevalue())) {
								if (optionCount == 2) {
									isMatched = StringUtils.equals(st2, "false");
								} else if (optionCount == 3) {
									isMatched = StringUtils.equals(st2, "NA");
								}
							} else {
								isMatched = StringUtils.equals(range.getPrevalue(), st2);
							}

						} else if (range.getCType() == CRangeType.Preserve) {
							if (StringUtils.isEmpty(range.getPrevalue())) {
								if (optionCount == 2) {
									isMatched = StringUtils.equals(st2, "true");
								} else if (optionCount == 3) {
									isMatched = !StringUtils.equals(st2, "NA");
								}
							} else {
								isMatched = StringUtils.equals(range.getPrevalue(), st2);
							}
						}
						if (isMatched) {
							String sn = range.getStartName();
							String en = range.getEndName();
							// These are positions in the descendant list, and the last match wins
							// if names repeat. A missing name leaves -1, so the range is used only
							// when both ends are found in order and titem lies between them.
							int startPos = -1, endPos = -1, pos = -1, itemPos = -1;
							for (MapInfo info3 : items) {
								pos++;
								if (StringUtils.equals(info3.getName(), sn)) {
									startPos = pos;
								}
								if (StringUtils.equals(info3.getName(), en)) {
									endPos = pos;
								}
								if (StringUtils.equals(info3.getName(), titem.getName())) {
									itemPos = pos;
								}
							}
							if (itemPos >= startPos && itemPos <= endPos && endPos >= startPos) {
								int start2 = startPos;
								// The controlling item starts the range and has a control of its
								// own, so it is excluded from the scan.
								if (StringUtils.equals(sn, item2.getName())) {
									start2 = startPos + 1;
								}
								// If any item in the range still has a control in the document,
								// the range was not removed.
								for (int ii = start2; ii <= endPos; ii++) {
									MapItemType item3 = (items.get(ii) instanceof MapItemType)
											? (MapItemType) items.get(ii)
											: null;
									if (item3 == null) {
										continue;
									}
									IWordControl control2 = doc.getContentControlFromName(item3.getName(), po);
									if (control2 != null) {
										return false;
									}
								}
								return true;
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			logger.error("isShiFouShiYongRangeRemoved", ex);
		}
		return false;
	}

	private boolean addFact(IWordControl control, MapInfo map, String concept, String content, XdmElement parent)
	{
		if (StringUtils.isEmpty(concept))
			return false;
		// A null parent means facts go directly under the instance root.
		if (parent == null)
			parent = instance;
		// Falls back to resolving the name through the owner document's namespaces. An unresolved
		// concept creates no fact and returns false.
		XbrlConcept con = getTaxonomySet().getConcept(concept);
		if (con == null)
		{
			XQName qName = map.getOwnerDocument().tryNamespaceURI(concept);
			con = qName != null ? getTaxonomySet().getConcept(qName) : null;
			if (con == null)
				return false;
		}
		content = formatValue(content, con, null, null, _isApp);
		// Runs after formatValue, for date concepts and for any map carrying a PeriodControl key
		// action.
		if ((con.isDateItem() || con.isDateTimeItem() || con.isTypeOf(ConceptType.DateItem))
				|| map.hasKeyAction(KeyActionType.PeriodControl))
		{
			content = parseCurrencyCode(content);
		}
		QName name = con.getQName();
		Fact fact = instance.createFact(name);
		fact.setInnerText(content);
		// An empty value makes non-string facts nil here. The check further down also nils empty
		// string facts.
		if (!con.isTypeOf(ConceptType.StringItem) && (content == null || content.length() == 0))
			fact.setNil(true);
		fact.setAttribute("tag", "http://www.gbicc.net", map.getName());
		if (control != null)
			fact.setAttribute("id", "http://www.gbicc.net", control.getId());
		// context
		try
		{
			String cid = null;
			// A context is set only when none is present. Duration concepts use the current-period
			// context, Instant concepts its end, and None gets none.
			if (StringUtils.isEmpty(fact.getContextRef()))
			{
				switch (con.getPeriodType())
				{
				case Duration:
					cid = ctxIdThisPeriod;
					fact.setContextRef(cid);
					break;
				case Instant:
					cid = ctxIdThisPeriodEnd;
					fact.setContextRef(cid);
					break;
				case Never:
					break;
				}
			}
		}
		catch (Throwable e)
		{
			// Errors are logged only, so the fact is still added, possibly without a context.
			logger.error("set contextRef", e);
		}
		// unit
		if (con.isNumeric())
		{
			// decimals
			if (!StringUtils.isEmpty(content))
			{
				// Decimals come from the formatted inner text, not the raw content, and only for
				// non-empty values.
				String inner = fact.getInnerText();
				String v = this.decimalsFor(inner, BigDecimal.ZERO);
				fact.setAttribute("decimals", v);
			}
			if (con.isMonetaryItem())
				fact.setUnitRef(monetaryUnitId);
			else if (con.isSharesItem())
				fact.setUnitRef(sharesUnitId);
			else
				fact.setUnitRef(pureUnitId);
		}
		if (StringUtils.isEmpty(content))
			fact.setNil(true);
		parent.appendChild(fact);
		if (fact.isNil())
			this.getOrCreateCellGroup(fact);
		// This is recorded before the duplicate check, so it also holds for facts that are removed
		// again just below.
		controlByFact.put(fact, control);
		// The first non-nil fact for a duplicate key stays registered. A later fact replaces it
		// only when the registered one is nil. Otherwise a differing value is only recorded as a
		// sub-item under the registered fact, and equal values are silently dropped.
		Fact dup = this.findDuplicateFact(fact);
		if (dup == null)
			this.addFact(fact);
		else if (dup.isNil())// 已有空事实
		{
			// 移除，重新添加一个新的
			if (dup.getParent() != null)
				dup.getParent().removeChild(dup);
			this.removeFact(dup);
			this.addFact(fact);
		}
		else
		{
			if (!StringUtils.equals(fact.getInnerText(), dup.getInnerText()))
			{
				// Conflicts are grouped per registered fact. The priority is taken from that first
				// fact once, when its entry is created.
				DuplicateItem item = _duplicateItems.get(dup);
				if (item == null)
				{
					int order = XdmHelper.getContentPriority(dup);
					item = new DuplicateItem(dup, map, order);
					_duplicateItems.put(dup, item);
				}
				DuplicateSubItem sub = new DuplicateSubItem(fact);
				item.getSubItems().add(sub);
			}
			parent.removeChild(fact);
		}
		return true;
	}

	private void getOrCreateCellGroup(XdmElement shadowFact)
	{
		if (shadowFact == null)
			return;
		// An element marked xsi:nil must have no content, so any children are removed.
		if (shadowFact.isNil())
		{
			// 清除事实下级
			while (shadowFact.getLastChild() != null)
				shadowFact.removeChild(shadowFact.getLastChild());
		}
	}

	private void processRange(WdRange range, IMapInfo parent, DocumentMapping mapping, XdmElement factParent)
	{
		if (parent == null || range == null)
			return;
		XdmElement target = factParent == null ? instance : factParent;
		// 处理单元格及其下级
		MapPlaceholder pair = parent instanceof MapPlaceholder ? (MapPlaceholder) parent : null;
		String tc = pair != null ? pair.getKeyCode(KeyActionType.TargetConcept) : null;
		if (!StringUtils.isEmpty(tc))
		{
			String text = range.getInnerText();// 文本转为数字类或日期类的在addFact方法中处理
			text = text != null ? text.trim() : "";
			// Placeholders with a TargetConcept key turn their trimmed text into a fact; blank
			// text adds none.
			if (!text.isEmpty())
			{
				addFact(range != null ? range.getActiveControl() : null, pair, tc, text, target);
			}
		}
		if (range.getActiveControl() == null)
		{
			int dd = 0;
			dd++;
			if (dd == 2)
				dd++;
			if (range.getActiveElement() instanceof WdCell && ((WdCell) range.getActiveElement()).getRow() != null)
			{
				int rt = dd;
				dd++;
				IMapInfo p = parent.getParent();
				if (p instanceof MapTuple && ((MapTuple) p).getUsage() == TupleUsage.Row)
				{
					rt++;
				}
			}
		}
		// 处理范围内的下级控件
		List<IWordControl> list = XdmHelper.getChildControls(range.getActiveElement(), new ArrayList<IWordControl>());
		for (IWordControl control : list)
		{
			String name = control.getTag();
			IMapInfo map = mapping.getMapping(name);
			if (map != null)
			{
				WdRange crange = control.getRange();
				// 转换文本范围
				this.applyRegionMapping(map, mapping, crange, control);
				// 根据映射类型处理下级
				switch (map.getMapType())
				{
				case Item:
				case Measure:
				case Multiple:
					if (map instanceof MapItemType)
					{
						MapItemType mit = (MapItemType) map;
						if (mit != null)
							this.fillMappedFact(crange, mit, mapping, control, target);
					}
					break;
				case Section:
					this.bindSection(crange, (MapSection) map, mapping, target);
					break;
				case Tuple:
				{
					MapTuple tuple = map instanceof MapTuple ? (MapTuple) map : null;
					if (tuple != null)
					{
						IWordControl firstCtrl = control;
						WdRow row = null;
						ControlRowPair controlRow = this.buildTuple(firstCtrl, row, tuple, mapping, target);
						// 是同一个标签的控件时继续生成
						while (controlRow != null
								&& (controlRow.getControl() == null || StringUtils.equals(controlRow.getControl().getTag(), tuple.getName())))
						{
							controlRow = this.buildTuple(controlRow.getControl(), controlRow.getRow(), tuple, mapping, target);
						}
					}
					break;
				}
				case Placeholder:
					// Skipping the grouping that is already being processed prevents it from
					// recursing into itself.
					if (map == parent)// 与当前映射相同，已经处理过
						break;
					this.processRange(crange, map, mapping, target);
					break;
				case Region:
					this.buildRegion(crange, (MapRegion) map, mapping, target);
					break;
				case AxisTuple:
					if (map instanceof MapAxisTuple)
					{
						this.buildAxisTuple(control, (MapAxisTuple) map, mapping, target);
					}
					break;
				case Loop:
				{
					ForEach each = map instanceof ForEach ? (ForEach) map : null;
					if (each != null)
						this.applyForEach(crange, each, mapping);
					break;
				}
				default:
					break;
				}
			}
			// 映射不存在，标签缺失
			else
			{
				logger.warn("tag mapping not found :" + name);
				// Controls without a mapping are still descended into with the current mapping and
				// the original fact parent.
				this.buildMappedControls(control.getRange(), parent, mapping, factParent);
			}
		}
		// Pending tuples are flushed after all child controls have been handled.
		this.flushPendingTuples(mapping, target);
	}

	private void mapHeaderAndFooter()
	{
		DocumentMapping framework = this.getMapping();
		for (WordDocument doc : _activeDocument.getHeaderDocuments())
		{
			for (XdmElement node : XdmHelper.getTypedChildren(doc, WordDocument.sdt))
			{
				if (node instanceof WdContentControl)
				{
					WdContentControl control = (WdContentControl) node;
					IMapInfo mi = framework.getMapping(control.getSourceTag());
					if (mi != null)
						processControl(control, mi, framework, null);
				}
			}
		}
		for (WordDocument doc : _activeDocument.getFooterDocuments())
		{
			for (XdmElement node : XdmHelper.getTypedChildren(doc, WordDocument.sdt))
			{
				if (node instanceof WdContentControl)
				{
					WdContentControl control = (WdContentControl) node;
					IMapInfo mi = framework.getMapping(control.getSourceTag());
					if (mi != null)
						processControl(control, mi, framework, null);
				}
			}
		}
	}

	private void processControl(IWordControl control, IMapInfo map, DocumentMapping mapping, XdmElement parent)
	{
		WdRange range = control.getRange();
		// 转换文本范围
		this.applyRegionMapping(map, mapping, range, control);
		// With no range, only the region mapping is applied.
		if (range != null)
			switch (map.getMapType())
			{
			case Item:
			case Measure:
			case Multiple:
			{
				MapItemType mit = map instanceof MapItemType ? (MapItemType) map : null;
				if (mit != null)
				{
					this.fillMappedFact(range, mit, mapping, control, parent);
				}
			}
				break;
			case Tuple:
				MapTuple tmap = map instanceof MapTuple ? (MapTuple) map : null;
				if (tmap != null)
				{
					IWordControl firstCtrl = control;
					WdRow firstRow = null;
					ControlRowPair controlRow = this.buildTuple(firstCtrl, firstRow, tmap, mapping, parent);
					// 是同一个标签的控件时继续生成
					while (controlRow != null
							&& (controlRow.getControl() == null || StringUtils.equals(controlRow.getControl().getTag(), tmap.getName())))
					{
						controlRow = this.buildTuple(controlRow.getControl(), controlRow.getRow(), tmap, mapping, parent);
					}
				}
				break;
			case Loop:
				ForEach each = map instanceof ForEach ? (ForEach) map : null;
				if (each != null)
				{
					this.applyForEach(range, each, mapping);
				}
				break;
			case Section:
				this.bindSection(range, (MapSection) map, mapping, parent);
				break;
			case Region:
				this.buildRegion(range, (MapRegion) map, mapping, parent);
				break;
			case Placeholder:
				this.processRange(range, map, mapping, parent);
				break;
			case AxisTuple:
				if (map instanceof MapAxisTuple)
				{
					MapAxisTuple tp = (MapAxisTuple) map;
					// AxisTuple mappings require the control to be a WdContentControl; the cast
					// fails otherwise.
					this.buildAxisTuple((WdContentControl) control, tp, mapping, parent);
				}
				break;
			default:
				break;
			}
	}

	public String getCellRefValue(String ref, DateRefControl controlCxt)
	{
		if (this.contentCache == null)
			contentCache = new HashMap<String, ElementCollection>();
		ElementCollection list = contentCache.get(ref);
		if (list == null)
		{
			List<IWordControl> controls = _activeDocument.getContentControlsFromName(ref);
			// Only hits are cached. An unknown ref queries the document again on every call.
			if (controls != null && controls.size() > 0)
			{
				list = new ElementCollection();
				for (IWordControl con : controls)
				{
					list.add(new ComparableElement(con.getDom(), con));
				}
				// The list is sorted by the ComparableElement order, so the scan below can stop at
				// the first later element.
				Collections.sort(list);
				contentCache.put(ref, list);
			}
		}
		if (list == null || list.size() == 0)
			return null;
		ComparableElement nearest = null;
		if (activeElement != null)
		{
			ComparableElement activeKey = new ComparableElement(activeElement, null);
			for (ComparableElement ele : list)
			{
				// Picks the last control at or before the active element in document order, or the
				// exact match. For controls ordered A < B < C with the active element between B
				// and C, this yields B.
				int cmp = ele.compareTo(activeKey);
				if (cmp < 0)
				{
					nearest = ele;
					continue;
				}
				else if (cmp == 0)
				{
					nearest = ele;
					break;
				}
				break;
			}
		}
		// 未找到时获取最后一个匹配项
		if (nearest == null)
			nearest = list.get(list.size() - 1);
		IWordControl control = nearest.getTag() instanceof IWordControl ? (IWordControl) nearest.getTag() : null;
		if (control != null)
		{
			if (controlCxt != null)
				controlCxt.setRefControl(control);// 记录引用的控件
			return control.getInnerText();
		}
		else
		{
			if (controlCxt != null && nearest.getActiveElement() instanceof IWordControl)
				controlCxt.setRefControl((IWordControl) nearest.getActiveElement());// 记录引用的控件
			return nearest.getActiveElement().getInnerText();
		}
	}

	/**
	 * 检查期间日期
	 * 
	 * @param control
	 *            时间科目控件
	 * @param value
	 *            日期值
	 */
	public void checkPeriodDate(DateRefControl control, String value)
	{
		IWordControl config = control.getRefControl();
		if (config == null)
			return;
		MapItemType map = null;
		IMapInfo info = this.getMapping().getMapping(config.getTag());
		if (info instanceof MapItemType)
			map = (MapItemType) info;
		// Checks apply only when the referenced control is not mapped to a date concept.
		if (map != null && map.getXbrlConcept() != null && map.getXbrlConcept().isDateItem())
			return;
		value = value != null ? CLRString.trim(value) : value;
		if (StringUtils.isEmpty(value))
		{
			if (controlList == null)
				controlList = new ArrayList<IWordControl>();
			// Each referenced control is reported at most once, whichever of the two messages
			// comes first.
			if (!controlList.contains(config))
			{
				controlList.add(config);
				XbrlMessage msg = new XbrlMessage("COMMON", "时间科目必填", MsgLevel.Fatal, null);
				// The message tag has the form "tag!id" of the referenced control.
				msg.setTag(config.getTag() + "!" + config.getId());
				this.sendMessage(msg);
			}
		}
		else if (!DataFixer.isValiateDate(value))
		{
			if (controlList == null)
				controlList = new ArrayList<IWordControl>();
			if (!controlList.contains(config))
			{
				controlList.add(config);
				XbrlMessage msg = new XbrlMessage("COMMON", "时间科目无效内容：" + value, MsgLevel.Fatal, null);
				msg.setTag(config.getTag() + "!" + config.getId());
				this.sendMessage(msg);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dalvibex.word.report.XbrlBuilderBase#getParameterValue(java.lang.String)
	 */
	@Override
	public Object getParameterValue(String parameter)
	{
		if (StringUtils.isEmpty(parameter))
			return "";
		if (activeElement != null && axisValues != null)
		{
			WdContentControl control = XdmHelper.getParentContentControl(activeElement);
			// Walks outward through enclosing content controls. The innermost control with a value
			// for the parameter wins; otherwise the base lookup is used.
			while (control != null)
			{
				RepeatableChapterAxisValue axis = axisValues.get(control);
				if (axis != null)
				{
					Object val = axis.getValues().get(parameter);
					if (val != null)
						return val;
				}
				control = XdmHelper.getParentContentControl(control);
			}
		}
		return super.getParameterValue(parameter);
	}

	/**
	 * 准备可重复章节的轴向值
	 * 
	 * @param info
	 *            章节信息
	 * @param parent
	 *            事实的父元素
	 */
	private void prepareRepeatableChapter(MapSection info, XdmElement parent)
	{
		try
		{
			RepeatableChapterInfo chapter = info.getRepeatableChapter();
			if (axisValues == null)
				axisValues = new HashMap<XdmElement, RepeatableChapterAxisValue>();
			else
			{
				for (RepeatableChapterAxisValue val : axisValues.values())
				{
					// A chapter is prepared only once. Any existing axis value pointing at the
					// same chapter info ends the call.
					if (val != null && val.getChapterInfo() == chapter) // 已经处理过了
						return;
				}
			}
			List<ComparableElement> items = new ArrayList<ComparableElement>();
			for (String tag : chapter.getAllSections())
			{
				List<IWordControl> al = _activeDocument.getContentControlsFromName(tag);
				for (IWordControl con : al)
				{
					items.add(new ComparableElement(con.getDom(), tag));
				}
			}
			// Orders are refreshed before sorting so that the comparison reflects the current
			// document layout.
			_activeDocument.updateOrders();
			Collections.sort(items);

			int index = -1;
			RepeatableChapterAxisValue aval = null;
			for (ComparableElement ele : items)
			{
				IWordControl con = ele.getActiveControl();
				if (con == null)
					continue;
				String tag = con.getSourceTag();
				// Each start section opens a new axis value, indexed 0, 1, 2... in document order.
				// Following sections share the most recent one until the next start.
				if (chapter.getStartSection().contains(tag))
				{
					aval = new RepeatableChapterAxisValue();
					aval.setChapterInfo(chapter);
					axisValues.put(ele.getActiveElement(), aval);
					index++;
					aval.setIndex(index);
				}
				else
				{
					if (aval != null)
						axisValues.put(ele.getActiveElement(), aval);
					else
					{
						logger.error("可重复章节第一个模块不是开始模块：" + con.getSourceTag());
					}
				}
				// 处理对应的信息
				if (aval != null && chapter.getItemTypes() != null)
				{
					for (MapItemType mt : chapter.getItemTypes())
					{
						MapSection ms = mt.getTrueSection();
						if (ms != null && StringUtils.equals(ms.getName(), tag))
						{
							// 处理
							this.buildSection(con.getRange(), ms, info.getOwnerDocument(), parent);
							con.setProcessed(true);
							foreignDocument = false;
							// The value is read after the section has been built and is stored
							// under the concept name for later lookups through getParameterValue.
							Object val = this.getParameterValue(mt.getConcept());
							if (val != null)
								aval.getValues().put(mt.getConcept(), val);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("prepare repeatable chapter", e);
		}
	}

	private void mergeNegatedLabels(Fact main, Fact sub)
	{
		if (main == null || sub == null)
			return;
		String subLabel = sub.getAttributeValue(gbiccTag);
		// Nothing is merged when the sub fact has no tag or the same tag as the main fact.
		if (!StringUtils.isEmpty(subLabel) && !subLabel.equals(main.getAttributeValue(gbiccTag)))
		{
			String value = main.getAttributeValue(gbiccNegatedLabel);
			String label = sub.getAttributeValue(gbiccNegatedLabel);
			// Appends the sub fact's tag, then its own negated labels. Main "A", sub tag "B", sub
			// negated "C" gives "A|B|C".
			String negatedLabels = StringUtils.isEmpty(value) ? subLabel : value + "|" + subLabel;
			if (!StringUtils.isEmpty(label))
				negatedLabels += "|" + label;
			main.setAttribute(gbiccNegatedLabel, negatedLabels);
		}
	}

	/*
	 * Builds the instance from a Word document and checks that custom tables agree with the system
	 * tables they sit beside.
	 */

    /**
     * Warns when the numbers in the custom tables of r2 match none of the numbers
     * found in the system tables of r1.
     */
    private void validateCustomSection(MapSection section, WdRange r1, WdRange r2) {
        try {
            List sourceTables = XdmHelper.getTypedChildren(r1.getActiveElement(), WordDocument.tbl);
            if (sourceTables == null || sourceTables.isEmpty()) return;

            List list = XdmHelper.getTypedChildren(r2.getActiveElement(), WordDocument.tbl);
            if (list == null || list.isEmpty()) return;

            HashSet set = new HashSet();
            for (Object sourceObj : sourceTables) {
                XdmElement element = (XdmElement) sourceObj;
                if (!(element instanceof WdTable)) {
                    continue;
                }
                WdTable sourceTable = (WdTable) element;
                if (this.tableHelper == null) this.tableHelper = new TableHelper(this._activeDocument);
                List elementList = this.tableHelper.getTopElements();
                int index = elementList.indexOf(sourceTable);
                if (index == -1) {
                    continue;
                }

                // the unit scale is taken from up to four paragraphs before the table
                BigDecimal scale = BigDecimal.ONE;
                boolean hasScale = false;
                // Walks back over at most four elements and stops at the first one that is not a
                // paragraph. For a table at index 10 it checks 9, 8, 7 and 6; at index 2 it checks
                // only 1 and 0.
                for (int i = index - 1; i > index - 5 && i > -1; i--) {
                    TopVisualElement item = (TopVisualElement) elementList.get(i);
                    if (!(item instanceof WdParagraph)) break;
                    BigDecimal value = findComplexRule(CLRString.trimAll(item.getInnerText2()));
                    if (value != null) {
                        hasScale = true;
                        scale = value;
                        break;
                    }
                }
                // The section header is used only when no paragraph gave a scale.
                if (!hasScale && this._activeDocument.getSections(elementList) != null &&
                        sourceTable.getWithinSection() != null) {
                    BigDecimal scale2 = findComplexRule(sourceTable.getWithinSection().getHeaderText());
                    if (scale2 != null) {
                        scale = scale2;
                    }
                }
                for (Object rowObj : sourceTable.getRows()) {
                    WdRow nextRow = (WdRow) rowObj;
                    for (Object cellObj : nextRow.getCells()) {
                        WdCell cell = (WdCell) cellObj;
                        String cellText = CLRString.trimAll(cell.getInnerText());
                        if (!StringHelper.isDecimal(cellText)) continue;
                        cellText = StringHelper.trimNumber(cellText);
                        if (StringUtils.isEmpty(cellText)) continue;
                        BigDecimal decimal = Decimal.parse(cellText);
                        if (decimal == null) continue;
                        // Each number is kept as its absolute value, and again multiplied by the
                        // scale when the scale is not one, so that a fact can match either the
                        // shown figure or the scaled figure.
                        BigDecimal res = decimal.abs();
                        set.add(res);
                        if (BigDecimal.ONE.compareTo(scale) == 0) continue;
                        res = res.multiply(scale);
                        set.add(res);
                    }
                }
            }

            boolean verified = false;
            for (Object listObj : list) {
                XdmElement element = (XdmElement) listObj;
                if (!(element instanceof WdTable)) {
                    continue;
                }
                WdTable table = (WdTable) element;
                for (Object obj : table.getRows()) {
                    WdRow row = (WdRow) obj;
                    for (Object cellObj : row.getCells()) {
                        WdCell cell = (WdCell) cellObj;
                        Fact bind = cell.getTargetFact();
                        if (bind == null) {
                            IWordControl control = cell.getTargetControl();
                            // A cell may carry no fact of its own and instead hold a control that
                            // is bound to one.
                            if (control != null) bind = control.getTargetFact();
                        }
                        if (bind == null || bind.getConcept() == null ||
                                !bind.getConcept().isSimpleNumeric() || bind.isNil()) {
                            continue;
                        }
                        verified = true;
                        BigDecimal decimal = Decimal.parse(bind.getInnerText());
                        if (decimal == null) {
                            continue;
                        }
                        BigDecimal abs = decimal.abs();
                        if (set.contains(abs)) {
                            return;
                        }
                        String mapStr = bind.getAttributeValue(gbiccTag);
                        if (!StringUtils.isEmpty(mapStr)) {
                            MapItemType mapInfo = mapping.getItem(mapStr);
                            if (mapInfo != null && mapInfo.isPercentItem()) {
                                // Percent items are also tried after multiplying by Hundred. The
                                // scale check that follows tests the scale of the product, which
                                // depends on the scales of both operands.
                                abs = abs.multiply(MapItemType.Hundred);
                                if (set.contains(abs)) {
                                    return;
                                }
                                if (abs.scale() == 4 || abs.scale() == 2) {
                                    // Drops two decimal places with HALF_EVEN, so a product of
                                    // scale 4 such as 12.3450 becomes 12.34 before it is looked up
                                    // again.
                                    abs = abs.setScale(abs.scale() - 2, RoundingMode.HALF_EVEN);
                                    if (set.contains(abs)) {
                                        return;
                                    }
                                }
                            }
                        }
                        if (set.isEmpty()) {
                            break;
                        }
                    }
                }
            }
            if (!verified || set.isEmpty()) {
                return;
            }
            StringBuilder msg = new StringBuilder().append("请填写系统模块“")
                    .append(section.toString()).append("”的内容，并保持自定义内容和系统模块一致，例如：")
                    .append(set).append("");
            XbrlMessage message1 = new XbrlMessage("SEMANTIC", msg.toString(),
                    MsgLevel.Warning,
                    null);
            message1.setTag(section.getName());
            sendMessage(message1);
        } catch (RuntimeException e) {
            logger.error("validate custom section filling", e);
        }
    }

    /**
     * Parses the unit scale from a caption such as "单位：万元"; null if none is found.
     */
    private BigDecimal findComplexRule(String text) {
        String desc = CLRString.trimAll(text);
        desc = StringUtils.replace(desc, "人民币元", "");
        int index = desc.indexOf("元");
        if (index == -1) {
            index = desc.indexOf("股");
        }
        if (index == -1) return null;

        int index2 = desc.indexOf("单位");
        if (index2 != -1 && index2 < index)
            desc = desc.substring(index2 + 2, index);
        else desc = desc.substring(0, index);
        return MapMultiple.parseScale(desc, null);
    }

    TableHelper getTableHelper() {
        if (this.tableHelper == null) {
            this.tableHelper = new TableHelper(this._activeDocument);
        }
        return this.tableHelper;
    }

    /**
     * Returns the control's tab-separated values joined with '|'. For a single checkbox it adds
     * the option values of the other checkboxes in its group, skipping empty values and
     * duplicates.
     */
    private String buildCheckedValue(MapItemType item, IWordControl control) {
        List values = new ArrayList();
        XmtTemplate template = item.getOwnerDocument().getTemplate();

        String text = control.toText(item);
        if (text != null) {
            String[] array = StringUtils.split(text, '\t');
            if (array.length == 1)
                values.add(array[0]);
            else
                for (String s : array)
                    values.add(s);
        }
        if (item.getControlType() == ControlType.SingleCheckbox) {
            IMapInfo parent = null;
            IMapInfo c = item.getParent();
            // Finds the nearest mapping ancestor that carries the SingleCheckboxGroup key action.
            // Without one, only the control's own text is used.
            while (c != null) {
                if (c.hasKeyAction(KeyActionType.SingleCheckboxGroup)) {
                    parent = c;
                    break;
                }
                c = c.getParent();
            }
            if (parent != null) {
                DocumentMapping mapping = item.getOwnerDocument();
                WdContentControl parentControl = control.getParentControl();
                // Walks every ancestor control, not just the first match, so each enclosing
                // control whose tag names the group adds its checkboxes.
                while (parentControl != null) {
                    if (StringUtils.equals(parentControl.getSourceTag(), parent.getName())) {
                        Iterator ctrs = XdmHelper.descendants(parentControl, WordDocument.sdt).iterator();
                        while (ctrs.hasNext()) {
                            XdmElement element = (XdmElement) (ctrs.hasNext() ? ctrs.next() : null);
                            WdContentControl control2 = (WdContentControl) element;
                            MapItemType mapInfo1 = (mapping.getMapping(control2.getTag()) instanceof MapItemType) ? (MapItemType) mapping.getMapping(control2.getTag()) : null;
                            if (mapInfo1 == null) continue;
                            // The item itself is skipped because its value was already added from
                            // its own text.
                            if (mapInfo1 == item) continue;

                            text = control2.toText(mapInfo1);
                            if (template != null) {
                                // Sibling text is translated through the item's select options,
                                // not the sibling's.
                                XmtSelect sel = template.getOptions().getSelectById(item.getSelectOptions());
                                if (sel == null && item.getControlType() == ControlType.Combobox) {
                                    sel = XdmHelper.getSelect(control, item);
                                }
                                if (sel != null) {
                                    String value = sel.getValue(text);
                                    if (!StringUtils.isEmpty(value) && !values.contains(value)) {
                                        values.add(value);
                                    }
                                }
                            }
                        }
                    }
                    parentControl = parentControl.getParentControl();
                }
            }
        }
        return StringUtils.join(values, '|');
    }

    /**
     * Returns true only when the range has a value expression and it evaluates. When checkedValue
     * is null, a local holder is used and the caller gets only the return value.
     */
    public boolean tryGetCheckedValue(CRange range, MapItemType item, IWordControl control, MutableString checkedValue) {
        if (checkedValue == null)
            checkedValue = new MutableString();
        checkedValue.value = "";
        if ((range == null) || (item == null) || (control == null))
            return false;

        // "checked" is true when the control's text contains the "√" mark.
        boolean isChecked = control.getInnerText().contains("√");
        String value = buildCheckedValue(item, control);

        if (!StringUtils.isEmpty(range.getValueExpression())) {
            try {
                String expr = range.getValueExpression();
                // A leading "=" is stripped, so "=$a+1" and "$a+1" compile the same.
                CompiledExpression ce = Parser.Compile(expr.startsWith("=") ? expr.substring(1) : expr);
                if (ce == null) {
                    logger.warn("无效表达式：" + range.getValueExpression());
                    return false;
                }
                boolean hasError = false;
                ExecutionContext context = new ExecutionContext();
                for (String mapName : ce.getMapItems()) {
                    MapItemType mapInfo = item.getOwnerDocument().getItem(mapName);
                    if (mapInfo == null) {
                        // These two names take the joined checked value, as a number when it
                        // parses and as text otherwise.
                        if (("valueItem".equals(mapName)) || ("itemValue".equals(mapName))) {
                            BigDecimal number0 = Decimal.parse(value);
                            if (number0 != null) {
                                context.setVariable(mapName, number0);
                            } else {
                                context.setVariable(mapName, value);
                            }
                        } else if ("checked".equals(mapName)) {
                            context.setVariable(mapName, isChecked ? "true" : "false");
                        } else if (getActiveTemplate() != null) {
                            String varValue = getActiveTemplate().getKeyValue(mapName, "");
                            if (!StringUtils.isEmpty(varValue)) {
                                context.setVariable(mapName, varValue);
                            } else {
                                logger.warn("表示引用无效变量： $" + mapName);
                                hasError = true;
                                break;
                            }
                        } else {
                            logger.warn("表示引用无效变量： $" + mapName);
                            hasError = true;
                            break;
                        }
                    } else {
                        List _ctrs = this._activeDocument.getContentControlsFromName(mapName);
                        int count = _ctrs.size();
                        if (count == 0) {
                            logger.warn("控件未找到：" + mapInfo.toString());
                            hasError = true;
                            break;
                        }
                        if (count == 1) {
                            Object temp = _ctrs.get(0);
                            WdContentControl c0 = (temp instanceof WdContentControl) ? (WdContentControl) _ctrs.get(0) : null;
                            String text = c0 != null ? c0.comboBoxValue(mapInfo) : "";
                            system.lang.Decimal number = system.lang.Decimal.parse(text);
                            if (number != null) {
                                context.setVariable(mapName, number);
                            } else {
                                context.setVariable(mapName, text);
                            }
                        } else {
                            // A mapping item with more than one control is ambiguous, so
                            // evaluation fails.
                            hasError = true;
                        }
                    }
                }
                if (hasError) {
                    return false;
                }

                RpnOperand ret = ce.execute(context);
                if (ret == null) {
                    return false;
                }

                // Results of "1", "true" or a numeric 1 become "true", and "0", "false" or 0
                // become "false". Any other result is passed through as its string value.
                if ("1".equals(ret.getStrValue()) || "true".equals(ret.getStrValue()) || ret.getNumValue() == 1.0D) {
                    checkedValue.value = "true";
                } else if ("0".equals(ret.getStrValue()) || "false".equals(ret.getStrValue()) || ret.getNumValue() == 0.0D) {
                    checkedValue.value = "false";
                } else {
                    checkedValue.value = ret.getStrValue();
                }
                return true;
            } catch (Exception ex) {
                logger.error("Eval ControlRange.ValueExpression " + range.getValueExpression(), ex);
            }
            return false;
        }
        return false;
    }

    /**
     * Maps the control text through the placeholder's select options when it has any. In that case
     * an active template must be present.
     */
    String getDisplayValue(IContentControl c0, MapPlaceholder ph) {
        String text = c0.text();

        if ((ph != null) && (!StringUtils.isEmpty(ph.getSelectOptions()))) {
            XmtSelect sel = getActiveTemplate().getOptions().getSelectById(ph.getSelectOptions());
            if (sel != null) {
                text = sel.getValue(text);
            }
        }
        return text;
    }

    private void extractBonusValue(){
        try {
            if(getTaxonomySet() == null) return;
            IniReader config = loadTemplateConfig();
            if(config == null) return;
            // The built-in concept names apply only when the config has no nlp_dividend_plan keys.
            // Otherwise every name comes from the config, and a missing key leaves that name
            // empty.
            List sections = config.getKeys("nlp_dividend_plan");
            String textBlock = "clcid-mr:JingDongShiHuiShenYiDeBaoGaoQiLiRunFenPeiYuAnHuoGongJiJinZhuanZengGuBenYuAn";
            String giveSharesConcept = "clcid-mr:Mei10GuSongHongGuShu";
            String giveRateConcept = "clcid-mr:Mei10GuPaiXiShuHanShui";
            String changeSharesConcept = "clcid-mr:Mei10GuZhuanZengShu";
            String cashConcept = "clcid-mr:XianJinFenHongDeShuE";
            if(sections != null && !sections.isEmpty()) {
                textBlock = config.getValue("nlp_dividend_plan","text_block_concept");
                giveSharesConcept = config.getValue("nlp_dividend_plan","Mei10GuSongHongGuShu");
                giveRateConcept = config.getValue("nlp_dividend_plan","Mei10GuPaiXiShuHanShui");
                changeSharesConcept = config.getValue("nlp_dividend_plan","Mei10GuZhuanZengShu");
                cashConcept = config.getValue("nlp_dividend_plan","XianJinFenHongDeShuE");
            }

            XbrlConcept concept = getTaxonomySet().getConcept(textBlock);
            if(concept == null) return;
            List items = factsByName.get(concept.getQName());
            // Extraction needs exactly one text block fact. With none or several, the source text
            // is ambiguous.
            if(items == null || items.isEmpty() || items.size() != 1) return;
            String textBlockContent = ((Fact) items.get(0)).getInnerText();
            if(StringUtils.isEmpty(textBlockContent)) return;

            if( StringUtils.isEmpty(giveRateConcept) ||
                    StringUtils.isEmpty(giveSharesConcept) ||
                    StringUtils.isEmpty(changeSharesConcept)) return;

            XbrlConcept concept1 = getTaxonomySet().getConcept(giveRateConcept);
            XbrlConcept concept2 = getTaxonomySet().getConcept(giveSharesConcept);
            XbrlConcept concept3 = getTaxonomySet().getConcept(changeSharesConcept);
            if(concept1 == null || concept2 == null || concept3 == null) return;

            // If any of the three per-ten-shares facts was already reported, nothing is extracted,
            // so parsed values never sit beside reported ones.
            items = factsByName.get(concept1.getQName());
            if(items != null && !items.isEmpty()) return;
            items = factsByName.get(concept2.getQName());
            if(items != null && !items.isEmpty()) return;
            items = factsByName.get(concept3.getQName());
            if(items != null && !items.isEmpty()) return;

            DividenPlan dividenPlan = new DividendTextBlockProcessor().extractBonus(textBlockContent);
            if(!dividenPlan.isBonus()) return;

            // The comment is appended before the extracted facts so that it precedes them in the
            // instance.
            XdmComment comment = instance.getOwnerDocument().createComment("抽取分配预案结果（无法保证完全准确）");
            instance.appendChild(comment);

            if(dividenPlan.getBonus10() != null) {
                buildCustomHeadItem(giveRateConcept, dividenPlan.getBonus10().toPlainString(), getMapping());
            }
            if(dividenPlan.getDividendShares() != null) {
                buildCustomHeadItem(giveSharesConcept,
                        dividenPlan.getDividendShares().toPlainString(),getMapping());
            }
            if(dividenPlan.getTransferShares() != null) {
                buildCustomHeadItem(changeSharesConcept,
                        dividenPlan.getTransferShares().toPlainString(),getMapping());
            }

            XbrlConcept concept4 = getTaxonomySet().getConcept(cashConcept);
            // The cash total is added independently and only when no fact for it exists yet.
            if(concept4 == null || dividenPlan.getBonusTotal() == null) return;
            items = factsByName.get(concept4.getQName());
            if(items != null && !items.isEmpty()) return;
            buildCustomHeadItem(cashConcept, dividenPlan.getBonusTotal().toPlainString(),getMapping());
        }catch (Throwable e){
            logger.error("extract bonus value",e);
        }
    }

    /**
     * Returns the text unchanged when it parses as a date. Otherwise the trimmed text, or "" for
     * null, is looked up in the config's [period] section, and the period's instant is preferred
     * over its end date. The trimmed text is returned when nothing resolves.
     */
    String parseCurrencyCode(String text) {
        String date = DataFixer.tryDateValue(text, true);
        if (StringUtils.isEmpty(date)) {
            date = ((text == null) ? "" : text.trim());
            IniReader cfg = loadTemplateConfig();
            String periodId = (cfg != null) ? cfg.getValue("period", date) : null;
            if (!StringUtils.isEmpty(periodId)) {
                XmtPeriod p = getActiveTemplate().getPeriod(periodId);
                if (p != null) {
                    if (!StringUtils.isEmpty(p.getInstant())) {
                        XmtPeriodDate pd = getActiveTemplate().getPeriodDate(p.getInstant());
                        String expr = (pd != null) ? DataFixer.tryDateValue(pd.getValue(), true) : null;
                        if (!StringUtils.isEmpty(expr)) date = expr;
                    } else if (!StringUtils.isEmpty(p.getEndDate())) {
                        XmtPeriodDate pd = getActiveTemplate().getPeriodDate(p.getEndDate());
                        String expr = (pd != null) ? DataFixer.tryDateValue(pd.getValue(), true) : null;
                        if (!StringUtils.isEmpty(expr)) date = expr;
                    }
                }
            }
        }
        return date;
    }

    public void bugfixTemplate(WordDocument doc) {
        try {
            IniReader cfg = loadTemplateConfig();
            if (cfg == null) return;
            String dateValue = cfg.getValue("common", "reportYear");
            String reportType = (getActiveTemplate() != null) ? getActiveTemplate().getReportType() : "";
            // Only TA1231 reports that set common/reportYear in the config are synced to the
            // report end date.
            if ((!StringUtils.isEmpty(dateValue)) && (StringUtils.equals("TA1231", reportType))) {
                String realDate = getActiveTemplate().getInstance().getContexts().getReportEndDate();
                syncReportYear(dateValue, realDate, doc);
            }
        }
        catch (Throwable ex) {
            logger.error("bug fix template", ex);
        }
    }

  /**
   * Reads the year typed into controls mapped to the '|'-separated concepts that have no period
   * reference. reportDate and both context dates must have at least 4 characters, with the year
   * first.
   */
  private void syncReportYear(String conceptName, String reportDate,
      WordDocument doc) {
    String[] splitConcepts = StringUtils.split(conceptName, '|');
    String reportYear = reportDate.substring(0, 4);

    Object tag = null;
    Set<String> years = new HashSet<String>();
    for (String ele : splitConcepts) {
      for (MapItemType mapItem : mapping.getConceptItems(ele)) {
        // Only period-less mappings are read, and blank or whitespace-only text is ignored.
        if (StringUtils.isEmpty(mapItem.getPeriodRef())) {
          for (IWordControl con : doc
              .getContentControlsFromName(mapItem.getName())) {
            String value = CLRString.trimAll(con.getInnerText());
            if (!StringUtils.isEmpty(value)) {
              years.add(value);
            }
          }
        }
      }
    }

    // Dates change only when exactly one distinct year was entered and it differs from the report
    // year. No value or several conflicting values leave the dates untouched.
    if (!years.contains(reportYear) && years.size() == 1) {
      // 改报告属性中的日期为另外一个
      String syncYear = years.iterator().next();

      XmtContexts ctxs = this.getActiveTemplate().getInstance().getContexts();
      String endDate = ctxs.getReportEndDate();
      String startDate = ctxs.getReportStartDate();
      // Only a period whose start and end fall in the same year is shifted, keeping month and day.
      // For example, 2023-01-01..2023-12-31 with Word year 2022 becomes 2022-01-01..2022-12-31. A
      // period spanning two years is left as is, and no message is sent.
      if (StringUtils.equals(startDate.substring(0, 4),
          endDate.substring(0, 4))) {
        endDate = syncYear + endDate.substring(4);
        ctxs.setReportEndDate(endDate);
        startDate = syncYear + startDate.substring(4);
        ctxs.setReportStartDate(startDate);
        String errMsg = ("Word报告属性中报告年份(" + reportYear
            + ")和Word中所填写报告年份(" + syncYear + ")不一致, 改用Word的报告年度：" + syncYear);
        XbrlMessage m = new XbrlMessage("REPORT", errMsg,
            MsgLevel.Error, null);
        m.setTag(tag);
        sendMessage(m);
      }
    }
  }

  @Override
  public CellValue getCellValue(String contextRef, XdmElement context,
      IContentControl cc) {
    return getCellValue(contextRef, context, cc, null);
  }



  @Override
  protected void buildRuleCheckResult(ComplexRule rule, CalcDetail calcDetail,
      CheckResultEnum checkR) {
    if (rule == null || calcDetail == null
        || StringUtils.isEmpty(rule.getCheckResultConcept())) {
      return;
    }

    // The anchor is the primary item's fact, otherwise the first child contribution that has a
    // fact. With no fact at all, nothing is written.
    Fact temp = null;
    if (calcDetail.getPrimaryItem() != null) {
      temp = calcDetail.getPrimaryItem().getFact();
    }
    if (temp == null && calcDetail.getChildFacts() != null) {
      for (CalcDetail.Contribution cb : calcDetail.getChildFacts()) {
        temp = cb.getFact();
        if (temp != null) {
          break;
        }
      }
    }
    if (temp == null) {
      return;
    }
    String checkResultConcept = rule.getCheckResultConcept();
    // A null result is written as 0.
    int checkResult = (checkR == null) ? 0 : checkR.value();
    XbrlConcept concept = findConcept(mapping, checkResultConcept);
    if (concept == null) {
      logger.error("concept not found: " + checkResultConcept);
      return;
    }

    Fact fact = getXbrlInstance().createFact(concept.getQName());
    fact.setInnerText(Integer.toString(checkResult));
    fact.setContextRef(temp.getContextRef());
    // The check result is an integer code, so it gets decimals 0 and the pure unit, whatever the
    // anchor fact uses.
    fact.setDecimals("0");
    fact.setUnitRef(pureUnitId);
    // The new fact is attached under the anchor fact's parent before the duplicate lookup, which
    // searches that same parent.
    temp.getParent().appendChild(fact);
    // 查找重复项, 并尝试更新现有值: 尝试多个表使用同一公式的情况
    Fact exists = findExistingFact(fact, (XdmElement) temp.getParent());
    // Only results other than 1 are logged, and only on Windows.
    if (checkResult != 1 && SystemUtils.IS_OS_WINDOWS)
      logger.warn("校验结果: " + fact);
    if (exists == null) {
      addFact(fact);
    } else if (!StringUtils.equals(fact.getInnerText(),
        exists.getInnerText())) {
      exists.setInnerText(fact.getInnerText());
      temp.removeChild(fact);
    }

  }

  protected void buildVarianceFact(ComplexRule rule, CalcDetail calcDetail,
      BigDecimal var) {
    if (rule == null || calcDetail == null
        || StringUtils.isEmpty(rule.getVarianceConcept())) {
      return;
    }

    Fact temp = null;
    if (calcDetail.getPrimaryItem() != null) {
      temp = calcDetail.getPrimaryItem().getFact();
    }
    if (temp == null && calcDetail.getChildFacts() != null) {
      for (CalcDetail.Contribution cb : calcDetail.getChildFacts()) {
        temp = cb.getFact();
        if (temp != null) {
          break;
        }
      }
    }
    if (temp == null) {
      return;
    }
    String varianceConcept = rule.getVarianceConcept();
    XbrlConcept concept = findConcept(mapping, varianceConcept);
    if (concept == null) {
      logger.error("concept not found: " + varianceConcept);
      return;
    }

    Fact fact = getXbrlInstance().createFact(concept.getQName());
    // A plain string avoids exponent notation, so 1E+3 is written as 1000. var must not be null
    // once the rule and calcDetail pass the checks.
    fact.setInnerText(var.toPlainString());
    fact.setContextRef(temp.getContextRef());
    // Decimals and unit are copied from the anchor so the variance matches the checked figure's
    // precision and currency.
    fact.setDecimals(temp.getDecimals());
    fact.setUnitRef(temp.getUnitRef());
    temp.getParent().appendChild(fact);
    // 查找重复项, 并尝试更新现有值: 尝试多个表使用同一公式的情况
    Fact exists = findExistingFact(fact, (XdmElement) temp.getParent());
    if (SystemUtils.IS_OS_WINDOWS)
      logger.info("差额科目: " + fact);
    if (exists == null) {
      addFact(fact);
    } else if (!StringUtils.equals(fact.getInnerText(),
        exists.getInnerText())) {
      exists.setInnerText(fact.getInnerText());
      temp.removeChild(fact);
    }

  }

  protected void buildVarianceDescrption(ComplexRule rule,
      CalcDetail calcDetail, String errMsg) {
    if (rule == null || calcDetail == null
        || StringUtils.isEmpty(rule.getVarianceDescConcept())) {
      return;
    }

    Fact temp = null;
    if (calcDetail.getPrimaryItem() != null) {
      temp = calcDetail.getPrimaryItem().getFact();
    }

    if (temp == null && calcDetail.getChildFacts() != null) {
      for (CalcDetail.Contribution cb : calcDetail.getChildFacts()) {
        temp = cb.getFact();
        if (temp != null) {
          break;
        }
      }
    }
    if (temp == null) {
      return;
    }
    String varianceDescConcept = rule.getVarianceDescConcept();
    XbrlConcept concept = findConcept(mapping, varianceDescConcept);
    if (concept == null) {
      logger.error("concept not found: " + varianceDescConcept);
      return;
    }

    // A text description carries no decimals or unit.
    Fact fact = getXbrlInstance().createFact(concept.getQName());
    fact.setInnerText(errMsg);
    fact.setContextRef(temp.getContextRef());
    temp.getParent().appendChild(fact);
    // 查找重复项, 并尝试更新现有值: 尝试多个表使用同一公式的情况
    Fact exists = findExistingFact(fact, (XdmElement) temp.getParent());
    if (SystemUtils.IS_OS_WINDOWS)
      logger.info("差额说明: " + fact);
    if (exists == null) {
      addFact(fact);
    } else if (!StringUtils.equals(fact.getInnerText(),
        exists.getInnerText())) {
      exists.setInnerText(fact.getInnerText());
      removeFact2(fact);
    }

  }
}
