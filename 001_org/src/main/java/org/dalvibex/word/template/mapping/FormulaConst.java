/*
 * Holds a literal constant in a formula tree as a plain string. That string is also its display
 * text.
 */
package org.dalvibex.word.template.mapping;

public class FormulaConst extends Expression {
    private String value;

    FormulaConst(String value, RpnToken rpnToken) {
        super(rpnToken);
        this.value = value;
    }

    @Override
    public Expression CloneNew() {
        // The clone copies only the value. It carries no token, so it loses any link to where the
        // constant was tokenised.
        return new FormulaConst(this.value, null);
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    @Override
    public String toString() {
        return this.value;
    }

    @Override
    public String getImageKey() {
        return "Operator";
    }

}
