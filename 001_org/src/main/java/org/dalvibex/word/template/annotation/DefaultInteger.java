/*
 * Runtime marker carrying a default integer; TrimFilter compares it only with BigDecimal values,
 * through intValue(), and omits the property when they are equal.
 */
package org.dalvibex.word.template.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.codehaus.jackson.annotate.JacksonAnnotation;

/**
 * 默认数字
 * 
 *
 */
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface DefaultInteger {
	int value() default 0;
}
