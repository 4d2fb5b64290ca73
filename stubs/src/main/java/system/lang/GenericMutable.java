/* Stand-in for the outside library system.lang (not served by any registry): only the members this project calls. */
package system.lang;

/**
 * A changeable value of any type, used as an out parameter.
 */
public class GenericMutable<T> {
	public T value;

	public GenericMutable() {
	}
}
