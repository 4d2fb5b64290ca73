/*
 * Holds the outcome of parsing a fragment: the produced elements, whether they are HTML rather
 * than Open XML, whether they are ready to use, their plain text, whether the last checked node
 * sat in a paragraph, and the control position to reuse. Every field is a plain value with a
 * getter and setter and no checks.
 */
package org.dalvibex.word.tagging;

import java.util.List;

import system.qizx.xdm.XdmElement;

public class ParseResult
{
    /**
     * 处理后输出的新的Open XML集合。<br/>
     * 如果是HTML元素，这些元素为非Word文档的集合；<br/>
     * 否则，为Open XML集合。
     */
    private java.util.List<XdmElement> items;

    /**
     * Returns the stored list itself, so changes made through it affect this result; it is null
     * until setValue is called.
     */
    public final java.util.List<XdmElement> getValue() {
        return items;
    }
    public final void setValue(java.util.List<XdmElement> value) {
        items = value;
    }

    private boolean isHtml;
    public final boolean getIsHtml() {
        return isHtml;
    }
    public final void setIsHtml(boolean value) {
        isHtml = value;
    }

    /**
     * 指定Html或Open名字集合是否是处理过的(可供使用的)。
     */
    private boolean processed;
    public final boolean getProcessed() {
        return processed;
    }
    public final void setProcessed(boolean value) {
        processed = value;
    }

    /**
     * 纯文本。
     */
    private String plainText;
    public final String getPlainText() {
        return plainText;
    }
    public final void setPlainText(String value) {
        plainText = value;
    }

    /**
     * 最后验证的节点是否位于段落中。
     */
    private boolean inParagraph;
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
