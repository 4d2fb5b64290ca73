/*
 * Runtime-retained annotation giving a default enum name for a field, method or constructor,
 * meta-annotated with JacksonAnnotation.
 */
package org.dalvibex.word.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.codehaus.jackson.annotate.JacksonAnnotation;

/**
 * 指定的变量字段的默认枚举值。
 * 
 * 
 */
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD }) 
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface DefaultEnum {
    // An omitted value means an empty name.
    String value() default "";
}
