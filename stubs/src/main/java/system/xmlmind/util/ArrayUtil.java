/* Stand-in for the outside library system.xmlmind.util (not served by any registry): only the members this project calls. */
package system.xmlmind.util;

import java.lang.reflect.Array;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Helpers for arrays used as small lists: each change returns a new array (commons-lang3).
 */
public final class ArrayUtil {
	private ArrayUtil() {
	}

	/**
	 * list with item added at its end; a null list gives an array of the item's class.
	 */
	public static <T> T[] append(T[] list, T item) {
		return ArrayUtils.add(list, item);
	}

	/**
	 * list with item added at its end; a null list gives an array of componentType.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] append(T[] list, T item, Class<T> componentType) {
		if (list == null) {
			T[] array = (T[]) Array.newInstance(componentType, 1);
			array[0] = item;
			return array;
		}
		return ArrayUtils.add(list, item);
	}

	/**
	 * The index of the first element equal to item, or -1 (also for a null list).
	 */
	public static int indexOf(Object[] list, Object item) {
		return ArrayUtils.indexOf(list, item);
	}

	/**
	 * The index of item itself (same instance) in list, or -1 (also for a null list).
	 */
	public static int find(Object[] list, Object item) {
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i] == item)
					return i;
			}
		}
		return -1;
	}

	/**
	 * list without its first element equal to item; list itself when none is.
	 */
	public static <T> T[] remove(T[] list, Object item) {
		int index = ArrayUtils.indexOf(list, item);
		return index == -1 ? list : ArrayUtils.remove(list, index);
	}

	/**
	 * list without the element at index.
	 */
	public static <T> T[] removeAt(T[] list, int index) {
		return ArrayUtils.remove(list, index);
	}
}
