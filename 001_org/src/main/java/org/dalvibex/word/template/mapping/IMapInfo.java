/*
 * Defines the node contract for the document mapping tree. It covers identity (name,
 * content-control id, concept, caption, cell address), structure (parent, children, siblings,
 * owner document, top section), XML output through writeContent, layout recalculation through
 * computeXY, and key-action queries.
 */
package org.dalvibex.word.template.mapping;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.tagging.XlRangeContext;

public interface IMapInfo extends Cloneable
{
	String getName();
	void setName(String value);
	int getOrder(boolean isEnd);
	void rename(Map<String, String> nameMap);
	String getContentControlId();
	/**
	 复制当前对象。
	 
	 <returns>复制的对象。</returns>
	*/
	IMapInfo clone();
	/**
	 * As ForEach shows, an implementation writes its own element and attributes, then each child
	 * through this same method, and then closes the element.
	 */
	void writeContent(XMLStreamWriter writer, WriteContext ctx) throws XMLStreamException;
	List<IMapInfo> getChildren();
	List<MapItemType> getChildItems(List<MapItemType> stack);

	void cacheMe(DocumentMapping map);
	void delete();
	void appendChild(IMapInfo child);
	void addRange(Iterable<IMapInfo> ranges);
	/**
	 从子节点列表中删除对象。
	 
	 <param name="obj">要删除的子节点。</param>
	 <returns>如果删除成，则为 true；如果未删除，则为 false。</returns>
	*/
	boolean removeChild(IMapInfo obj);
	MapType getMapType();
	/**
	 父节点对象。
	*/
	IMapInfo getParent();
	void setParent(IMapInfo value);
	/**
	 清除文档映射范围。
	*/
	void clearRanges();
	/** 
	 根据兄弟对象的范围重新计算当前对象的范围。 
	 
	 <param name="builder">生成器。</param>
	 <returns>如果需要重新计算当前对象，则为 false；否则为 true。</returns>
	 <remarks>子类如果需要改变此方法的行为，则重写此方法。</remarks>
	*/
	boolean computeXY(IBuilder builder, XlRangeContext ctx);
	/**
	 确定范围的行列均包含在其它兄范围内。
	*/
	boolean rangeContain(IMapInfo map);
	/**
	 所属的文档对象。
	*/
	DocumentMapping getOwnerDocument();
	void setOwnerDocument(DocumentMapping value);
	boolean isIgnorePeriod();
	void setIgnorePeriod(boolean value);
	/**
	 判断是否包含按键代码。
	*/
	boolean containsKeyCode();
	/**
	 判断是否包含键设置结束信息。
	*/
	boolean containsSetValue();
	boolean hasKeyAction(KeyActionType action);
	boolean hasKeyAction(KeyActionType action, boolean isWholeMapping);
	String getKeyCode(KeyActionType value);
	boolean hasKeyCode(KeyActionType action, String keyCode);
	IMapInfo getNextSibling();
	IMapInfo getTopSection();
	String getCellAddress();
	/**
	 概念名称。
	*/
	String getConcept();
	/**
	 标题文本。
	*/
	String getCaption();
	String getSetValueKeyCode(KeyActionType value);
	boolean isDescedantsOf(IMapInfo ti);
}
