/*
 * Represents a parenthesised group node in a formula tree. It has no token, and it shows a fixed
 * placeholder text instead of its contents.
 */
package org.dalvibex.word.template.mapping;

/**
 * 括号分组表达式。
 *
 */
public class FormulaGroup extends Expression {

    /**
     * Initializes a new instance of the FormulaGroup class.
     */
    public FormulaGroup() {
        super((RpnToken) null);

    }


    @Override
    public String toString() {
        return "(***)";
    }

    @Override
    public String getImageKey() {
        return "FormulaParentheses";
    }


    @Override
    public Expression CloneNew() {
        // Builds a fresh group the same way as the public constructor, carrying over nothing from
        // this instance.
        return new FormulaGroup();
    }
}
