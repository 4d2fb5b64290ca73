package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdContentControlType;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchema;

/**
 * Builds instance facts from tagged Word controls. The state kept here covers only one build.
 */
public class XbrlInstanceBuilder extends XbrlBuilderBase
{
	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

	private boolean negated;

	private HashSet<String> seenKeys=new HashSet<String> ();

	private HashSet<Fact> visitedFacts = new HashSet<>();

	static class ControlRowPair {
		private final WdContentControl control;
		private final WdRow row;

		WdContentControl getControl() {
			return control;
		}
		WdRow getRow() {
			return row;
		}

		ControlRowPair(WdContentControl control1, WdRow row1){
			this.control = control1;
			this.row = row1;
		}
	}

	static class TupleTable{
		private final VirtualTuple tuple;
		private final WdTable table;
		VirtualTuple getTuple() {
			return tuple;
		}
		WdTable getTable() {
			return table;
		}
		TupleTable(VirtualTuple tuple2, WdTable table2){
			this.tuple = tuple2;
			this.table = table2;
		}

		@Override
		public int hashCode(){
			return tuple.hashCode()*31 + (table != null ? table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object v){
			// Equality is by reference of both parts. The tuple must be non-null because hashCode
			// dereferences it.
			if(v instanceof TupleTable){
				TupleTable other=(TupleTable) v;
				if (other.table == this.table && other.tuple == this.tuple) return true;
				return false;
			}
			return false;
		}
	}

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
		String filteredValue = normalizeValue(control, formattedValue, item, scope, numberValue);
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
			String value = extractControlValue(control, dc, controlInfo, item);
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
			String filteredValue = normalizeValue(control, value, item, null, new GenericMutable<BigDecimal>());

			String v2 = filteredValue;
			// Prefix and suffix are added only to a non-empty value, so empty input stays empty.
			if (!StringUtils.isEmpty(filteredValue) && !StringUtils.isEmpty(item.getPrefix())) {
				v2 = item.getPrefix() + v2;
			}
			if (!StringUtils.isEmpty(filteredValue) && !StringUtils.isEmpty(item.getSuffix())) {
				v2 = v2 + item.getSuffix();
			}

			String filtered = DataFixer.filterValue(item, dc, v2, filteredValue, getPeriodEndDate(), null, null);
			return filtered;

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
}
