/*
 * A typed ArrayList of HtmlFragment items that adds no behaviour.
 */
package org.dalvibex.word.common.protocol;

import java.util.ArrayList;

public class HtmlFragmentCollection extends ArrayList<HtmlFragment> {
	private static final long serialVersionUID = 1L;
}
