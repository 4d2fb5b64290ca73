/*
 * Collects, for one key code, which mapping entries open, close or lie inside a repeatable block,
 * and which sections its item types belong to. parse scans the mapping's direct children once and
 * checks both each entry's extra actions and its own key code. addItemType and addDynamicItems
 * then record item types and their sections, skipping duplicates.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;

/**
 * 动态表信息
 * 
 */
public class RepeatableChapterInfo {

	public RepeatableChapterInfo(String keyCode) {
		this.keyCode = keyCode;
	}

	/**
	 * 动态表的Key编码
	 */
	private String keyCode;
	/**
	 * 校验
	 */
	public boolean isMatch(String keyCode) {
		// Comparison is null-safe, so a null code matches an instance built with a null code.
		return StringUtils.equals(this.keyCode, keyCode);
	}
	/**
	 * 动态表开始部分
	 */
	private List<String> startSections = new ArrayList<String>();
	/**
	 * 动态表结束部分
	 */
	private List<String> endSections = new ArrayList<String>();
	/**
	 * 动态表中涉及到的章节名称
	 */
	private List<String> sectionNames = new ArrayList<String>();
	/**
	 * 所有章节
	 */
	private HashSet<String> allSections = new HashSet<String>();
	private DocumentMapping mapping;

	/**
	 * 解析动态表及章节
	 */
	public void parse(DocumentMapping mapping) {
		this.mapping = mapping;
		// Only direct children are scanned, and children that are not MapInfo are skipped.
		for (IMapInfo mi : mapping.getChildren()) {
			MapInfo minfo = mi instanceof MapInfo ? (MapInfo) mi : null;
			if (minfo == null)
				continue;
			// An entry's extra actions can name other key codes, so one entry may take part in
			// several repeatable blocks; the actions that match this key code are handled here,
			// before the entry's own code.
			if (minfo.getOtherActions() != null && minfo.getOtherActions().length >= 1) {
				for (DefaultKeyAction action : minfo.getOtherActions()) {
					if (StringUtils.equals(action.getKeyCode(), keyCode)) {
						switch (action.getKeyAction()) {
						case BookmarkStart:
							// The start and end lists keep first-seen order without duplicates,
							// while allSections is unordered.
							if (!startSections.contains(mi.getName()))
								startSections.add(mi.getName());
							allSections.add(mi.getName());
							break;
						case BookmarkEnd:
							if (!endSections.contains(mi.getName()))
								endSections.add(mi.getName());
							allSections.add(mi.getName());
							break;
						// Body bookmarks join only allSections, never the start or end lists.
						case RepeatableBookmark:
							allSections.add(mi.getName());
							break;
						default:
							break;
						}
					}
				}
			}
			if (StringUtils.equals(keyCode, minfo.getKeyCode())) {
				switch (minfo.getKeyAction()) {
				case BookmarkStart:
					if (!startSections.contains(mi.getName()))
						startSections.add(mi.getName());
					allSections.add(mi.getName());
					break;
				case BookmarkEnd:
					if (!endSections.contains(mi.getName()))
						endSections.add(mi.getName());
					allSections.add(mi.getName());
					break;
				case RepeatableBookmark:
					allSections.add(mi.getName());
					break;
				default:
					break;
				}
			}
		}
	}

	private List<MapItemType> itemTypes;
	
	/**
	 * Stays null until the first item type is added, so callers must handle null.
	 */
	List<MapItemType> getItemTypes() {
		return itemTypes;
	}
	
	void addItemType(MapItemType t){
		if (this.itemTypes == null) {
			this.itemTypes = new ArrayList<MapItemType>();
		}
		// Duplicates are found through contains, and a section name is recorded once even when
		// several types share it; a type without a true section adds no name.
		if (!this.itemTypes.contains(t)) {
			this.itemTypes.add(t);
			MapSection section = t.getTrueSection();
			if(section!=null && !sectionNames.contains(section.getName()))
			{
				this.sectionNames.add(section.getName());
			}
		}
	}
	
	public void addDynamicItems(List<MapItemType> itemList){
		if(itemList==null)
			return;
		for(MapItemType type:itemList){
			addItemType(type);
		}
	}

	
	/**
	 * Returns the live list, so changes by the caller affect this object.
	 */
	public List<String> getStartSection() {
		return startSections;
	}

	public HashSet<String> getAllSections() {
		return allSections;
	}
	
	
}
