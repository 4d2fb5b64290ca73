/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

/**
 * A table of names shared by the documents that use it. Names given out are interned strings, so
 * callers may compare them with ==.
 */
public abstract class XmlNameTable {
	private boolean readOnly;

	/**
	 * The table's instance of name, adding it when new.
	 *
	 * @throws IllegalStateException when the name is new and the table is read-only
	 */
	public abstract String add(String name);

	/**
	 * The table's instance of name, or null when the table does not hold it.
	 */
	public abstract String get(String name);

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean value) {
		this.readOnly = value;
	}
}
