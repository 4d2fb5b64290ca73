/*
 * A leaf node that returns the fixed string it was built with; getChildren returns null rather
 * than an empty list.
 */
package org.dalvibex.word.conformance;

import java.util.List;

public class TextNode extends AbstractNode{

	private String text;
	public TextNode(String text){
		this.text = text;
	}
	
	public String getInnerText() {
		return text;
	}

	@Override
	public List<AbstractNode> getChildren() {
		return null;
	}

}
