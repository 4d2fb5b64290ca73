/*
 * A plain holder for one style: its name, a key/value content map, the name of a linked style, its
 * StyleType (Character by default), and WdStyle references for itself and the style it is based
 * on.
 */
package org.dalvibex.word.tagging;

import java.util.HashMap;

/** 
 样式信息
*/
public class StyleInfo {
	private String name;
	/**
	 * Starts as an empty map; setContent swaps in the caller's map rather than merging it.
	 */
	private HashMap<String, String> content = new HashMap<String, String>();
	private String linkStyle;
	private StyleType styleType = StyleType.Character;

	/**
	 * 基础样式
	 */
	public WdStyle getBasedOnStyle() {
		return basedOnStyle;
	}

	public void setBasedOnStyle(WdStyle basedOnStyle) {
		this.basedOnStyle = basedOnStyle;
	}

	private WdStyle wdStyle;
	
	/**
	 * 对应的样式
	 */
	public WdStyle getWdStyle() {
		return wdStyle;
	}

	public void setWdStyle(WdStyle wdStyle) {
		this.wdStyle = wdStyle;
	}
	
	public StyleType getStyleType() {
		return styleType;
	}

	public void setStyleType(StyleType styleType) {
		this.styleType = styleType;
	}

	/**
	 * 样式名称
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 样式内容
	 */
	public HashMap<String, String> getContent() {
		return content;
	}

	public void setContent(HashMap<String, String> content) {
		this.content = content;
	}

	/**
	 * 链接样式
	 */
	public String getLinkStyle() {
		return linkStyle;
	}

	public void setLinkStyle(String linkStyle) {
		this.linkStyle = linkStyle;
	}

	private WdStyle basedOnStyle;
}
