/*
 * Holds the formatting recorded for one element on an OpenXmlStyleHierarchy stack. A null Boolean
 * or String means the element does not set that property, which lets the hierarchy fall through to
 * outer elements. reset restores that state when the slot is reused.
 */
package org.dalvibex.word.tagging.html;

import system.lang.Int32;
import system.qizx.xdm.XdmElement;

public class OpenXmlStyle {

    Boolean bold;
    Boolean italic;
    String fontFamily;

    private String fontSize;

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String value) {
        this.fontSize = value;
    }

    /**
     * The keywords bold and bolder set bold, and lighter and normal clear it. Any other value is
     * read as a number, where 600 or more counts as bold: 700 sets it and 400 clears it.
     */
    public void setFontWeight(String value) {
        if ("bold".equalsIgnoreCase(value) || "bolder".equalsIgnoreCase(value)) {
            bold = true;
        } else if ("lighter".equalsIgnoreCase(value) || "normal".equalsIgnoreCase(value)) {
            bold = false;
        } else if (Int32.parse(value, 0) >= 600) {
            bold = true;
        } else{
            bold = false;
        }
    }

    public void setFontFamily(String value) {
        this.fontFamily = CssStyle.parseFontFamily(value);
    }


    private String background;
    private String color;
    XdmElement element;

    public String getBackground() {
        return background;
    }

    public void setBackground(String value) {
        background = value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String value) {
        color = value;
    }

    void reset() {
        italic = null;
        bold = null;
        fontFamily = null;
        color = null;
        fontSize = null;
        background = null;
        element = null;
    }
}
