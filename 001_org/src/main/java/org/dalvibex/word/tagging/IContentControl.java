/*
 * Contract for a tree of content controls: text, tag, id, parent and lookup by id. The constants
 * are the values returned by getContentType.
 */
package org.dalvibex.word.tagging;

public interface IContentControl {
    /**
     * Each constant is a distinct power of two.
     */
    int USER_CONTENT = 1;
    int SELECT_CONTENT = 2;
    int PLACEHOLDER_CONTENT = 4;
    int CONTAINER_CONTENT = 8;

    String text();

    String getTag();

    String getId();

    IContentControl getParentControl();

    IContentControl findContentControl(String id);

    /**
     * 取内容类型.
     *
     * @param forRecurse 影响结果. 如果是占位符的下级控件,则如果该控件是占位符,返回占位符
     * @return 仅有单一类型. 为常量值.
     */
    int getContentType(boolean forRecurse);
}
