package org.dalvibex.word.tagging;

import java.util.LinkedHashMap;

/**
 * CSS properties of a style, kept in the order they were added so the output is stable.
 */
public class StyleMap extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
