/*
 * The settings part as an XdmDocument. It adds or removes the trackRevisions element under the
 * root and records whether it changed anything.
 */
package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class SettingsDocument extends XdmDocument {
	private static final long serialVersionUID = 1L;

	/**
	 * 是否被修改
	 */
	public boolean isModified() {
		return isModified;
	}

	public void setModified(boolean isModified) {
		this.isModified = isModified;
	}

	/**
	 * 是否被修改
	 */
	private boolean isModified;
	
	public void setTrackRevisions(boolean value) {
		XdmElement root = this.getDocumentElement();
		// Adds w:trackRevisions as the root's first child, in the root's namespace, only when it
		// is absent, and removes it only when present. The modified flag is set only on a real
		// change, so repeat calls leave it untouched.
		if (value) {
			if (root.element(WordDocument.trackRevisions) == null) {
				XdmElement trackRevisions = this.createElement("w",
						"trackRevisions", root.getNamespaceURI());
				root.prependChild(trackRevisions);
				setModified(true);
			}
		} else {
			XdmElement trackRevisions = root.element(WordDocument.trackRevisions);
			if (trackRevisions != null) {
				root.removeChild(trackRevisions);
				setModified(true);
			}
		}
	}

	public boolean isTrackRevisions() {
		XdmElement root = this.getDocumentElement();
		if (root.element(WordDocument.trackRevisions) != null)
			return true;
		return false;
	}
}
