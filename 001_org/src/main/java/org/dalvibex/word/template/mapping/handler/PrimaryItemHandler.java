/*
 * Resolves the primary-item and HTML-expression references of items against the items in primary
 * sections. procItem records the primary-section items by name with their pages, the "|"-separated
 * names in each item's primary item, and the $name references in its HTML complex rule
 * expressions. In endProc, a referenced item on the same page gets a binding to the referring
 * item. A referenced item on a different page is marked primary, and its page is added as a sync
 * page to the referring item's section. Names that are not found are skipped, and all state is
 * reset afterwards.
 */
package org.dalvibex.word.template.mapping.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapType;

/**
 * 两边的同一个项目需要互相结成主项目或绑定关系 此类保存所有需要转变成主项目的按名称排序的信息
 */
public class PrimaryItemHandler extends BaseHandler {
	/**
	 * 存储需要建立主项目关系的项目
	 */
	private HashMap<MapItemType, List<String>> primaryItemsByItem;
	/**
	 * 建立映射关系的项目
	 */
	private HashMap<String, MapItemType> itemsByName;
	/**
	 * 项目在数据域的页面索引
	 */
	private HashMap<String, String> pageByName;
	/**
	 * 当前项目是否在数据域中
	 */
	private boolean inPrimarySection;
	/**
	 * Html表达式中引用的项目
	 */
	private HashMap<MapItemType, List<String>> htmlRefsByItem;

	public PrimaryItemHandler() {
		this.reset();
	}

	private void reset() {
		this.inPrimarySection = false;
		this.primaryItemsByItem = new HashMap<MapItemType, List<String>>();
		this.itemsByName = new HashMap<String, MapItemType>();
		this.pageByName = new HashMap<String, String>();
		this.htmlRefsByItem = new HashMap<MapItemType, List<String>>();
	}

	@Override
	public void procSection(MapSection item) {
		this.inPrimarySection = item.isPrimary;
	}

	@Override
	public void procItem(MapItemType item) {
		/*
		 * 记录项目在数据域的位置和快速检索用的字典.
		 */
		if (this.inPrimarySection) {
			// A later primary-section item with the same name replaces the earlier one and its
			// page.
			this.itemsByName.put(item.name, item);
			this.pageByName.put(item.name, this.currentPage);
		}

		/*
		 * 映射主项目
		 */
		if (!StringUtils.isEmpty(item.getPrimaryItem())) {
			List<String> names = new ArrayList<String>();
			// Blank entries are dropped after trimming, so " A | |B" yields [A, B].
			for (String name : StringUtils.split(item.getPrimaryItem(), '|')) {
				name = name.trim();
				if (!StringUtils.isEmpty(name)) {
					names.add(name);
				}
			}
	
			if (names.size() > 0) {
				this.primaryItemsByItem.put(item, names);
				// The referring item's page is stored too, so endProc can compare both sides. It
				// shares the map with primary-section names, so an item of the same name
				// overwrites that entry.
				this.pageByName.put(item.name, this.currentPage);
			}
		}

		/*
		 * 找出标签表达式中引用到的项目, 同时记录项目的位置信息.
		 */
		ComplexRule[] htmls = item.getHtmlComplexRules();
		if (htmls != null) {
			List<String> refItems = new ArrayList<String>();
			// The list is registered even when no expression yields a reference.
			this.htmlRefsByItem.put(item, refItems);
			this.pageByName.put(item.name, this.currentPage);
			for (ComplexRule rule : htmls) {
				String str = rule.getExpression();
				if (!StringUtils.isEmpty(str)) {
					// Splits on every character other than $, letters, digits and underscore, and
					// keeps only tokens starting with $: "$Sales+$Cost*2" gives Sales and Cost.
					for (String sItem : str.split("[^$A-Z_a-z0-9]")) {
						if (!StringUtils.isEmpty(sItem) && sItem.charAt(0) == '$') {
							refItems.add(sItem.substring(1));
						}
					}
				} else {
					System.err.println("Null ComplexRule expression! Page:" + this.currentPage + " name:" + item.name);
				}
			}
		}
	}

	/**
	 * Adds the page to the nearest Section ancestor of the item; nothing happens if no ancestor is
	 * a section.
	 */
	private void addSyncPageToSection(MapItemType item, String page) {
		IMapInfo sec = item.parent;
		while (sec != null) {
			if (sec.getMapType() == MapType.Section) {
				((MapSection) sec).addSyncPage(page);
				break;
			}
			sec = sec.getParent();
		}
	}

	@Override
	public void endProc() {
		for (MapItemType item : this.primaryItemsByItem.keySet()) {
			/*
			 * 根据primaryItem映射主项目.
			 */
			List<String> primaryItems = this.primaryItemsByItem.get(item);
			String primaryItem = null;
			for (String name : primaryItems) {
				MapItemType mappingSide = this.itemsByName.get(name);
				if (mappingSide == null) {
					System.err.println(name + " in primaryItem for " + item.name + " not found.");
					continue;
				}

				String sPage = this.pageByName.get(name);
				// Same page means a binding rather than a primary link.
				if (sPage.equals(this.pageByName.get(item.name))) {
					mappingSide.addBindingItem(item.name);
				} else {
					mappingSide.setIsPrimary(true);
					// Only names found on other pages are joined: A and B on other pages give
					// "A|B". If every name is found on the same page or not found at all, the
					// variable stays null and the item keeps its original primary item.
					if (primaryItem == null) {
						primaryItem = name;
					} else {
						primaryItem += "|" + name;
					}

					this.addSyncPageToSection(item, sPage);
				}
			}
			if (primaryItem != null) {
				item.setPrimaryItem(primaryItem);
			}
		}

		/*
		 * 根据htmlRef映射主项目.
		 */
		for (MapItemType item : this.htmlRefsByItem.keySet()) {
			List<String> reflist = this.htmlRefsByItem.get(item);
			for (String name : reflist) {
				MapItemType mappingSide = this.itemsByName.get(name);
				if (mappingSide != null) {
					String sPage = this.pageByName.get(mappingSide.name);
					// Unlike the primary-item loop, a reference on the same page is left alone
					// here, and a name that is not found is not logged.
					if (!sPage.equals(this.pageByName.get(item.name))) {
						mappingSide.setIsPrimary(true);
						this.addSyncPageToSection(item, sPage);
					}
				}
			}
		}

		this.reset();
	}
}
