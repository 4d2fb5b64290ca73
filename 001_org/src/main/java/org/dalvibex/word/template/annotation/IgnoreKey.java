/*
 * Runtime marker whose value TrimFilter searches for its own ignore key, as a substring; when the
 * key is found, the field or getter is left out of the JSON.
 */
package org.dalvibex.word.template.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.codehaus.jackson.annotate.JacksonAnnotation;

/**
 * 属性或方法的描述键，实际是用于解析的过滤模式
 * 
 *
 */
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface IgnoreKey {
	String value();
}
