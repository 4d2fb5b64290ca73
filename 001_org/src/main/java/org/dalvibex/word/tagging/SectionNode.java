/*
 * An outline node for a document section. It carries a title and flags marking the section as
 * obsolete or new in the body, and it resolves its tag to the underlying XML element.
 */
package org.dalvibex.word.tagging;

import net.gbicc.xbrl.core.Pair;

import system.qizx.xdm.XdmElement;

/** 
 章节
*/
public class SectionNode extends OutlineNode {
	/** 
	 标题
	*/
	private String title;
	/** 
	 已经废弃
	*/
	private boolean obsolete;
	/** 
	 已经废弃
	*/
	public final boolean getIsObsolete() {
		return obsolete;
	}

	public final void setIsObsolete(boolean value) {
		obsolete = value;
	}

	/** 
	 在正文中，是新的
	*/
	private boolean newNode;
	/** 
	 在正文中，是新的
	*/
	public final boolean getIsNew() {
		return newNode;
	}

	public final void setIsNew(boolean value) {
		newNode = value;
	}

	@Override
	public Object clone() {
		// Runtime exceptions from super.clone pass through unchanged; checked ones, such as
		// CloneNotSupportedException, are wrapped in IllegalStateException.
		try {
			return super.clone();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String value) {
		title = value;
	}

	public XdmElement getOpenXmlElement() {
		// A tag that is an XdmElement is returned as is; for a Pair, its value is cast to
		// XdmElement. Any other tag gives null.
		Object tag = getTag();
		if (tag instanceof XdmElement)
			return (XdmElement) tag;
		if (tag instanceof Pair) {
			XdmElement v = (XdmElement) ((Pair) tag).getValue();
			if (v != null)
				return v;
		}
		return null;
	}
}
