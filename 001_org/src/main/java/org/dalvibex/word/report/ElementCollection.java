/*
 * Resizable list of ComparableElement with no behaviour beyond ArrayList.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;

public class ElementCollection extends ArrayList<ComparableElement> {
	private static final long serialVersionUID = 1L;

}
