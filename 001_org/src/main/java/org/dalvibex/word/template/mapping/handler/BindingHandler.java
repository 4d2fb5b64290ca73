/*
 * Links binding items that share a page and a unique concept key. procItem groups binding items
 * under the current page plus GetUniqueConcept. endProc gives each member of a group of two or
 * more the "|"-joined names of the other members, then clears the state.
 */
package org.dalvibex.word.template.mapping.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.MapItemType;

/**
 * 可绑定的项目之间结成绑定关系
 */
public class BindingHandler extends BaseHandler{
	private HashMap<String, List<MapItemType>> itemsByKey;

	public BindingHandler() {
		this.reset();
	}

	private void reset() {
		this.itemsByKey = new HashMap<String, List<MapItemType>>();
	}

	@Override
	public void procItem(MapItemType item) {
		if (item.isBinding()) {
			String sPage = this.currentPage;

			// The page prefix stops items with the same concept on different pages from binding to
			// each other.
			String key = sPage + this.GetUniqueConcept(item);
			List<MapItemType> items = itemsByKey.get(key);
			if (items == null) {
				items = new ArrayList<MapItemType>();
				itemsByKey.put(key, items);
			}

			items.add(item);
		}
	}

	@Override
	public void endProc() {
		for (String name : this.itemsByKey.keySet()) {
			List<MapItemType> list = this.itemsByKey.get(name);
			// A group with a single item gets no binding.
			if (list != null && list.size() > 1) {
				// With A, B and C in one group, A receives "B|C", B receives "A|C" and C receives
				// "A|B".
				for (int i = 0; i < list.size(); i++) {
					String s = "";
					for (int j = 0; j < list.size(); j++) {
						if (i != j) {
							s = s + (StringUtils.isEmpty(s) ? "" : "|") + list.get(j).getName();
						}
					}
					list.get(i).addBindingItem(s);
				}
			}
		}

		this.reset();
	}
}
