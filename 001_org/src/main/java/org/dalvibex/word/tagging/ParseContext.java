/*
 * Carries the changing state of one parse pass: the Open XML element that new output goes under,
 * the table being filled, whether several nodes of one paragraph are being handled, and the
 * control position to reuse across consecutive HTML fragments. It is a plain holder without logic
 * or checks.
 */
package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmElement;

public class ParseContext {

    /**
     * 当前的父Open Xml元素。
     */
    private XdmElement parentOpenXml;
    public final XdmElement getParentOpenXml() {
        return parentOpenXml;
    }
    public final void setParentOpenXml(XdmElement value) {
        parentOpenXml = value;
    }

    /**
     * 获取当前正在处理的表格对象。
     */
    private HtmlTable activeTable;

    /**
     * 获取当前正在处理的表格对象。
     */
    public final HtmlTable getActiveTable() {
        return activeTable;
    }
    public final void setActiveTable(HtmlTable value) {
        activeTable = value;
    }

    /**
     * 如果段落是处理一个段落中的多个节点则为true，否则为false。
     */
    private boolean inParagraph;

    /**
     * 如果段落是处理一个段落中的多个节点则为true，否则为false。 <br/>
     * 默认为false。
     */
    public final boolean getInParagraph() {
        return inParagraph;
    }
    public final void setInParagraph(boolean value) {
        inParagraph = value;
    }

    /**
     * 需要再次记录下当前控件的对象，在连续的HTML片段集合中可以直接使用当前的控件。
     */
    private SdtPosition controlPosition;
    public final SdtPosition getControlPosition() {
        return controlPosition;
    }
    public final void setControlPosition(SdtPosition value) {
        controlPosition = value;
    }

}
