/*
 * Groups attachment paths under one altCode. The list is created on the first addFile call, so
 * getFilelist returns null until a path is added.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.List;

/**
 * @name Word附件
 */

public class AttachedFile {

	private String altCode;
	
	private List<String> filelist = null;
	
	public String getAltCode() {
		return altCode;
	}
	public void setAltCode(String altCode) {
		this.altCode = altCode;
	}
	public List<String> getFilelist() {
		return filelist;
	}
	public void addFile(String filepath) {
		if (filelist == null) {
			filelist = new ArrayList<String>();
		}
		filelist.add(filepath);
	}
}
