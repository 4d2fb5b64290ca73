/*
 * Holds an "anchor" element of an expected result: a row and column position, a trimmed tag, a
 * target count and a comment count, parsed from attributes and exposed through plain getters and
 * setters.
 */
package org.dalvibex.word.conformance;

import net.gbicc.xbrl.core.conformance.XmpElement;

import system.lang.Int32;

@XmpElement(localName = "anchor")
public class ResultAnchor extends AbstractElement {
	private int row;
	private int col;
	private String tag;
	private int targetCount;
	/**
	 * Starts at -1, unlike the other counts, so a result with no comment attribute can be told
	 * apart from one that says 0.
	 */
	private int commentCount = -1;

	/**
	 * Numeric attributes are read with Int32.parse, passing 0 as the second argument. Unknown
	 * attributes go to the base class. A null tag value is stored as "".
	 */
	@Override
	protected void setAttribute(String uri, String prefix, String localName, String value) {
		if ("row".equals(localName)) {
			this.row = Int32.parse(value, 0);
		} else if ("col".equals(localName)) {
			this.col = Int32.parse(value, 0);
		} else if ("tag".equals(localName)) {
			this.tag = (value != null) ? value.trim() : "";
		} else if ("count".equals(localName)) {
			this.targetCount = Int32.parse(value, 0);
		} else if ("comment".equals(localName)) {
			this.commentCount = Int32.parse(value, 0);
		} else {
			super.setAttribute(uri, prefix, localName, value);
		}
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getTargetCount() {
		return targetCount;
	}

	public void setTargetCount(int targetCount) {
		this.targetCount = targetCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
}
