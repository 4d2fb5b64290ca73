/*
 * Sets the highlight colour of a WordprocessingML run in a Qizx XDM tree, reusing the run's rPr
 * and highlight children when present and creating them otherwise. Both methods take the same
 * path; highlightYellow fixes the colour to yellow, while setHighlightColor writes the caller's
 * colour name as given. The static tables repeat the heading, keyword and scale-suffix values of
 * the matching constants in WordConstants.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * All members are static and the class is final and package-private, so it is only used through
 * static calls within this package.
 */
final class RunHighlighter
{
    /**
     * 标题符号.
     */
    static final String[] headerSuffixes = new String[]
    { "（", "(", "[", ":", "：", "%" };

    /**
     * 符号配对.
     */
    static final String[] headerSuffixPairs = new String[]
    { "（", "(", "[", "）", ")", "]", ":", "：", "%" };

    /**
     * 标题前导符号组合.
     */
    static final char[] headerPrefixChars =
    { '（', '(', '[', ' ', '　', '、', '）', ')', ']' };

    /**
     * 中文数字组合.
     */
    static String chineseNumbers = "一二三四五六七八九十\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u3220\u3221\u3222\u3223\u3224\u3225\u3226\u3227\u3228\u3229\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u2488\u2489\u248a\u248b\u248c\u248d\u248e\u248f\u2490\u2491\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169\u2170\u2171\u2172\u2173\u2174\u2175\u2176\u2177\u2178\u2179";

    /**
     * 中文数字集合.<br>
     * 包含序数词、数字和中文数字
     */
    static char[] chineseNumberChars = chineseNumbers.toCharArray();

    /**
     * 关键字.
     */
    final static String[] keyWords = new String[]
    { "其他", "增加", "减少" };

    /**
     * 章节关键字.
     */
    final static String[] chapterKeyWords = new String[]
    { "其他", "其它", "百分比", "账龄", "不重大", "坏账" };

    /**
     * 明细项关键字.
     */
    final static String[] cellKeyWords = new String[]
    { "坏账" };

    /**
     * 组关键字.
     */
    final static List<String[]> groupKeyWords;
    /**
     * Runs once at class load and fills groupKeyWords before any caller can read it.
     */
    static
    {
        groupKeyWords = new ArrayList<String[]>();
        // One group holding the year-on-year and period-on-period comparison phrases.
        groupKeyWords.add(new String[]
        { "本年比上年", "本期比上期" });
    }

    /**
     * 概念命名后缀.
     */
    final static String[] conceptLabelSuffixes = new String[]
    { "（详细披露）", "信息详细披露", "详细披露", "明细", "明细情况", "基本情况" };

    /**
     * 分割词汇.
     */
    final static String[] separateWords = new String[]
    { "母公司", "个别", "本公司", "本行" };

    /**
     * 值或表头的刻度后缀.
     */
    final static char[] scaleSuffixChars = "（） %()万千百亿元股﹪％‰".toCharArray();

    /**
     * 百分比值后缀
     */
    final static char[] percentChars = "%﹪％".toCharArray();

    /**
     * Finds the first element child named rPr, inserts one at the front of the run if none exists,
     * then sets the first highlight child to yellow or appends a new highlight element.
     */
    static void highlightYellow(XdmNode r, boolean force)
    {
        XdmNode rPrNode = null;
        XdmNode child = r.getFirstChild();
        while (child != null)
        {
            // The == test compares references, so it matches only when the node's local name is
            // the same String instance as the literal, as with names interned by the parser.
            if (child.isElement() && child.getLocalName() == "rPr")
            {
                rPrNode = child;
                break;
            }

            child = child.getNextSibling();
        }
        if (rPrNode == null)
        {
            // Prepended because run properties must be the first child of a run in
            // WordprocessingML; appending would place rPr after the run's text.
            rPrNode = r.getOwnerDocument().createElement("w", "rPr", WordConstants.w_NSURI);
            r.prependChild(rPrNode);
        }

        boolean found = false;
        // Only the first highlight element is updated; any later highlight siblings keep their old
        // value.
        XdmNode highlightNode = rPrNode.getFirstChild();
        while (highlightNode != null)
        {
            if (highlightNode.isElement() && highlightNode.getLocalName() == "highlight")
            {
                XdmElement elem = (XdmElement) highlightNode;
                elem.setAttribute(WordDocument.val, "yellow");
                found = true;
                break;
            }

            highlightNode = highlightNode.getNextSibling();
        }
        if (!found)
        {
            // Appended at the end of rPr, using the w prefix and the main WordprocessingML
            // namespace.
            XdmElement elem = r.getOwnerDocument().createElement("w", "highlight", WordConstants.w_NSURI);
            elem.setAttribute(WordDocument.val, "yellow");
            rPrNode.appendChild(elem);
        }
    }

    /**
     * 设置高亮颜色.
     *
     * @param r
     * @param colorName 颜色名称，比如："blue"
     */
    static void setHighlightColor(XdmNode r, String colorName)
    {
        // Same lookup and creation steps as highlightYellow, so a run ends up with one rPr and at
        // least one highlight element carrying colorName.
        XdmNode rPrNode = null;
        XdmNode child = r.getFirstChild();
        while (child != null)
        {
            // Relies on reference equality of local names, like highlightYellow.
            if (child.isElement() && child.getLocalName() == "rPr")
            {
                rPrNode = child;
                break;
            }

            child = child.getNextSibling();
        }
        if (rPrNode == null)
        {
            // Prepended for the same ordering rule as in highlightYellow.
            rPrNode = r.getOwnerDocument().createElement("w", "rPr", WordConstants.w_NSURI);
            r.prependChild(rPrNode);
        }

        boolean found = false;
        XdmNode highlightNode = rPrNode.getFirstChild();
        while (highlightNode != null)
        {
            if (highlightNode.isElement() && highlightNode.getLocalName() == "highlight")
            {
                XdmElement elem = (XdmElement) highlightNode;
                // The colour name is written unchanged; no mapping or validation happens here.
                elem.setAttribute(WordDocument.val, colorName);
                found = true;
                break;
            }

            highlightNode = highlightNode.getNextSibling();
        }
        if (!found)
        {
            XdmElement elem = r.getOwnerDocument().createElement("w", "highlight", WordConstants.w_NSURI);
            elem.setAttribute(WordDocument.val, colorName);
            rPrNode.appendChild(elem);
        }
    }
}
