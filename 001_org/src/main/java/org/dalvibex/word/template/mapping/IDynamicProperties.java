package org.dalvibex.word.template.mapping;

/** 
 当内容控件引用多个数据类型时，此类可实现一次或多次更新属性的接口。 
 
*/
public interface IDynamicProperties
{
	/** 
	 调用以安装属性更改处理程序（事件）。 
	 
	*/
	void Install();
	/** 
	 调用以更新属性。 
	*/
	void UpdateProperties();
	/** 
	 调用以反安装属性更改处理程序（事件）。 
	 
	*/
	void UnInstall();
}
