package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.report.data.DividenPlan;
import org.dalvibex.word.report.data.DividendTextBlockProcessor;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.CRange;
import org.dalvibex.word.template.mapping.CompiledExpression;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExecutionContext;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.Parser;
import org.dalvibex.word.template.mapping.RpnOperand;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.MutableString;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmElement;

/**
 * Builds the instance from a Word document and checks that custom tables agree with the system
 * tables they sit beside.
 */
public class XbrlInstanceBuilder extends XbrlBuilderBase {
    private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

    static class ControlRowPair {
        private final WdContentControl control;
        private final WdRow row;

        WdContentControl getControl() {
            return this.control;
        }

        WdRow getRow2() {
            return this.row;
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
            return this.tuple;
        }

        WdTable getTable() {
            return this.table;
        }

        TupleTable(VirtualTuple tuple, WdTable table) {
            this.tuple = tuple;
            this.table = table;
        }

        /**
         * Hashes by the tuple's own hash, so tuple must not be null; table may be null.
         */
        @Override
        public int hashCode() {
            int hash = this.tuple.hashCode();
            if (this.table != null) return hash * 31 + this.table.hashCode();
            return hash * 31;
        }

        @Override
        public boolean equals(Object v) {
            if (!(v instanceof TupleTable)) return false;
            TupleTable other = (TupleTable) v;
            if (other.table != this.table || other.tuple != this.tuple) return false;
            return true;
        }
    }

    private WdApplication application = new WdApplication();
    private TableHelper tableHelper;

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
        BigDecimal scale = MapMultiple.parseScale(desc, null);
        return scale;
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
}
