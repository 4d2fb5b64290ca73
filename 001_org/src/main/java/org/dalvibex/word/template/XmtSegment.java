package org.dalvibex.word.template;

/**
 * No members of its own; all behaviour comes from XmtOccElement.
 */
public class XmtSegment extends XmtOccElement {

	public XmtSegment(XmtNode parent) {
		super(parent);
	}

}
