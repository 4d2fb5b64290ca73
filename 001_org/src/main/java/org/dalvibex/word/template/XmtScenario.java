/*
 * A subclass of XmtOccElement that adds nothing but a constructor taking its parent.
 */
package org.dalvibex.word.template;

public class XmtScenario extends XmtOccElement {

	public XmtScenario(XmtNode parent) {
		super(parent);
	}

}
