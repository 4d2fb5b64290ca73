/*
 * A plain list of WordItem objects with no added behaviour.
 */
package org.dalvibex.word.common.protocol;

import java.util.ArrayList;

public class WordItemCollection extends ArrayList<WordItem> {

	private static final long serialVersionUID = 1L;

}
