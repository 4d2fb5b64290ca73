/*
 * Builds a tree of paragraphs taken from the main report and from child reports. Each node wraps
 * one WdParagraph together with its outline level, its numbering level and the numbering
 * definition looked up in its owner document. appendChild links nodes and sets the parent. Sibling
 * navigation and isChildrenProcessed read that tree and skip virtual nodes, which a subclass marks
 * by overriding isVirtual. The processed flag and activeNum are set from outside through their
 * setters, except that a main paragraph gets activeNum at construction.
 */
package org.dalvibex.word.merge;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.WdLvl;
import org.dalvibex.word.tagging.WdNum;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WordDocument;

public class ListParagraph {

    private WordDocument ownerDocument;      //所属文档对象

    private boolean processed;
    private boolean main;

    //原始列表定义
    private WdNum sourceNum;
    private String sourceNumId;
    private WdLvl sourceLvl;
    private WdNum activeNum;        //作为本页中实际使用的编号

    private String visualLvlText;   //虚化符号
    private WdParagraph paragraph; //编号对应的某一段
    private List<ListParagraph> children;
    private ListParagraph parent;

    /**
     * Also the depth at which the tree builder places this node, and the number of indent steps in
     * getTreeText.
     */
    protected int outline;      //paragraph段落的层级，与multiLevel不同，但基本一致。

    /**
     * 段落原始编号级别。如果小于0说明不存在。
     */
    private int multiLevel;

    /**
     * True when every direct, non-virtual child either comes from the main report or is marked
     * processed; a null child list counts as done. Only one level is checked: grandchildren are
     * not inspected, and neither are the children of a virtual child.
     */
    public boolean isChildrenProcessed() {
        if (children == null)
            return true;
        for (ListParagraph child : children) {
            if (!child.isVirtual()) {
                if (!child.main && !child.processed) {
                    return false;
                }
            }
        }
        return true;
    }

    public ListParagraph() {
        super();
        outline = -1;
        multiLevel = -1;
        paragraph = null;
    }

    /**
     * p must not be null. If numLvl is missing or is not an integer, multiLevel stays at -1.
     * sourceNum is looked up only when the paragraph has a numId and doc is given. A main
     * paragraph starts with activeNum equal to that definition; for any other paragraph activeNum
     * stays null until it is set.
     */
    public ListParagraph(WdParagraph p, boolean main, WordDocument doc) {
        this();
        this.paragraph = p;
        this.main = main;

        this.outline = paragraph.getOutlineLevel() < 0 ? WdOutlineLevel.wdOutlineLevelBodyText.level() : paragraph.getOutlineLevel();
        try {
            this.multiLevel = Integer.valueOf(paragraph.getNumLvl());
        } catch (Exception ex) {
        }

        this.sourceNumId = p.getNumId();
        this.ownerDocument = doc;
        if (!StringUtils.isEmpty(this.sourceNumId) && doc != null) {
            this.sourceNum = doc.getNumberingDoc().getRootNumbering().getNum(this.sourceNumId);
        }
        if (main) {
            this.activeNum = this.sourceNum;
        }
    }

    /**
     * A virtual node returns Lvl followed by its outline, for example Lvl2. Otherwise the text is
     * read once from the owner's numbering for sourceNumId and multiLevel and then cached. If
     * nothing is found, MISS is cached, so the lookup is not repeated even if an owner document is
     * set later.
     */
    public String getVisualLvlText() {
        if (isVirtual()) {
            return "Lvl" + outline;
        }

        if (visualLvlText == null) {
            if (ownerDocument != null && !StringUtils.isEmpty(sourceNumId)) {
                visualLvlText = ownerDocument.getNumberingDoc().getRootNumbering().getVisualLvlText(sourceNumId,
                        String.valueOf(multiLevel));
            }

            if (visualLvlText == null)
                visualLvlText = "MISS";
        }
        return visualLvlText;
    }

    public ChildReport childReport() {
        if (paragraph != null)
            return paragraph.getReport();
        return null;
    }

    public List<ListParagraph> getChildren() {
        return children;
    }

    /**
     * Adds the child at the end of the list and points its parent here; the child is not taken out
     * of any earlier parent's list.
     */
    public ListParagraph appendChild(ListParagraph listPara) {
        if (children == null)
            children = new ArrayList<>();
        children.add(listPara);
        listPara.parent = this;

        return listPara;
    }

    /**
     * Looks at the entry right after this one in the parent's list. If that entry is virtual, the
     * search continues from that entry's own next sibling, so a run of virtual nodes is skipped at
     * the same level without descending into their children. For children [A, V, B], A returns B.
     * The last child and the root return null.
     */
    public ListParagraph nextSiblingNoVirtual() {
        if (parent != null) {
            int i = parent.children.indexOf(this);
            if (i < parent.children.size() - 1) {
                ListParagraph sibling = parent.children.get(i + 1);
                while (sibling != null && sibling.isVirtual()) {
                    sibling = sibling.nextSiblingNoVirtual();
                }
                if (sibling != null && !sibling.isVirtual())
                    return sibling;
            }
        }
        return null;
    }

    /**
     * Mirror of nextSiblingNoVirtual that searches backwards. For children [A, V, B], B returns A,
     * and the first child returns null.
     */
    public ListParagraph previousSiblingNoVirtual() {
        if (parent != null) {
            int i = parent.children.indexOf(this);
            if (i > 0) {
                ListParagraph sibling = parent.children.get(i - 1);
                while (sibling != null && sibling.isVirtual()) {
                    sibling = sibling.previousSiblingNoVirtual();
                }
                if (sibling != null && !sibling.isVirtual())
                    return sibling;
            }
        }
        return null;
    }

    /**
     * Returns true only in VirtualListParagraph, which has no paragraph; caption and appendTree
     * rely on this before they touch paragraph.
     */
    protected boolean isVirtual() {
        return false;
    }

    public String caption() {
        if (isVirtual()) {
            return "Virtual-" + outline;
        } else {
            return paragraph.getInnerText();
        }
    }

    /**
     * Pre-order walk: each node writes four spaces per outline level, then its text, then the
     * entries of its children in list order.
     */
    private void appendTree(StringBuilder sb) {
        for (int i = 0; i < outline; i++) {
            sb.append("    ");
        }
        if (isVirtual()) {
            sb.append("Virtual-" + outline);
        } else {
            sb.append(paragraph.getInnerText());
        }
        if (children != null) {
            for (ListParagraph lp : children) {
                lp.appendTree(sb);
            }
        }
    }

    @Override
    public String toString() {
        return caption();
    }

    public String getTreeText() {
        StringBuilder sb = new StringBuilder();
        appendTree(sb);
        return sb.toString();
    }

    public WordDocument getOwnerDocument() {
        return ownerDocument;
    }

    public void setOwnerDocument(WordDocument ownerDocument) {
        this.ownerDocument = ownerDocument;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public WdNum getSourceNum() {
        return sourceNum;
    }

    public void setSourceNum(WdNum sourceNum) {
        this.sourceNum = sourceNum;
    }

    public WdLvl getSourceLvl() {
        return sourceLvl;
    }

    public void setSourceLvl(WdLvl sourceLvl) {
        this.sourceLvl = sourceLvl;
    }

    public WdNum getActiveNum() {
        return activeNum;
    }

    public void setActiveNum(WdNum activeNum) {
        this.activeNum = activeNum;
    }

    public WdParagraph getParagraph() {
        return paragraph;
    }

    public void setParagraph(WdParagraph paragraph) {
        this.paragraph = paragraph;
    }

    public ListParagraph getParent() {
        return parent;
    }

    public void setParent(ListParagraph parent) {
        this.parent = parent;
    }

    public int getOutline() {
        return outline;
    }

    public void setOutline(int outline) {
        this.outline = outline;
    }

    public int getMultiLevel() {
        return multiLevel;
    }

    public void setMultiLevel(int multiLevel) {
        this.multiLevel = multiLevel;
    }

    public String getSourceNumId() {
        return sourceNumId;
    }
}
