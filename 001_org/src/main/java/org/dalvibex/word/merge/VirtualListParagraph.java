/*
 * Tree node without a paragraph that stands in for an unoccupied outline level.
 */
package org.dalvibex.word.merge;

class VirtualListParagraph  extends ListParagraph {

    @Override
    protected boolean isVirtual() {
        return true;
    }

    public VirtualListParagraph(int outline) {
        this.outline = outline;
    }
}
