package org.dalvibex.word.merge;

/**
 * Plain holder for a paragraph's text, level, list node, count and enabled flag. Nothing here
 * checks or links these values.
 */
class ParagraphProps {
    private String text;
    private int level;
    private ListParagraph listParagraph;
    private int count;
    private boolean enabled;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public ListParagraph getListParagraph() {
        return listParagraph;
    }

    public void setListParagraph(ListParagraph listParagraph) {
        this.listParagraph = listParagraph;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
