/*
 * Models an xbrlError element of a test case, which the XmpElement annotation binds by local name.
 * Each attribute is first recorded by the base class, and include, text, errorCode and level are
 * then copied into fields. include stays true when the attribute is absent. toString shows whether
 * an error is expected, followed by the text.
 */
package org.dalvibex.word.conformance;

import java.util.List;

import net.gbicc.xbrl.core.conformance.XmpElement;

import system.xml.XmlBoolean;

@XmpElement(localName="xbrlError")
public class TestXbrlError extends AbstractElement{

	@Override
	protected void setAttribute(String nsUri, String qname, String name,String value) {
		super.setAttribute(nsUri, qname, name, value);
		// include is parsed with XmlBoolean.valueOf. Any other attribute name is kept only by the
		// base class.
		if ("include".equals(name)){
			include = XmlBoolean.valueOf(value);
		}else if ("text".equals(name)) {
			text = value;
		}else if ("errorCode".equals(name)) {
			errorCode = value;
		}else if ("level".equals(name)) {
			level = value;
		}
	}
	
	@Override
	public String toString() {
		// The labels read "error expected" and "no error expected".
		return (include ? "预期报错" : "预期不报") + " - " + text;
	}

	private String text;
	private boolean include = true;
	private String errorCode;
	private String level;
	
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
		// No children gives "". One child gives its trimmed text. Several children are
		// concatenated and trimmed once, so whitespace between them is kept.
		if (getChildren().size() == 0) return "";
		if (children.size() == 1){
			//仅含有一个子节点
			return children.get(0).getInnerText().trim();
		}
		
		StringBuilder buffer = new StringBuilder();
		for (AbstractNode node : getChildren()) {
			buffer.append(node.getInnerText());
		}
		return buffer.toString().trim();
	}

}
