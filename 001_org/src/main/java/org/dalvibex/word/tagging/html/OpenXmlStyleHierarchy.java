/*
 * Tracks inherited formatting at a position in a WordprocessingML element tree as a stack of
 * OpenXmlStyle slots, one for each element from the root down. The constructor stores the document
 * and its styles part, then pushes every ancestor of the context element, outermost first. Callers
 * then push and pop as they walk the tree. Each push stores the element in its slot and dispatches
 * on its qualified name to paragraph or table handling. Each getter scans from the top of the
 * stack downward, so the nearest value that is set wins.
 */
package org.dalvibex.word.tagging.html;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.StylesDocument;
import org.dalvibex.word.tagging.WordDocument;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.xmlmind.util.ArrayUtil;

public class OpenXmlStyleHierarchy {
    private static final Logger logger = Logger.getLogger(OpenXmlStyleHierarchy.class);
    /**
     * Preallocated slots are reused across pushes, and a depth of -1 marks an empty stack.
     */
    private OpenXmlStyle[] styles = new OpenXmlStyle[10];
    private OpenXmlStyle current;
    private int depth = -1;
    private WordDocument document;
    private StylesDocument stylesDocument;

    public OpenXmlStyleHierarchy(XdmElement context, WordDocument activeDocument) {
        document = activeDocument;
        stylesDocument = activeDocument.getStylesDocument();


        pushAncestors(context);
    }

    private void pushAncestors(XdmElement element) {
        List<XdmElement> ancs = new ArrayList<XdmElement>();

        XdmElement node = element;
        // Ancestors are collected by inserting each one at the front, so the list runs root first
        // and the context element is pushed last, on top.
        while (node != null) {
            ancs.add(0, node);
            node = node.getParent();
        }

        for (XdmElement node2 : ancs)
            this.push(node2);
    }

    public void push(XdmElement html) {

        int index = depth + 1;
        // Grows the array through ArrayUtil.append when the next index falls past its end.
        if (index >= styles.length)
            styles = (OpenXmlStyle[]) ArrayUtil.append(styles, new OpenXmlStyle());
        depth = index;
        current = styles[depth];
        // Only the first use of a depth creates its OpenXmlStyle. Later pushes reuse the slot that
        // a pop has reset.
        if (current == null) {
            current = new OpenXmlStyle();
            styles[depth] = current;
        }
        applyElementStyle(html, current);
    }

    private void applyParagraphStyle(XdmElement ele, OpenXmlStyle style) {
        style.element = ele;
        ele.getNodeName();
    }


    private void applyTableStyle(XdmElement ele, OpenXmlStyle style) {
        style.element = ele;
        ele.getNodeName();
    }

    private void applyElementStyle(XdmElement ele, OpenXmlStyle style) {
        style.element = ele;
        QName nodeName = ele.getNodeName();
        // Compares the name with WordDocument.p and WordDocument.tbl. For any other element, only
        // the node is stored in the slot.
        if (((Object) WordDocument.p).equals(nodeName)) {
            applyParagraphStyle(ele, style);
        } else if (((Object) WordDocument.tbl).equals(nodeName)) {
            applyTableStyle(ele, style);
        }
    }

    /**
     * Popping at depth 0 empties the stack and clears current. Popping an empty stack only logs an
     * error and changes nothing.
     */
    public void pop() {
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
     * The nearest value that is set wins, and the result is false when no slot sets bold.
     */
    public boolean isBold() {
        for (int i = depth; i > -1; i--) {
            OpenXmlStyle style = styles[i];
            if (style.bold != null)
                return style.bold;
        }
        return false;
    }

    public boolean isItalic() {
        for (int i = depth; i > -1; i--) {
            OpenXmlStyle style = styles[i];
            if (style.italic != null)
                return style.italic;
        }
        return false;
    }

    /**
     * The String getters return null when no slot on the stack sets the property.
     */
    public String getFontSize() {
        for (int i = depth; i > -1; i--) {
            OpenXmlStyle style = styles[i];
            if (style.getFontSize() != null) {
                return style.getFontSize();
            }
        }
        return null;
    }

    public String getFontName() {
        for (int i = depth; i > -1; i--) {
            OpenXmlStyle style = styles[i];
            if (style.fontFamily != null)
                return style.fontFamily;
        }
        return null;
    }

    public String getColor() {
        for (int i = depth; i > -1; i--) {
            OpenXmlStyle style = styles[i];
            if (style.getColor() != null)
                return style.getColor();
        }
        return null;
    }

    public String getBackground() {
        for (int i = depth; i > -1; i--) {
            OpenXmlStyle style = styles[i];
            if (style.getBackground() != null)
                return style.getBackground();
        }
        return null;
    }


}
