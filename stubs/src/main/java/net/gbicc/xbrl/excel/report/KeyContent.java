/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.excel.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The key content of an Excel report: values the report marks as key items and their HTML
 * fragments. This stand-in reads none, so it is always empty.
 */
public class KeyContent {
	public boolean hasKeyContent() {
		return false;
	}

	public void calculateNewValues() {
	}

	public List getWordItems() {
		return new ArrayList();
	}

	public List getHtmlFragments() {
		return new ArrayList();
	}
}
