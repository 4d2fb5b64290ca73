/*
 * Holds one value of a repeatable chapter: the chapter it belongs to, an index and a mutable map
 * of named values.
 */
package org.dalvibex.word.report;

import java.util.HashMap;
import java.util.Map;

public class RepeatableChapterAxisValue {
	private RepeatableChapterInfo chapterInfo;
	
	RepeatableChapterInfo getChapterInfo() {
		return chapterInfo;
	}
	
	void setChapterInfo(RepeatableChapterInfo chapter) {
		chapterInfo = chapter;
	}
	
	private int index;
	
	void setIndex(int value) {
		index = value;
	}
	
	private Map<String, Object> values = new HashMap<String, Object>();

	Map<String, Object> getValues() {
		return values;
	}
}
