package org.dalvibex.word.report;

import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.tagging.WordDocument;

public abstract class BaseBuilder implements IBuilder {

	/**
	 * 获取内容控件
	 * 
	 * @param sheet
	 * @param name
	 * @return
	 */
	public IContentControl getContentControl(WordDocument sheet, String name) {
		// Same lookup as getRange; only the document parameter type differs.
		return sheet.getContentControl(name, null);
	}

	/**
	 * 获取内容控件
	 * 
	 * @param wb
	 * @param name
	 * @return
	 */
	@Override
	public IContentControl getRange(IWordDocument wb, String name) {
		return wb.getContentControl(name, null);
	}

}
