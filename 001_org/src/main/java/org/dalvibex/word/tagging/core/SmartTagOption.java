/*
 * Option holder with one flag saying whether the tagged docx should be saved.
 */
package org.dalvibex.word.tagging.core;

public class SmartTagOption {

	private boolean saveTaggedDocx;

	public boolean isSaveTaggedDocx() {
		return saveTaggedDocx;
	}

	public void setSaveTaggedDocx(boolean saveTaggedDocx) {
		this.saveTaggedDocx = saveTaggedDocx;
	}
	
}
