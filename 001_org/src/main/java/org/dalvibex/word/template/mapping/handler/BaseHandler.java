/*
 * Base class for the handlers that HandlerManager drives, with no-op defaults for the section,
 * item and end hooks. It follows the current page from page placeholders, so a subclass's procItem
 * sees the page of the most recent page placeholder. GetUniqueConcept builds the key that the
 * subclasses use to match items.
 */
package org.dalvibex.word.template.mapping.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;

public abstract class BaseHandler {
	protected String currentPage = "page0";
	/**
	 * Static, so it is shared by every handler instance and filled lazily on the first lookup.
	 */
	private static HashMap<String, String> periodRefAliases = null;

	private String resolvePeriodRef(String periodRef) {
		if (periodRefAliases == null) {
			periodRefAliases = new HashMap<String, String>();
			periodRefAliases.put("上年度期末数", "本期期初数");
		}

		// Only one alias is defined; any other period ref, including null, is returned unchanged.
		String aliases = periodRefAliases.get(periodRef);
		return StringUtils.isEmpty(aliases) ? periodRef : aliases;
	}

	public void procPlaceholder(MapPlaceholder item) {
		if (item.isPage()) {
			this.currentPage = item.name;
		}
	}
	public void procSection(MapSection s) {
	}
	public void procItem(MapItemType item) {
	}
	public void endProc() {
	}
	/**
	 * 获取唯一标识项目的名称: concept+periodRef
	 * @param item 事项
	 * @return
	 */
	protected String GetUniqueConcept(MapItemType item) {
		String conceptName = item.getConcept() + " " + resolvePeriodRef(item.getPeriodRef());
		List<AxisValue> vals = item.getAxisValues();
		if (vals != null) {
			List<String> members = new ArrayList<String>();
			String sDim;
			for (AxisValue v : vals) {
				// Each axis value becomes a string of its non-null parts and is placed in sorted
				// position, so the order of axis values does not change the key: " d:B" then "
				// d:A" gives the list [ d:A,  d:B] either way. Duplicates are kept.
				sDim = (v.dimension == null ? "" : (" d:" + v.dimension))
						+ (v.member == null ? "" : (" m:" + v.member))
						+ (v.occRef == null ? "" : (" o:" + v.occRef))
						+ (v.source == null ? "" : (" s:" + v.source));
				Boolean insert = false;
				for (int i = 0; i < members.size(); i++) {
					if (sDim.compareTo(members.get(i)) <= 0) {
						members.add(i, sDim);
						insert = true;
						break;
					}
				}

				if (insert == false) {
					members.add(sDim);
				}
			}
			// An empty axis list appends "[]", so it yields a different key from a null list,
			// which appends nothing.
			return conceptName + members.toString();
		} else {
			return conceptName;
		}
	}
}
