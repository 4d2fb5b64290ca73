/*
 * Value holder for one item located in a Word document: its code, label, value read from the
 * document, value to compare against, level, compare type, priority and an HTML reference.
 * Equality and hashing use only the six string fields, so priority and htmlRef never tell two
 * items apart, and priority is also left out of JSON output.
 */
package org.dalvibex.word.common.protocol;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 表示定位到Word文档中的一个对象。
 * 
 */
public class WordItem {
    
    
    private String code;
    private String label;
    private String wordValue;
    private String compareValue;
    
    /**
     * Excluded from equals and hashCode, and through the getter's JsonIgnore from JSON output.
     */
    private int priority;
    /**
     * Not part of equals or hashCode.
     */
    private String htmlRef;
    
    public String getHtmlRef() {
        return htmlRef;
    }

    public void setHtmlRef(String htmlRef) {
        this.htmlRef = htmlRef;
    }

    /**
     * Combines the same six fields equals compares, each null counted as 0, so equal items always
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((compareType == null) ? 0 : compareType.hashCode());
        result = prime * result + ((compareValue == null) ? 0 : compareValue.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((level == null) ? 0 : level.hashCode());
        result = prime * result + ((wordValue == null) ? 0 : wordValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof WordItem))
            return false;
        WordItem other = (WordItem) obj;
        
        // StringUtils.equals treats two nulls as equal, so items whose fields are null on both
        // sides compare equal; because of the instanceof check a subclass instance can equal a
        // WordItem.
        if (StringUtils.equals(this.code, other.code) &&
                StringUtils.equals(this.compareType, other.compareType) &&
                StringUtils.equals(this.label, other.label) &&
                StringUtils.equals(this.level, other.level) &&
                StringUtils.equals(this.wordValue, other.wordValue) &&
                StringUtils.equals(this.compareValue, other.compareValue)
                )
        {
            return true;
        }
        
        return false;
    }

    /**
     * 获取比对值。
     */
    public String getCompareValue() {
        return compareValue;
    }

    public void setCompareValue(String compareValue) {
        this.compareValue = compareValue;
    }

    /**
     * 数字指纹的编码。
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * 使用中文显示的名字。
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Word文档中的值。
     */
    public String getWordValue() {
        return wordValue;
    }

    public void setWordValue(String wordValue) {
        this.wordValue = wordValue;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }
    
    @JsonIgnore
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Declared after the accessors but part of equals and hashCode like the other string fields.
     */
    private String level;
    private String compareType;
}
