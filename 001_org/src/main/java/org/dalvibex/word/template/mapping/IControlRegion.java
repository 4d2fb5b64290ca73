/*
 * Describes a container control mapping. It holds its applicable control, its active content
 * region, a summary conversion rule and convert text.
 */
package org.dalvibex.word.template.mapping;

/**
 *  包含一个包装了一个可选内容区域的容器控件。
 *  
*/
public interface IControlRegion extends IMapInfo
{
	String getApplicableCtrl();
	void setApplicableCtrl(String value);
	String getActiveContentRegion();
	void setActiveContentRegion(String value);
	ConvertType getConvertSummaryRule();
	void setConvertSummaryRule(ConvertType value);
	/**
	 在 OOXML 中导出为 SdtPr/text 元素。
	*/
	String getConvertText();
	void setConvertText(String value);
}
