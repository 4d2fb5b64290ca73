/*
 * Outline node for the cover page: its text is always the fixed label "封面", and setText ignores
 * whatever value it is given.
 */
package org.dalvibex.word.tagging;

/**
 * 描述:文档起始节点
 */
public class DocumentStartNode extends OutlineNode {
    @Override
    public String getText() {
        return "封面";
    }

    @Override
    public void setText(String value) {

    }
}
