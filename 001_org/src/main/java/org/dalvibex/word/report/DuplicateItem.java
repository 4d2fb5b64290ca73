/*
 * Collects facts that share one concept (taken from the first fact) as subitems, each holding a
 * copy of its fact's value, tag and priority, and reports how their values differ. The counting
 * methods compare raw strings or numeric absolute values. isNegatedLabel looks up subitem tags in
 * the mapping, then the tags listed in each fact's other-tags attribute. After PostClear every
 * subitem's fact is null, so getFirstFact returns null and the second pass of isNegatedLabel skips
 * every subitem.
 */
package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;

import system.lang.Decimal;

public class DuplicateItem {
	private XbrlConcept concept;

	/**
	 * 概念
	 */
	XbrlConcept getConcept() {
		return concept;
	}

	private List<DuplicateSubItem> subItems = new ArrayList<DuplicateSubItem>();

	/**
	 * 子项
	 */
	public List<DuplicateSubItem> getSubItems() {
		return subItems;
	}

	/**
	 * 不重复值的成员
	 * */
	public Set<String> getDistictValues() {
		Set<String> values = new HashSet<String>();
		for (DuplicateSubItem m : subItems) {
			String v = m.getValue();
			// Null and empty values both become "", so they count as one distinct value.
			values.add(StringUtils.isEmpty(v) ? "" : v);
		}
		return values;
	}
	
	/**
	 * 不重复绝对值的数量
	 * */
	public int getDistictAbsValues() {
		Set<String> values = new HashSet<String>();
		for (DuplicateSubItem m : subItems) {
			String v = m.getValue();
			if (StringUtils.isEmpty(v)){
				values.add("");
				continue;
			}
			// Text that Decimal.parse cannot turn into a number gives null and is kept as written;
			// numbers are stored by absolute value, so "-5" and "5" count once.
			BigDecimal d = Decimal.parse(v);
			if (d == null) {
				values.add(v);
				continue;
			}
			values.add(d.abs().toPlainString());
		}
		return values.size();
	}

	/**
	 * 值不重复的数量
	 * */
	public int getDistinctValueCount() {
		// Starts from the total and subtracts one for each item equal to some earlier item; the
		// break keeps each item from being subtracted twice. For values A,B,A,A, items 2 and 3
		// each match item 0, giving 4-2=2. Here null and "" count as different values.
		int count = subItems.size();
		//值不重复的数量
		for (int i = 1; i < subItems.size(); i++) {
			for (int j = 0; j < i; j++) {
				if (StringUtils.equals(subItems.get(i).getValue(), subItems.get(j).getValue())) {
					count -= 1;
					break;
				}
			}
		}
		return count;
	}
	
	private int priorIndex = -1;
	private IMapInfo mapInfo;

	public IMapInfo getMapInfo() {
		return mapInfo;
	}

	public DuplicateItem(Fact fact, IMapInfo mapInfo) {
		this.mapInfo = mapInfo;
		this.concept = fact.getConcept();
		DuplicateSubItem subItem = new DuplicateSubItem(fact);
		subItems.add(subItem);
	}

	/**
	 * The given priority replaces the one the subitem read from its fact.
	 */
	public DuplicateItem(Fact fact, IMapInfo mapInfo, int contentPriority) {
		this.mapInfo = mapInfo;
		this.concept = fact.getConcept();
		DuplicateSubItem subItem = new DuplicateSubItem(fact);
		subItem.setPriority(contentPriority);
		subItems.add(subItem);
	}

	public Fact getFirstFact() {
		return getSubItems().size() > 0 ? getSubItems().get(0).getFact() : null;
	}

	/**
	 * Releases the concept and the fact references, while the copied values, ids and tags stay
	 * readable.
	 */
	public void PostClear() {
		concept = null;
		for (DuplicateSubItem si : subItems) {
			si.setFact(null);
		}
	}

	/**
	 * 取负属性
	 */
	public boolean isNegatedLabel(DocumentMapping mapping) {
		for (DuplicateSubItem i : subItems) {
			MapItemType mapItem = mapping.getItem(i.getTag());
			if (mapItem == null)
				continue;

			if (mapItem.isNegatedLabel()) {
				// negatedValue is set only on this path; a match found in the other-tags pass
				// returns true and leaves it unchanged.
				negatedValue = i.getValue();
				return true;
			}
		}

		for (DuplicateSubItem si : subItems) {
			if (si.getFact() == null)
				continue;

			// The attribute holds tags separated by '|', each looked up in the same mapping.
			String otherTags = si.getFact().getAttributeValue(WordDocument.gbcOtherTags);
			if (StringUtils.isEmpty(otherTags))
				continue;

			for (String tag : StringUtils.split(otherTags, '|')) {
				MapItemType mapItem = mapping.getItem(tag);
				if (mapItem == null)
					continue;

				if (mapItem.isNegatedLabel())
					return true;
			}
		}

		return false;
	}

	/**
	 * 取负的子项的值
	 */
	private String negatedValue;

	public String getNegatedValue() {
		return negatedValue;
	}
}
