/*
 * Holds one expected log message from a logMessage element. include states whether the message is
 * expected to appear, and text, errorCode and level come from attributes. Each attribute goes to
 * the base class first and is then copied into a field.
 */
package org.dalvibex.word.conformance;

import java.util.List;

import net.gbicc.xbrl.core.conformance.XmpElement;

import system.xml.XmlBoolean;

@XmpElement(localName = "logMessage")
public class TestLogMessage extends AbstractElement {
	/**
	 * Defaults to true when the include attribute is absent.
	 */
	private boolean include = true;
	private String text;
	private String errorCode;
	private String level;

	@Override
	protected void setAttribute(String nsURI, String prefix, String localName, String value) {
		super.setAttribute(nsURI, prefix, localName, value);
		if ("include".equals(localName)) {
			this.include = XmlBoolean.valueOf(value);
		} else if ("text".equals(localName)) {
			this.text = value;
		} else if ("errorCode".equals(localName)) {
			this.errorCode = value;
		} else if ("level".equals(localName)) {
			this.level = value;
		}
	}

	@Override
	public String toString() {
		// The text is prefixed with a label chosen by include.
		return (this.include ? "预期报错 - " : "预期不报 - ") + this.text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isInclude() {
		return include;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	@Override
	public String getInnerText() {
		List<AbstractNode> children = this.getChildren();
		if (this.getChildren().size() == 0) {
			return "";
		} else if (children.size() == 1) {
			return children.get(0).getInnerText().trim();
		} else {
			StringBuilder sb = new StringBuilder();
			for (AbstractNode node : getChildren()) {
				sb.append(node.getInnerText());
			}
			return sb.toString().trim();
		}
	}
}
