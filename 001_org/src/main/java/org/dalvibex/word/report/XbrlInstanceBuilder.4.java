package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdContentControlType;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.StringHelper;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.lang.MutableString;
import system.qizx.xdm.XdmElement;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
    private final static Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
    private WdApplication application = new WdApplication();
    private MutableString valueHolder = new MutableString();
    private boolean negated;
    private HashSet<IWordControl> controlsWithTarget = new HashSet<IWordControl>();
    boolean addTagAttribute;
    private boolean outputComments;
    private boolean overrideTargetFact;
    private boolean checkPrecision;
    /**
     * Keyed by control tag, this holds the trimmed numbers of facts built from merged cells.
     */
    Map<String, List<String>> conceptNames = new HashMap<String, List<String>>();

    static class ControlRowPair {
        private final WdContentControl control;
        private final WdRow row;

        WdContentControl getControl() {
            return control;
        }

        WdRow getRow() {
            return row;
        }

        ControlRowPair(WdContentControl control, WdRow row) {
            this.control = control;
            this.row = row;
        }
    }

    static class TupleTable {
        private final VirtualTuple tuple;
        private final WdTable table;

        VirtualTuple getTuple() {
            return tuple;
        }

        WdTable getTable() {
            return table;
        }

        TupleTable(VirtualTuple tuple, WdTable table) {
            this.tuple = tuple;
            this.table = table;
        }

        @Override
        public int hashCode() {
            // Equality uses identity of tuple and table, and identical pairs always share this
            // hash. tuple must not be null.
            return tuple.hashCode() * 31 + (table != null ? table.hashCode() : 0);
        }

        @Override
        public boolean equals(Object v) {
            if (v instanceof TupleTable) {
                TupleTable temp = (TupleTable) v;
                if (temp.table == this.table && temp.tuple == tuple) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    static final class IndexedElement {
        int first;
        int second;
        XdmElement element;
    }
    
    private XdmElement activeElement;
    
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
                checkNegatedOwner(ownerTable);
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
                value = getControlValue2(control, conceptObj, info, mi);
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
                                WdLogicCell cell = ((WdLogicRow) logicTable.getLogicRows().get(j)).getCell(y);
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
                                        String value2 = getControlValue2(control2, conceptObj, info2, mi);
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

            checkConceptType(mi, conceptObj);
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
                    if (applySingleCheckbox(fact, mi, control)) {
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
                        linkChildTupleRow(fact, mi, parent, control);
                    }
                    if (mi.hasKeyAction(KeyActionType.ChildTupleCol)) {
                        linkChildTupleCol(fact, mi, parent, control);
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
                applyControlFact(control, mi, fact, orgVal);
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
                                // by selectPrimaryFact.
                                control.setTargetFact(facts.length == 1 ? fact2 : selectPrimaryFact(facts));
                            }
                        }

                        Fact fact3 = linkFactToControl(fact2, mi, conceptObj, control, orgVal);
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
                                control.setTargetFact(facts.length == 1 ? fact2 : selectPrimaryFact(facts));
                            }
                        }
                        Fact fact3 = linkFactToControl(fact2, mi, conceptObj, control, orgVal);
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
                Fact fact3 = linkFactToControl(fact, mi, conceptObj, control, orgVal);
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
}
