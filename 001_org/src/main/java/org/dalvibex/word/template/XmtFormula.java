/*
 * Holds a global rule read from a t:formula element, made of its rule URI and caption, which
 * toString shows as the URI followed by the caption in parentheses.
 */
package org.dalvibex.word.template;

import system.qizx.xdm.XdmElement;

public class XmtFormula extends XmtNode {

	public XmtFormula(XmtNode parent) {
		super(parent);
	}

	public XmtFormula() {
		super(null);
	}

	private String ruleURI;
	private String caption;

	@Override
	void readXml(XdmElement node) {
		ruleURI = node.getAttributeValue("ruleURI");
		caption = node.getAttributeValue("caption");
	}
	
	@Override
	public String toString() {
		return ruleURI+ " ("+caption+")";
	}

	public String getRuleURI() {
		return ruleURI;
	}

	public void setRuleURI(String ruleURI) {
		this.ruleURI = ruleURI;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
