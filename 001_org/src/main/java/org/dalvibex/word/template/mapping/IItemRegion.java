/*
 * Describes a data item region: concept, period reference, axis values, occurrence sources, count
 * concept and content priority.
 */
package org.dalvibex.word.template.mapping;

import java.util.List;

import org.dalvibex.word.template.IOccSource;

/** 
 数据项区域属性的接口。 
 
*/
public interface IItemRegion extends IMapInfo
{
	/**
	 概念名称。
	*/
	@Override
	String getConcept();
	void setConcept(String value);
	/**
	 概念数据期间引用。
	*/
	String getPeriodRef();
	void setPeriodRef(String value);
	/**
	 维度引用；X 轴列表。
	*/
	List<AxisValue> getAxisValues();
	void addOccRef(IOccSource value);
	void removeOccRef(IOccSource value);
	/**
	 用于统计数量的概念名称。
	*/
	String getCountConcept();
	int getContentPriority();
}
