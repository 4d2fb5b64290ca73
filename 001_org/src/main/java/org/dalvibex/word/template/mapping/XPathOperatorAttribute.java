package org.dalvibex.word.template.mapping;

/**
 * 定义XPATH运算符属性
 *
 */
public @interface XPathOperatorAttribute {
	// 运算符
	String getOperator();
}
