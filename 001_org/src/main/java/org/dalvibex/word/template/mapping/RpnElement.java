/*
 * One element of an expression in reverse Polish form: its text, its ElementType, and negate and
 * qualified flags. It is built either from plain text, which leaves the type null and both flags
 * false, or by copying all four values from an RpnToken.
 */
package org.dalvibex.word.template.mapping;

public class RpnElement {
    /**
     * 节点的文本值;
     * **/
    String strValue;
    /**
     * 节点的类型;
     * **/
    ElementType elementType;

    private boolean negate;

    /**
     * elementType stays null here, so IsNull returns false for such an element.
     */
    public RpnElement(String value) {
        strValue = value;
        negate = false;
        qualified = false;
    }

    public RpnElement(RpnToken token) {
        strValue = token.getStrValue();
        elementType = token.getElementType();
        negate = token.isNegate();
        qualified = token.IsQualified();
    }

    public String getStrValue() {
        return strValue;
    }

    public void setStrValue(String value) {
        strValue = value;
    }

    public ElementType getElementType() {
        return elementType;
    }

    public void setElementType(ElementType value) {
        elementType = value;
    }

    /**
     * 否定表示该表达式为否定表达式;
     * */
    public boolean isNegate() {
        return negate;
    }

    @Override
    public String toString() {
        return strValue;
    }

    /**
     * True only for the ElementType.Null type; a null strValue does not count.
     */
    public boolean IsNull() {
        return this.getElementType() == ElementType.Null;
    }

    public boolean IsQualified() {
        return qualified;
    }

    public void setQualified(boolean qualified) {
        this.qualified = qualified;
    }

    private boolean qualified;
}
