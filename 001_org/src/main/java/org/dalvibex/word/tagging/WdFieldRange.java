package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmElement;

/**
 * The range of a field's code, starting at the field's first run.
 */
public class WdFieldRange extends WdRange {

	final WdField field;

	public WdFieldRange(XdmElement firstNode, WdField owner) {
		super(firstNode);
		this.field = owner;
	}
}
