/*
 * Runtime marker naming an enum constant as default; TrimFilter omits an enum property whose
 * name() equals it, comparing names rather than constants.
 */
package org.dalvibex.word.template.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.codehaus.jackson.annotate.JacksonAnnotation;

/**
 * 默认枚举，默认值必须为枚举名称
 * 
 *
 */
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface DefaultEnum {
	String value() default "";
}
