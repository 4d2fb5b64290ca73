/*
 * Models a paragraph split into literal text runs, stored as StringBuilder children, and nested
 * controls. append(String) extends the last text run or starts a new one, and
 * append(ParagraphControls) adds a nested control. buildPattern then turns the tree into a '*'
 * wildcard pattern plus a list of tags in order of appearance. getWildcard and getTags return null
 * until buildPattern has run.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.StringHelper;

/**
 * 段落内多标签切分。
 */
public class ParagraphControls
{
    /**
     * A shared empty instance; anything appended to it is seen by every holder of NONE.
     */
    public static final ParagraphControls NONE = new ParagraphControls();

    public String getWildcard() {
        return wildcard;
    }

    /**
     * 用于正则表达式匹配模板的用于识别该文段的匹配文本
     */
    String wildcard;

    String getTag() {
        return tag;
    }

    public void setTag(String value) {
        tag = value;
    }

    String tag;

    /**
     * Only direct children are checked, and text runs do not count.
     */
    boolean hasNestedControls() {
        if (children == null)
            return false;

        for (Object child : getChildren()) {
            if (child instanceof ParagraphControls) {
                return true;
            }
        }
        return false;
    }

    void buildPattern() {
        StringBuilder sb;
        tags = new ArrayList<String>();
        sb = new StringBuilder();
        // A nested control contributes '*' and its own tag when it has no children or its pattern
        // comes out empty; otherwise its pattern is inlined and its tags are appended. Example:
        // text 'A', a childless control x, then text 'B' gives 'A*B*' with tags [x].
        for (Object child : this.getChildren()) {
            StringBuilder text = (child instanceof StringBuilder) ? (StringBuilder) child : null;
            if (text != null) {
                sb.append(text);
            } else {
                ParagraphControls c2 = (child instanceof ParagraphControls) ? (ParagraphControls) child : null;
                if (c2 != null) {
                    if (c2.getChildren().size() == 0) {
                        sb.append("*");
                        tags.add(c2.tag);
                    } else {
                        c2.buildPattern();
                        if (StringUtils.isEmpty(c2.getWildcard())) {
                            sb.append("*");
                            tags.add(c2.getTag());
                        } else {
                            sb.append(c2.getWildcard());
                            for (String t2 : c2.tags) {
                                tags.add(t2);
                            }
                        }
                    }
                }
            }
        }
        // trimAll runs over the whole pattern, and a non-empty result is made to end in '*' so
        // that trailing text is matched; an empty result stays empty, which a parent then treats
        // as a single '*'.
        wildcard = StringHelper.trimAll(sb.toString());
        if (wildcard.length() != 0 && wildcard.charAt(wildcard.length() - 1) != '*')
            wildcard = wildcard + "*";
    }

    public List<String> getTags() {
        return this.tags;
    }

    private List<String> tags;

    List<Object> getChildren() {
        if (children == null)
            children = new ArrayList<Object>();
        return children;
    }

    private List<Object> children;

    public void append(ParagraphControls phc) {
        this.getChildren().add(phc);
    }

    public void append(String chars) {
        if (getChildren().isEmpty()) {
            StringBuilder text = new StringBuilder();
            text.append(chars);
            this.getChildren().add(text);
            return;
        } else {
            // Consecutive string appends merge into one StringBuilder; after a nested control, a
            // new run is started.
            Object last = getChildren().get(getChildren().size() - 1);
            StringBuilder text = (last instanceof StringBuilder) ? (StringBuilder) last : null;
            if (text == null) {
                text = new StringBuilder();
                getChildren().add(text);
            }
            text.append(chars);
        }
    }

    public int length() {
        if (this.getChildren() == null || getChildren().size() <= 0)
            return 0;

        // Gives the length of the trailing text run only, and 0 when the last child is a control
        // or there are no children.
        Object last = getChildren().get(getChildren().size() - 1);
        StringBuilder text = (last instanceof StringBuilder) ? (StringBuilder) last : null;
        return (text != null) ? text.length() : 0;
    }

}
