/*
 * Document-level access: it looks up a content control by tag name and alias, and exposes the
 * template and mapping objects.
 */
package org.dalvibex.word.tagging;

import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;

public interface IWordDocument {

    IContentControl getContentControl(String tagName, String aliase);

    /**
     * 文档模板对象
     */
    XmtTemplate getTemplate();

    /**
     * 文档映射对象
     */
    DocumentMapping getMapping();
}
