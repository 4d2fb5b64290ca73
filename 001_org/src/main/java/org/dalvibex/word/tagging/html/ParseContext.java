/*
 * Carries the state of a parse in progress: a parent WordprocessingML element, the active
 * HtmlTable, and the content-control position. Setting the control position also sets the
 * in-paragraph flag, so the two agree unless setInParagraph is called afterwards.
 */
package org.dalvibex.word.tagging.html;

import org.dalvibex.word.tagging.SdtPosition;

import system.qizx.xdm.XdmElement;

public class ParseContext {
    private XdmElement parentOpenXml;

    public final XdmElement getParentOpenXml() {
        return parentOpenXml;
    }

    public final void setParentOpenXml(XdmElement value) {
        parentOpenXml = value;
    }

    private HtmlTable activeTable;

    public final HtmlTable getActiveTable() {
        return activeTable;
    }

    public final void setActiveTable(HtmlTable value) {
        activeTable = value;
    }

    private boolean inParagraph;

    public final boolean getInParagraph() {
        return inParagraph;
    }

    public final void setInParagraph(boolean value) {
        inParagraph = value;
    }

    private SdtPosition controlPosition;

    public final SdtPosition getControlPosition() {
        return controlPosition;
    }

    public final void setControlPosition(SdtPosition value) {
        controlPosition = value;
        // The three paragraph positions set inParagraph to true, and every other position sets it
        // to false. A null value makes the switch throw NullPointerException.
        switch (value) {
        case InBodyParagraph:
        case InCellParagraph:
        case InParagraph:
            inParagraph = true;
            break;
        default:
            inParagraph = false;
            break;
        }
    }

}
