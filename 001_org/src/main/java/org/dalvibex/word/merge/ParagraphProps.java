package org.dalvibex.word.merge;

/**
 * Plain holder for a paragraph's level text, level, list node, count and dominant flag. Nothing here
 * checks or links these values.
 */
class ParagraphProps {
    private String lvlText;
    private int level;
    private ListParagraph listParagraph;
    private int count;
    private boolean dominant;

    public String getLvlText() {
        return lvlText;
    }

    public void setLvlText(String lvlText) {
        this.lvlText = lvlText;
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

    public boolean isDominant() {
        return dominant;
    }

    public void setDominant(boolean dominant) {
        this.dominant = dominant;
    }
}
