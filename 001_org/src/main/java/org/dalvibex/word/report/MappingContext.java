/*
 * Holds a template and its document mapping; GroupContext extends it.
 */
package org.dalvibex.word.report;

import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;

class MappingContext
{
    XmtTemplate template;
    DocumentMapping mapping;
}
