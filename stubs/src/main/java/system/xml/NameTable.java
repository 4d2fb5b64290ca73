/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Name table backed by a map of interned strings.
 */
public class NameTable extends XmlNameTable {
	private final ConcurrentHashMap<String, String> names = new ConcurrentHashMap<String, String>();

	public NameTable() {
	}

	/**
	 * A writable table holding the names of source, when source is one of these tables.
	 */
	public NameTable(XmlNameTable source) {
		if (source instanceof NameTable)
			names.putAll(((NameTable) source).names);
	}

	/**
	 * The table's instance of name, adding it when new.
	 *
	 * @throws IllegalStateException when the name is new and the table is read-only
	 */
	public String add(String name) {
		if (name == null)
			return null;
		String found = names.get(name);
		if (found != null)
			return found;
		if (isReadOnly())
			throw new IllegalStateException("name table is read-only: " + name);
		String interned = name.intern();
		found = names.putIfAbsent(interned, interned);
		return found != null ? found : interned;
	}

	/**
	 * The table's instance of name, or null when the table does not hold it.
	 */
	public String get(String name) {
		return name == null ? null : names.get(name);
	}
}
