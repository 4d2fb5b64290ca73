/* Stand-in for the outside library system.lang (not served by any registry): only the members this project calls. */
package system.lang;

/**
 * A changeable String, used as an out parameter.
 */
public class MutableString {
	public String value;

	public MutableString() {
	}

	public MutableString(String value) {
		this.value = value;
	}
}
