/*
 * Keeps LineItem objects both as an ordered list and as a map keyed by string. Both start empty.
 */
package org.dalvibex.word.report.semantic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineItemCollection {

	private List<LineItem> items;
	
	private Map<String, LineItem> itemMap;
	
	public LineItemCollection() {
		items = new ArrayList<LineItem>();
		itemMap = new HashMap<String, LineItem>();
	}
	
}
