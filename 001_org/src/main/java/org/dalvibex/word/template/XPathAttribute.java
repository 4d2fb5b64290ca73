package org.dalvibex.word.template;

/**
 * 自定义XPath。
 */
public @interface XPathAttribute {
	/**
	 * 返回XPath路径串
	 */
	String value();
}
