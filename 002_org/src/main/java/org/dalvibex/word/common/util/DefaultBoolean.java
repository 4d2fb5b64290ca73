/*
 * Runtime-retained annotation giving a boolean default for a field, method or constructor,
 * meta-annotated with JacksonAnnotation.
 */
package org.dalvibex.word.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.codehaus.jackson.annotate.JacksonAnnotation;

/**
 * 指定的变量字段的默认取值。
 * 
 * 
 */
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD }) 
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface DefaultBoolean {
    // An omitted value means false.
    boolean value() default false;
}
