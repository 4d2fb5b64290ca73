/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

/**
 * A table of names shared by the documents that use it. Names given out are interned strings, so
 * callers may compare them with ==.
 */
public abstract class XmlNameTable {
	private boolean readOnly;

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean value) {
		this.readOnly = value;
	}
}
