/*
 * Value on an RPN evaluation stack, tagged by flags as a string, a double, a BigDecimal, a boolean
 * stored as 1 or 0, or null. Each constructor and setValue overload sets its flags together.
 * Strings that Decimal.tryParse accepts also get numeric and decimal values. toString and
 * getStrValue render the value differently: toString prefers decimal or boolean text, while
 * getStrValue drops a trailing ".0" from values that are not strings.
 */
package org.dalvibex.word.template.mapping;

import java.math.BigDecimal;

import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.MutableDecimal;

public class RpnOperand {
    boolean stringValued;

    boolean numeric;
    boolean nullValue;

    boolean decimalValued;

    boolean booleanValued;

    String strValue;

    String fieldName;

    double numValue;
    BigDecimal decimalValue;

    public boolean isDecimal() {
        return decimalValued;
    }

    /**
     * The default operand is an empty string that is flagged both as a string and as numeric, with
     * value 0.
     */
    public RpnOperand() {
        nullValue = false;

        this.strValue = "";
        this.stringValued = true;
        this.numeric = true;
        this.numValue = 0;
    }

    public RpnOperand(String strValue) {
        this.setValue(strValue);
    }

    /**
     * A boolean is stored as a number, so true should be passed as 1; toString prints "true" only
     * when numValue is exactly 1.
     */
    public RpnOperand(double value, boolean isBoolean) {
        this.setValue(value);
        this.booleanValued = isBoolean;
    }

    public RpnOperand(double value) {
        this.setValue(value);
    }

    public RpnOperand(BigDecimal value) {
        this.setValue(value);
        // setValue has just cleared nullValue; a null BigDecimal is then marked null, with
        // numValue 0 and strValue "".
        nullValue = value == null;
    }

    /**
     * numeric is only ever set to true here, never cleared, and decimalValued stays as it was. For
     * example, "1.50" keeps getStrValue "1.50" but toString gives "1.5" from the double.
     */
    public void setValue(String str) {
        nullValue = false;
        strValue = str;
        stringValued = true;

        MutableDecimal sdec = new MutableDecimal();
        if (Decimal.tryParse(strValue, sdec)) {
            this.numValue = sdec.value.doubleValue();
            decimalValue = sdec.value;
            numeric = true;
        } else {
            this.numValue = Double.NaN;
        }
    }

    public void setValue(double value) {
        nullValue = false;
        this.numValue = value;
        decimalValue = null;
        decimalValued = false;
        stringValued = false;
        numeric = true;
    }

    /**
     * Fills decimalValue lazily through BigDecimal.valueOf, which goes via Double.toString, so 0.1
     * stays 0.1. Zero returns BigDecimal.ZERO without caching it. A NaN numValue makes valueOf
     * throw NumberFormatException.
     */
    public BigDecimal getDecimalValue() {
        if (decimalValue == null) {
            if (numValue == 0)
                return BigDecimal.ZERO;
            decimalValue = BigDecimal.valueOf(numValue);
        }
        return decimalValue;
    }

    /**
     * For example, 2.50 gives strValue "2.50" and numValue 2.5, and both flags mark it as numeric
     * and decimal.
     */
    public void setValue(BigDecimal value) {
        this.decimalValue = value;
        this.nullValue = false;
        this.numValue = (value != null) ? value.doubleValue() : 0;
        this.strValue = (value != null) ? value.toPlainString() : "";
        this.stringValued = false;
        numeric = true;
        decimalValued = true;
    }

    /**
     * A Constant becomes a number, flagged decimal only when the token has a decimal constant. A
     * HexLiteral keeps both its text and its number, counts as numeric only when the number is not
     * NaN, and sets decimalValue without the decimal flag. A Null token becomes a null operand.
     * Any other token is parsed like setValue(String).
     */
    public RpnOperand(RpnToken element) {
        nullValue = false;
        if (element.getElementType() == ElementType.Constant) {
            this.stringValued = false;
            this.numValue = element.getConstValue();
            numeric = true;
            if (element.getDecimalConstant() != null) {
                decimalValue = element.getDecimalConstant();
                decimalValued = true;
            }
        } else if (element.getElementType() == ElementType.HexLiteral) {
            this.stringValued = true;
            this.strValue = element.getStrValue();
            this.numValue = element.getConstValue();
            if(element.getDecimalConstant() != null){
                decimalValue = element.getDecimalConstant();
            }
            if (!Double.isNaN(element.getConstValue())) {
                numeric = true;
            }
        } else if (element.IsNull()) {
            nullValue = true;
            numeric = false;
            stringValued = false;
            numValue = Double.NaN;
        } else {
            stringValued = true;
            strValue = element.getStrValue();
            MutableDecimal sdec = new MutableDecimal();
            if (Decimal.tryParse(strValue, sdec)) {
                decimalValue = sdec.value;
                numValue = sdec.value.doubleValue();
                numeric = true;
            } else
                numValue = Double.NaN;
        }
    }


    /**
     * Checks null first, then boolean, then decimal, then double; non-numeric operands return
     * their text. For example, setValue(3.0) prints "3.0".
     */
    @Override
    public String toString() {
        if (nullValue)
            return "";
        if (numeric) {
            if (booleanValued) {
                return this.numValue == 1 ? "true" : "false";
            }
            if (decimalValued && decimalValue != null) {
                return decimalValue.toPlainString();
            }
            return Double.toString(this.numValue);
        }
        return this.strValue;
    }

    public boolean IsString() {
        return stringValued;
    }

    public boolean IsNumeric() {
        return numeric;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String value) {
        fieldName = value;
    }

    /**
     * String operands return their raw text. Otherwise the plain decimal text or Double.toString
     * is used, minus a trailing ".0": a decimal 2.0 gives "2", a double 3.0 gives "3", 2.50 stays
     * "2.50", and NaN gives "NaN".
     */
    public String getStrValue() {
        String str = strValue;
        if (!this.stringValued) {
            if (decimalValue != null) {
                String val = decimalValue.toPlainString();
                if (val.endsWith(".0")) {
                    return val.substring(0, val.length() - 2);
                }
                return val;
            } else {
                str = Double.toString(numValue);
                if (str.endsWith(".0")) {
                    return str.substring(0, str.length() - 2);
                }
            }
        }
        return str;
    }

    public double getNumValue() {
        return this.numValue;
    }

    public boolean IsNull() {
        return this.nullValue;
    }

    /**
     * A string operand gives its first character, and an empty string makes charAt throw
     * StringIndexOutOfBoundsException. A number below Character.MAX_VALUE is cast, truncating 65.9
     * to 'A'. Anything else gives char 0.
     */
    public char CharValue() {
        char ch = 0;
        if (stringValued) {
            ch = strValue.charAt(0);
        } else if (numeric && numValue < Character.MAX_VALUE) {
            ch = (char) numValue;
        }

        return ch;
    }

    public boolean isBoolean() {
        return booleanValued;
    }
}
