/*
 * Compares two XBRL facts by their trimmed inner text and, for numeric concepts, by their values
 * rounded to the smaller of the two inferred precisions. compare returns only whether the texts
 * match, while isSameValue and isSelectNew report on the last call: whether the values count as
 * equal, and whether the new fact should replace the old one.
 */
package org.dalvibex.word.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

import system.lang.CLRString;

public class ItemComparator {
    /**
     * 文本缓冲区
     */
    private final StringBuilder buffer;

    private boolean sameValue;

    private boolean textEqual;

    private boolean selectNew;

    public boolean isSameValue() {
        return sameValue;
    }

    public boolean isSelectNew() {
        return selectNew;
    }

    /**
     * 去掉首尾的空白字符
     */
    private String trimText(String s) {
        if (s == null) return StringUtils.EMPTY;

        buffer.setLength(0);
        buffer.append(s);
        int p = buffer.length() - 1;
        while (p > -1 && CLRString.isWhitespace(buffer.charAt(p))) {
            buffer.delete(p, p + 1);
            p--;
        }

        p = 0;
        // Leading whitespace is removed by deleting index 0 again and again until a non-space or
        // an empty buffer, so "  a " becomes "a".
        while (buffer.length() > 0 && CLRString.isWhitespace(buffer.charAt(p))) {
            buffer.delete(p, p + 1);
        }
        // An unchanged length means nothing was trimmed, so the original string is returned
        // without building a new one.
        if (buffer.length() == s.length()) return s;
        return buffer.toString();
    }

    /**
     * A null builder is replaced by a fresh one; a supplied builder is cleared and overwritten by
     * every trimText call, so its earlier contents are lost.
     */
    public ItemComparator(StringBuilder buff) {
        buffer = (buff == null ? new StringBuilder() : buff);
    }

    /**
     * 比较两个事实是否相同
     *
     * @return 文本是否相同
     */
    public boolean compare(XbrlConcept targetConcept, Fact oldFact, Fact thisChild) {
        try {
            // Null inner text becomes an empty string, and empty text on either side skips the
            // numeric comparison below.
            final String oldString = trimText(oldFact.getInnerText());
            final String newString = trimText(thisChild.getInnerText());
            textEqual = StringUtils.equals(oldString, newString);
            sameValue = textEqual;
            selectNew = false;
            if (!StringUtils.isEmpty(oldString)
                    && !StringUtils.isEmpty(newString)) {
                if (!sameValue) { // 文本不同
                    if (targetConcept != null && targetConcept.isNumeric()) {
                        final int oldDecimal = oldFact.inferredDecimals();
                        final int newDecimal = thisChild.inferredDecimals();
                        // If inferredDecimals gives 1 for old "12.3" and 2 for new "12.34", both
                        // are compared at scale 1; 12.34 rounds HALF_UP to 12.3, so sameValue
                        // becomes true while textEqual stays false.
                        final int decimal = Math.min(oldDecimal, newDecimal);
                        // 先按精度过一遍，再参数四舍五入再比较
                        if (!StringUtils.equals(Fact.getDecimalRoundedValue(oldString, decimal),
                                Fact.getDecimalRoundedValue(newString, decimal))) {
                            try {
                                BigDecimal oldDecimalValue = new BigDecimal(oldString).setScale(decimal,
                                        RoundingMode.HALF_UP);
                                BigDecimal thisChildDecimalValue = new BigDecimal(newString).setScale(decimal,
                                        RoundingMode.HALF_UP);
                                // 比较大小
                                int result = oldDecimalValue.compareTo(thisChildDecimalValue);
                                if (result == 0) {
                                    sameValue = true;
                                }
                            } catch (NumberFormatException ex) {
                            }
                        } else {
                            // 根据精度比较二个事实相等
                            sameValue = true;
                        }
                        // In that example newDecimal 2 exceeds oldDecimal 1, so the more precise
                        // new fact is selected.
                        if (sameValue && newDecimal > oldDecimal) // 需要更新
                            selectNew = true;
                    }
                }
            }
            // A non-nil fact also replaces a nil old one, even when the texts differ.
            if (!selectNew && oldFact.isNil() && !thisChild.isNil())
                selectNew = true;
            return textEqual;
        } catch (Throwable e) {
            return false;
        }
    }
}
