/*
 * Collects file captions and links, then writes them under a parent HTML element as one div: a
 * label followed by one link per file, each link followed by a space span.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.List;

import org.dalvibex.html.HtmlElement;

/**
 * 附件
 */
public class ReportAttachment {
	private class FileEntry {
		private String caption;

		private String url;
	}

	private List<FileEntry> files = new ArrayList<FileEntry>();

	public void addFile(String caption, String url) {
		FileEntry entry = new FileEntry();
		entry.caption = caption;
		entry.url = url;
		files.add(entry);
	}

	public void addToDoc(HtmlElement htmlParent) {
		// With no files nothing is appended, so no empty label appears.
		if(files.size() == 0)
			return;
		HtmlElement div = htmlParent.appendElement("div");
		HtmlElement span = div.appendElement("span");
		span.appendText("附件下载：");
		for(FileEntry entry: files){
			HtmlElement a = div.appendElement("a");
			a.appendText(entry.caption);
			a.attr("href", entry.url);
			div.appendElement("span").appendText(" ");
		}
	}
}
