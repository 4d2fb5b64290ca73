/*
 * Tracks the inherited text formatting at a point in an HTML tree as a stack of CssStyle slots,
 * one for each element from the document root down. The constructor pushes every ancestor of the
 * context element, outermost first. Callers then push and pop in step with their own walk through
 * child elements. Each push records the element's b or i tag and its inline style declarations in
 * its slot. Each getter scans from the top of the stack downward, so the nearest element that sets
 * a property wins.
 */
package org.dalvibex.word.tagging.html;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.nodes.Element;

import system.xmlmind.util.ArrayUtil;

public class HtmlStyleHierarchy {
    private static final Logger logger = Logger.getLogger(HtmlStyleHierarchy.class);
    /**
     * Slots are reused across pushes and pops. Ten are allocated up front, and the array grows
     * when a push goes past the end.
     */
    private CssStyle[] styles = new CssStyle[10];
    private CssStyle current;
    /**
     * Index of the top slot; -1 means the stack is empty.
     */
    private int depth = -1;

    public HtmlStyleHierarchy(Element context) {
        pushAncestors(context);
    }

    private void pushAncestors(Element element) {
        List<Element> ancs = new ArrayList<Element>();

        // Walks up to the root and inserts each element at the front, so the list ends up ordered
        // root first and context last.
        Element node = element;
        while (node != null) {
            ancs.add(0, node);
            node = node.parent();
        }

        for (Element node2 : ancs)
            this.push(node2);
    }

    public void push(Element html) {

        int index = depth + 1;
        // When the array is full, ArrayUtil.append extends it with a fresh CssStyle so the new
        // index exists.
        if (index >= styles.length)
            styles = (CssStyle[]) ArrayUtil.append(styles, new CssStyle());
        depth = index;
        current = styles[depth];
        // An empty preallocated slot is created on first use. Otherwise the slot that an earlier
        // pop reset is reused.
        if (current == null) {
            current = new CssStyle();
            styles[depth] = current;
        }
        this.applyStyle(html, current);
    }

    private void applyStyle(Element element, CssStyle style) {


        style.element = element;

        String tagName = element.tagName();

        if ("b".equals(tagName)) {
            style.bold = true;
        } else if ("i".equals(tagName)) {
            style.italic = true;
        }

        String style2 = element.attr("style");

        if (style2.length() > 0) {
            // Splits the attribute into declarations on ';' and then on ':'. Only declarations
            // that yield exactly two parts are applied, so one whose value itself contains a colon
            // is skipped. StringUtils.split drops empty tokens, so a trailing ';' does no harm.
            for (String str : StringUtils.split(style2, ';')) {
                String[] parts = StringUtils.split(str, ':');
                if (parts.length == 2) {
                    // Property names are compared in lowercase, while values keep their case after
                    // trimming. Empty values are ignored.
                    String name = parts[0].trim().toLowerCase();
                    String value = parts[1].trim();

                    if (!StringUtils.isEmpty(value)) {
                        if ("color".equals(name)) {
                            style.setBackgroundColor(value);
                        } else if ("font-family".equals(name)) {
                            style.setFontFamily(CssStyle.parseFontFamily(value));
                        } else if ("font-size".equals(name)) {
                            style.setFontSize(value);
                        }  else if ("font-weight".equals(name)) {
                            style.setFontWeight(value);
                        } else if ("font-style".equals(name)) {
                            if ("italic".equalsIgnoreCase(value)){
                                style.italic = true;
                            }
                        } else if ("background".equals(name)) {
                            style.setColor(value);
                        }
                    }
                }
            }
            return;
        }
    }

    public void pop() {
        // Clears the slot being left so its values cannot leak into the next element pushed at the
        // same depth. Popping at depth 0 empties the stack, and popping an empty stack only logs
        // an error.
        if (depth > 0) {
            current.reset();
            current = styles[--depth];
        } else if (depth == 0) {
            current.reset();
            depth = -1;
            current = null;
        } else
            logger.error("Error call");
    }

    /**
     * Example: for the stack html, body, b, span, where the span slot leaves bold unset, the scan
     * reaches the b slot and returns true. When no slot sets bold, the result is false.
     */
    public boolean isBold() {
        for (int i = depth; i > -1; i--) {
            CssStyle style = styles[i];
            if (style.bold != null)
                return style.bold;
        }
        return false;
    }

    public boolean isItalic() {
        for (int i = depth; i > -1; i--) {
            CssStyle style = styles[i];
            if (style.italic != null)
                return style.italic;
        }
        return false;
    }

    /**
     * Returns the raw font-size text of the nearest element that declares one, or null if none
     * does.
     */
    public String getFontSize() {
        for (int i = depth; i > -1; i--) {
            CssStyle style = styles[i];
            if (style.getFontSize() != null) {
                return style.getFontSize();
            }
        }
        return null;
    }

    public String getFontName() {
        for (int i = depth; i > -1; i--) {
            CssStyle style = styles[i];
            if (style.fontFamily != null)
                return style.fontFamily;
        }
        return null;
    }

    public String getColor() {
        for (int i = depth; i > -1; i--) {
            CssStyle style = styles[i];
            if (style.getBackgroundColor() != null)
                return style.getBackgroundColor();
        }
        return null;
    }

    public String getBackground() {
        for (int i = depth; i > -1; i--) {
            CssStyle style = styles[i];
            if (style.getColor() != null)
                return style.getColor();
        }
        return null;
    }



}
