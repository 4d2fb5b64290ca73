/*
 * A function element in an RPN expression: its name is the token's text, it has an optional
 * qualifier copied from the token, and it keeps an argument count. argCount starts at 0 and has no
 * setter here, so only code in this package can change it.
 */
package org.dalvibex.word.template.mapping;

public class RpnFunction extends RpnElement {

    String qualifier;

    int argCount;

    public RpnFunction(RpnToken token) {
        super(token);

        this.qualifier = token.qualifier;
        this.argCount = 0;
    }

    public String getName() {
        return super.getStrValue();
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", this.elementType, this.strValue,
                this.argCount);
    }

    public int getArgCount() {
        return argCount;
    }

    /**
     * 仅部分函数需要 qualifier
     * */
    public String getQualifier() {
        return qualifier;
    }

}
