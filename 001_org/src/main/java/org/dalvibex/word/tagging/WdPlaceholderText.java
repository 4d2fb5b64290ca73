package org.dalvibex.word.tagging;

import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmElement;

/**
 * Placeholder text of a content control: the run text of a glossary docPart's body. Without a
 * docPart the value is empty.
 */
public class WdPlaceholderText {

	private final WdDocPart docPart;
	private String value;

	public WdPlaceholderText() {
		this(null);
	}

	public WdPlaceholderText(WdDocPart docPart) {
		this.docPart = docPart;
	}

	/**
	 * Read from docPartBody on first use and cached.
	 */
	public String getValue() {
		if (value == null) {
			StringBuilder sb = new StringBuilder();
			XdmElement body = docPart != null ? XdmHelper.element(docPart, "docPartBody") : null;
			if (body != null)
				XdmHelper.getAllRunText(body, sb);
			value = sb.toString();
		}
		return value;
	}
}
