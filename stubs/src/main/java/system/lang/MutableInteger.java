/* Stand-in for the outside library system.lang (not served by any registry): only the members this project calls. */
package system.lang;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * A changeable int, used as an out parameter (see Int32.tryParse).
 */
public class MutableInteger extends MutableInt {
	private static final long serialVersionUID = 1L;

	public MutableInteger() {
	}
}
