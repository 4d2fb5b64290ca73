/*
 * InputSource that can carry a display title, used as its readable name.
 */
package org.dalvibex.word.common.util;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

import system.io.IOHelper;

/**
 * 输入文件。
 * 
 */
public class InputFile extends InputSource {
	
	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}
	
	private String fileTitle;

	/**
	 * Prefers the title, then the file name taken from the system id, then the public id, else an
	 * empty string.
	 */
	@Override
	public String toString() {
		if (!StringUtils.isEmpty(this.fileTitle))
			return this.fileTitle;
		
		if (!StringUtils.isEmpty(this.getSystemId()))
			return IOHelper.getFileName(this.getSystemId());
		else if (!StringUtils.isEmpty(this.getPublicId()))
			return getPublicId();
		return "";
	}

	/**
	 * Applies the same fallback to any InputSource, delegating to toString for an InputFile; null
	 * gives an empty string.
	 */
	public static String getFileName(InputSource xlFile) {
		if (xlFile != null) {
			if (xlFile instanceof InputFile)
				return ((InputFile)xlFile).toString();
			
			if (!StringUtils.isEmpty(xlFile.getSystemId()))
				return IOHelper.getFileName(xlFile.getSystemId());
			else if (!StringUtils.isEmpty(xlFile.getPublicId()))
				return xlFile.getPublicId();
		}
		return "";
	}
}
