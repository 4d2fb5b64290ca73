/*
 * Wraps string cleaning that turns null into an empty string.
 */
package org.dalvibex.word.report;

public class WdApplication {
	public String CleanString(String cell_value) {
		if (cell_value == null) {
			cell_value = "";
		}

		return cell_value;
	}
}
