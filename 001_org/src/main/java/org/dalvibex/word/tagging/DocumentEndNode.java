package org.dalvibex.word.tagging;

/**
 * 描述:文档结束节点
 */
public class DocumentEndNode extends OutlineNode {
    /**
     * The end node's title is fixed; OutlineTree maps a level-0 outline with this text back to
     * an end node.
     */
    @Override
    public String getText() {
        return "文档结束";
    }
}
