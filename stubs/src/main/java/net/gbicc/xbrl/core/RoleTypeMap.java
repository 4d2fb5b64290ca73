/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The role types (or arcrole types) of a DTS by their URI; one URI may be defined by several
 * schemas.
 */
public class RoleTypeMap<T extends RoleType> {
	private final Class<T> type;
	private final Map<String, List<T>> map = new LinkedHashMap<String, List<T>>();

	RoleTypeMap(Class<T> type) {
		this.type = type;
	}

	/**
	 * The types defining that URI, or null when none does.
	 */
	@SuppressWarnings("unchecked")
	public T[] get(String uri) {
		List<T> list = map.get(uri);
		if (list == null || list.isEmpty())
			return null;
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}

	/**
	 * The first type defining that URI, or null.
	 */
	public T getSingle(String uri) {
		List<T> list = map.get(uri);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public void add(T roleType) {
		if (roleType == null)
			return;
		List<T> list = map.computeIfAbsent(roleType.getRoleURI(), k -> new ArrayList<T>());
		if (!list.contains(roleType))
			list.add(roleType);
	}
}
