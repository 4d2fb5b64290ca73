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
    private ValidateResult validateResult;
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
                // The case labels are values looked up through controlTypeSwitchMap, not
                // ControlType ordinals.
                switch (controlTypeSwitchMap()[type.getControlType().ordinal()]) {
                    case 2:
                    case 9:
                        String rawText = control.toText(type);
                        // Text containing a tab is only trimmed at its ends; trimAll is applied
                        // only to tab-free text.
                        if (StringUtils.contains(rawText, "\t")) {
                            value = CLRString.trim(rawText);
                        } else {
                            value = CLRString.trimAll(rawText);
                        }
                        break;
                    case 5:
                    case 11:
                    case 12:
                    case 16:
                    case 17:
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
                    switch (periodTypeSwitchMap()[concept.getPeriodType().ordinal()]) {
                        case 2:
                            targetFact.setContextRef(this.ctxIdThisPeriodEnd);
                            break;
                        case 3:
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
                this.instance.removeChild(targetFact, existingFact);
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
                    switch (periodTypeSwitchMap()[concept.getPeriodType().ordinal()]) {
                        case 2:
                            f.setContextRef(this.ctxIdThisPeriodEnd);
                            break;
                        case 3:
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
}
