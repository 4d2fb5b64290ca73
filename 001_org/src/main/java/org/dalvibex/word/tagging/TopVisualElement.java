package org.dalvibex.word.tagging;

import java.util.List;

/**
 * The contract for comparable top-level body elements: control presence, text, header lookup among
 * outline sections, and the section they belong to.
 */
public interface TopVisualElement extends Comparable<TopVisualElement>{
	public boolean isWithControl();
	public OutlineNode getHeader(List<OutlineNode> sections);
	/** 
	 获取内部文本
	*/
	public String getInnerText2();

	/** 
	 判断是否为段落。
	*/
	public boolean isParagraph();
	
	/** 
	 所在节属性
	*/
	public WdSectPr getWithinSection();
	/**
	 * 放置节
	 */
	public void setWithinSection(WdSectPr value);
}
