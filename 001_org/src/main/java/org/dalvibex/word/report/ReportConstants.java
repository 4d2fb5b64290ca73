/*
 * Holds the namespace URIs used for mapping, template, section customization, binding, outline,
 * dimension and formula-naming XML. It also holds two qualified names in the
 * descriptive-information namespace and a prefix for the formula namespace.
 */
package org.dalvibex.word.report;

import system.qizx.xdm.IQName;

/**
 * 报告相关常量
 */
public class ReportConstants {
	/**
	 * 配置文件命名空间
	 */
	public final static String MappingURI = "http://mapping.word.org/2012/mapping";

	/**
	 * 模板文件命名空间
	 */
	public final static String TemplateURI = "http://mapping.word.org/2012/template";

	/**
	 * 章节自定义命名空间
	 */
	public final static String SectionCustomizeURI = "http://mapping.word.org/2014/section/customize";

	/**
	 * 绑定定义命名空间
	 */
	public final static String BindingURI = "http://mapping.word.org/2012/binding";

	/**
	 * 数据编码命名空间
	 */
	public final static String OutlineURI = "http://mapping.word.org/2014/outline";
	
	/**
	 * xbrl维度定义命名空间
	 */
	public final static String xbrldiURI = "http://dalvibex.org/2006/xbrldi";
	
	/**
	 * 描述性信息相关
	 */
	public final static String GbiccNamespaceURI = "http://www.gbicc.net";
	/**
	 * The qualified names id and tag are built once in the descriptive-information namespace and
	 * shared as constants.
	 */
	public final static IQName id = IQName.get(GbiccNamespaceURI, "id");
	public final static IQName tag = IQName.get(GbiccNamespaceURI, "tag");

	/**
	 * 富文本相关
	 */
	public final static String WordFormulaURI = "http://mapping.word.org/2014/formula/naming";
	/**
	 * A short prefix that sits next to WordFormulaURI.
	 */
	public final static String WordFormulaPrefix = "fnm";
}
