/*
 * One table row, mapping column names to the String or Number cells that WdDataResponse.load puts
 * in.
 */
package org.dalvibex.word.common.protocol;

import java.util.HashMap;

public class WdDataRow extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

}
