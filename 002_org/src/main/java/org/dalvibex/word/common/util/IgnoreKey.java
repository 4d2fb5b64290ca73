/*
 * Runtime-retained annotation for fields, methods and constructors, meta-annotated with
 * JacksonAnnotation, that carries one string.
 */
package org.dalvibex.word.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.codehaus.jackson.annotate.JacksonAnnotation;

@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD }) 
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface IgnoreKey {
    // Has no default, so every use must give a value.
    String value();
}
