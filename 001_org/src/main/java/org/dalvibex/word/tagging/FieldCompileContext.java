/*
 * Field compilation context that carries no state; reset does nothing.
 */
package org.dalvibex.word.tagging;

/**
 * 域编译上下文
 */
public class FieldCompileContext {
    public void reset() {

    }
}
