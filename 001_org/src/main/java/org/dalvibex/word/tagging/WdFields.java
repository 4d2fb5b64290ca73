/*
 * Typed list of WdField objects that adds nothing beyond ArrayList.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;

public class WdFields extends ArrayList<WdField> {
	private static final long serialVersionUID = 1L;

}
