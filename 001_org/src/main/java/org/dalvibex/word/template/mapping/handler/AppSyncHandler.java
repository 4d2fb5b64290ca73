/*
 * Collects the items of primary sections and the app-sync items found outside them, then links
 * each app-sync item to the primary items that share its key. While procItem runs, primary-section
 * items are grouped under the key from GetUniqueConcept, and the page where each key first appears
 * is recorded. In endProc every item in the matching group is marked primary, and their names,
 * joined with "|", become the app-sync item's primary item. The recorded page is also added as a
 * sync page to the nearest enclosing section. procSection must be called before the items it
 * contains, and all state is cleared after endProc.
 */
package org.dalvibex.word.template.mapping.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapType;

/**
 * 处理起始同步的事项, 将信息补齐并更新其所属的section
 *
 */
public class AppSyncHandler extends BaseHandler {
	/**
	 * 将数据域的项目按唯一概念名称归类
	 */
	private HashMap<String, List<MapItemType>> itemsByConcept;
	/**
	 * 数据域项目所在的页码
	 */
	private HashMap<String, String> pageByConcept;
	/**
	 * 起始同步项
	 */
	private ArrayList<MapItemType> appSyncItems;
	/**
	 * Set by each procSection call; it decides which branch procItem takes for every item until
	 * the next section arrives.
	 */
	private boolean inPrimarySection;

	public AppSyncHandler() {
		this.reset();
	}

	private void reset() {
		this.itemsByConcept = new HashMap<String, List<MapItemType>>();
		this.pageByConcept = new HashMap<String, String>();
		this.appSyncItems = new ArrayList<MapItemType>();
		this.inPrimarySection = false;
	}

	@Override
	public void procSection(MapSection section) {
		this.inPrimarySection = section.isPrimary;
	}

	@Override
	public void procItem(MapItemType item) {
		if (this.inPrimarySection) {
			/*
			 * 数据域的项目都按名称排列
			 */
			String name = this.GetUniqueConcept(item);
			List<MapItemType> items = this.itemsByConcept.get(name);
			if (items == null) {
				items = new ArrayList<MapItemType>();
				this.itemsByConcept.put(name, items);
				// Only the first item with a given key stores its page, so a later duplicate on
				// another page does not change the sync page.
				this.pageByConcept.put(name, this.currentPage);
			}
			items.add(item);
		} else {
			/*
			 * 记录需要处理起始同步的事项
			 */
			if (item.isAppSync()) {
				this.appSyncItems.add(item);
			}
		}
	}

	@Override
	public void endProc() {
		for (MapItemType item : this.appSyncItems) {
			String name = this.GetUniqueConcept(item);
			if (this.itemsByConcept.containsKey(name)) {
				/*
				 * 在所有数据域的项目中得到其两边的名称. 不只一个另一边的数据例子:<br>
				 * 长期待摊费用 期末数 ------->长期待摊费用 期初数<br>
				 * 长期待摊费用 期末数 ------->其中:预计半年内(含半年)摊销的部分 期末数
				 */
				String primaryItem = "";
				for (MapItemType otherSide : this.itemsByConcept.get(name)) {
					otherSide.setIsPrimary(true);
					// Names are appended in the order the items arrived, so group items A and B
					// give "A|B".
					primaryItem += StringUtils.isEmpty(primaryItem) ? otherSide.name : "|" + otherSide.name;
				}
				item.setPrimaryItem(primaryItem);
				/*
				 * 添加其所属的section为起始同步
				 */
				IMapInfo parent = item.parent;
				// Climbs the parent chain to the first Section; if no ancestor is a section, no
				// sync page is added.
				while (parent != null) {
					if (parent.getMapType() == MapType.Section) {
						((MapSection) parent).addSyncPage(this.pageByConcept.get(name));
						break;
					}
					parent = parent.getParent();
				}
			} else {
				// The unmatched item is only logged and keeps its existing primary item.
				System.err.println("App sync for " + name + " not found.");
			}
		}

		// Clearing the maps lets the same handler instance process another mapping pass.
		this.reset();
	}
}
