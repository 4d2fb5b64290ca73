/*
 * Minimal IWordDocument that only carries a template and a mapping set through its setters. It
 * holds no content, so getContentControl returns null for every tag and type name.
 */
package org.dalvibex.word.tagging.core;

import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;

public class MapLogicDocument implements IWordDocument {

	private XmtTemplate template;
	private DocumentMapping mapping;

	public void setTemplate(XmtTemplate temp) {
		this.template = temp;
	}

	public void setMapping(DocumentMapping mapping) {
		this.mapping = mapping;
	}

	@Override
	public IContentControl getContentControl(String tagName, String typeName) {
		return null;
	}

	@Override
	public XmtTemplate getTemplate() {
		return this.template;
	}

	@Override
	public DocumentMapping getMapping() {
		return this.mapping;
	}

}
