/*
 * Holds a Word document and an instance directory, and derives three fixed temporary file paths
 * from that directory; dispose removes those files. The constructor sets the paths that dispose
 * reads. Both conversion methods return false and change nothing.
 */
package org.dalvibex.word.report;

import java.io.File;

import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WordDocument;

import system.qizx.util.basic.PathUtil;
import system.qizx.xquery.fn.Document;

public class HtmlToWordConvertor {
	private String instanceDirName;

	public final String getInstanceDirName() {
		return instanceDirName;
	}

	public final void setInstanceDirName(String value) {
		instanceDirName = value;
	}

	private WordDocument activeDocument;

	public final WordDocument getActiveDocument() {
		return activeDocument;
	}

	public final void setActiveDocument(WordDocument value) {
		activeDocument = value;
	}

	private String tempHtmlFile;

	public final String getTempHtmlFile() {
		return tempHtmlFile;
	}

	public final void setTempHtmlFile(String value) {
		tempHtmlFile = value;
	}

	private String tempWordFile;

	public final String getTempWordFile() {
		return tempWordFile;
	}

	public final void setTempWordFile(String value) {
		tempWordFile = value;
	}

	private String tempWordFile2;

	public final String getTempWordFile2() {
		return tempWordFile2;
	}

	public final void setTempWordFile2(String value) {
		tempWordFile2 = value;
	}

	private Document document;

	/**
	 * C'tor of HTML to Word convertor
	 *
	 * @param activeDoc   Word document object
	 * @param instanceDir XBRL 实例目录。
	 */

	public HtmlToWordConvertor(WordDocument activeDoc, String instanceDir) {
		this.setInstanceDirName(instanceDir);
		this.setActiveDocument(activeDoc);

		// The file names are fixed, so two convertors given the same directory use the same three
		// files.
		this.setTempHtmlFile(PathUtil.makePath(this.getInstanceDirName(), "docx.html"));
		this.setTempWordFile(PathUtil.makePath(this.getInstanceDirName(), "docx.docx"));
		this.setTempWordFile2(PathUtil.makePath(this.getInstanceDirName(), "docx2.docx"));
	}

	/**
	 * Convert from HTML to Word document; not supported, always returns false.
	 */

	public final boolean Convert(WdContentControl cellRange, String html, String title) {
		return false;
	}

	/**
	 * Convert from HTML to Word document; not supported, always returns false.
	 *
	 * @param cellRange HTML content controller
	 */

	public final boolean Convert2(WdContentControl cellRange, String html) {
		return false;
	}

	/**
	 * Deletes docx2.docx, then docx.docx, then docx.html, each only if it exists. File.delete
	 * reports failure by returning false, which is ignored here. A runtime exception ends the
	 * cleanup silently and leaves the remaining files on disk.
	 */
	public final void dispose() {
		try {
			if (this.document != null) {
				this.document = null;
			}

			File doc = new File(this.getTempWordFile2());
			if (doc.exists()) {
				doc.delete();
			}

			doc = new File(this.getTempWordFile());
			if (doc.exists()) {
				doc.delete();
			}

			doc = new File(this.getTempHtmlFile());
			if (doc.exists()) {
				doc.delete();
			}
		} catch (RuntimeException ex) {
		}
	}
}
