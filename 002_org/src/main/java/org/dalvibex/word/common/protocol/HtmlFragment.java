/*
 * Pairs an HTML snippet with its id, keeping Object equality, so list lookups compare references.
 */
package org.dalvibex.word.common.protocol;

public class HtmlFragment {

	String htmlId;

	String html;

	public String getHtmlId() {
		return htmlId;
	}
	public void setHtmlId(String htmlId) {
		this.htmlId = htmlId;
	}

	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
}
