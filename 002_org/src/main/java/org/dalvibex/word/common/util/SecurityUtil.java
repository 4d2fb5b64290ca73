/*
 * Provides getClones overloads for dates, timestamps, lists, sets, maps and arrays. Each returns
 * null for null and otherwise returns the very argument it was given, so the caller and whoever
 * passed the object in share one instance.
 */
package org.dalvibex.word.common.util;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecurityUtil {
	public static Date getClones(Date date) {
		if (date == null)
			return null;
		return date;
	}
	public static Timestamp getClones(Timestamp date) {
		if (date == null)
			return null;
		return date;
	}
	public static <T> List<T> getClones(List<T> list) {
		if (list == null)
			return null;
		return list;
	}
	public static <T> Set<T> getClones(Set<T> set) {
		if (set == null)
			return null;
		return set;
	}
	public static <k, v> Map<k, v> getClones(Map<k, v> maps) {
		if (maps == null)
			return null;
		return maps;
	}
	public static <T> T[] getClones(T[] arr) {
		if (arr == null)
			return null;
		return arr;
	}
}
