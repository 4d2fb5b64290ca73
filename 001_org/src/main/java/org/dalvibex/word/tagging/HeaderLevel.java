/*
 * Classifies the numbering marker at the start of a heading into an int type code. The low byte
 * records parentheses: 1 means only a closing parenthesis, 2 means an opening one is present. The
 * high byte holds one numbering-style bit: 0x100 Chinese numerals, 0x200 digits, 0x400 and 0x800
 * upper and lower letters, 0x1000 and 0x2000 upper and lower Roman numerals. getStyle turns a type
 * code back into a sample marker, so headings whose codes are equal count as the same level.
 */
package org.dalvibex.word.tagging;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述:标题标识
 */
public class HeaderLevel {

    /**
     * 符号样式映射
     */
    private final static Map<Integer, char[]> styleMap;

    /**
     * 中文数字
     */
    final static char[] chineseNumerals = "一二三四五六七八九十".toCharArray();
    /**
     * 数字
     */
    final static char[] digits = "1234567890".toCharArray();
    /**
     * 大写字母
     */
    final static char[] upperLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * 小写字母
     */
    final static char[] lowerLetters = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    /**
     * 大写罗马数字
     */
    final static char[] upperRomanNumerals = "ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩ".toCharArray();
    /**
     * 小写罗马数字
     */
    final static char[] lowerRomanNumerals = "ⅰⅱⅲⅳⅴⅵⅶⅷⅸⅹ".toCharArray();

    /**
     * 类型. 低8位为符号标识. 高8位为样式标识.
     */
    private int type;
    /**
     * Both full-width and ASCII parentheses count, so "（1）" and "(1)" classify alike.
     */
    final static char[] openParens = new char[]{'（', '('};
    final static char[] closeParens = new char[]{'）', ')'};

    static {
        // The keys are the same high-byte style bits that the constructor assigns.
        styleMap = new HashMap<Integer, char[]>();
        styleMap.put(0x100, chineseNumerals);
        styleMap.put(0x200, digits);
        styleMap.put(0x400, upperLetters);
        styleMap.put(0x800, lowerLetters);
        styleMap.put(0x1000, upperRomanNumerals);
        styleMap.put(0x2000, lowerRomanNumerals);
    }

    /**
     * The combined code is parenStyle | style, as built by the constructor.
     */
    public int getType() {
        return type;
    }

    /**
     * Each character is classified before the stop test, so the first character always counts.
     * Scanning goes on only while characters are digits or are in RunHighlighter's number and prefix sets, and
     * a later style overwrites an earlier one. Null or empty text gives type 0.
     */
    public HeaderLevel(String text) {
        // Both variables stay 0 for null or empty text, so the type is 0.
        int parenStyle = 0; // 低8位
        int style = 0; // 高8位
        if (!StringUtils.isEmpty(text)) {
            text = text.trim();

            boolean prefixParen = false;
            boolean suffixParen = false;

            for (int i = 0; i < text.length(); i++) {
                // style is assigned rather than OR-ed, so at most one style bit is ever set.
                char ch = text.charAt(i);

                // 处理括号
                if (ArrayUtils.contains(openParens, ch)) {
                    // The parenthesis flags are set before the stop test, so a parenthesis that
                    // ends the scan is still recorded.
                    prefixParen = true;
                } else if (ArrayUtils.contains(closeParens, ch)) {
                    suffixParen = true;
                } else if (ArrayUtils.contains(chineseNumerals, ch)) {
                    style = 0x0100;
                } else if (ArrayUtils.contains(digits, ch)) {
                    style = 0x0200;
                } else if (ArrayUtils.contains(upperLetters, ch)) {
                    style = 0x0400;
                    styleMap.put(0x0800, lowerLetters);
                    styleMap.put(0x1000, upperRomanNumerals);
                    styleMap.put(0x2000, lowerRomanNumerals);
                } else if (ArrayUtils.contains(lowerLetters, ch)) {
                    style = 0x0800;
                    styleMap.put(0x0800, lowerLetters);
                } else if (ArrayUtils.contains(upperRomanNumerals, ch)) {
                    style = 0x1000;
                } else if (ArrayUtils.contains(lowerRomanNumerals, ch)) {
                    style = 0x2000;
                }

                // 遇到非编号字符时停止扫描
                if (!ArrayUtils.contains(RunHighlighter.chineseNumberChars, ch) && !Character.isDigit(ch) && !ArrayUtils.contains(RunHighlighter.headerPrefixChars, ch)) {
                    // Stops at the first character that is not a digit and is not in
                    // RunHighlighter's number or prefix sets. Because classification runs first,
                    // that character has already been counted.
                    break;
                }
            }

            // An opening parenthesis wins even when a closing one follows. For example, "2)" gives
            // 0x200 | 0x01 = 0x201, while "(2)" gives 0x202.
            if (!prefixParen && suffixParen) {
                parenStyle = 0x01;
            } else if (prefixParen) {
                parenStyle = 0x02;
            }
        }

        // 符号标识 | 样式标识
        type = parenStyle | style;
    }

    /**
     * Renders a canonical marker from a type code. For example, 0x202 gives "(1)", 0x201 gives
     * "1)", and 0x100 gives "一". A style bit outside the six cases adds nothing, so 0x02 alone
     * gives "()".
     */
    public static String getStyle(int type) {
        int parenStyle = type & 0xFF;
        int style = type & 0xFF00;

        StringBuilder sb = new StringBuilder();

        if (parenStyle == 0x02) {
            // Output always uses ASCII parentheses, whatever width the source heading used.
            sb.append("("); // 前缀正括号
        }

        switch (style) {
            case 0x0100:
                sb.append("一");
                break;
            case 0x0200:
                sb.append("1");
                break;
            case 0x0400:
                sb.append("A");
                break;
            case 0x0800:
                sb.append("a");
                break;
            case 0x1000:
                sb.append("Ⅲ");
                break;
            case 0x2000:
                sb.append("ⅲ");
                break;
        }

        // A closing parenthesis is written for both styles 1 and 2.
        if (parenStyle == 0x02 || parenStyle == 0x01) {
            sb.append(")");
        }

        return sb.toString();
    }

}
