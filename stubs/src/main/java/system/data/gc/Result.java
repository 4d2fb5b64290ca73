/* Stand-in for the outside library system.data.gc (not served by any registry): only the members this project calls. */
package system.data.gc;

import java.util.HashMap;

/**
 * Values a data query produced, by name.
 */
public class Result extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * The value of the variable name, or null.
	 */
	public Object getVariableValue(String name) {
		return get(name);
	}
}
