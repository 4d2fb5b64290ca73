/*
 * Content types with integer codes and a reverse lookup, where forValue returns null for any code
 * other than 0, 1 or 2.
 */
package org.dalvibex.word.template.mapping;

/**
 *
 内容类型
 *
 */
public enum SectionContentType {

	/**
	 * Not processed.
	 */
	Default(0),

	/**
	 * Editable
	 */
	Edit(1),
	/**
	 * Writable
	 */
	Full(2);

	private int intValue;

	private static java.util.HashMap<Integer, SectionContentType> valueMap;

	private static synchronized java.util.HashMap<Integer, SectionContentType> getValueMap() {
		if (valueMap == null)
		{
			valueMap = new java.util.HashMap<Integer, SectionContentType>();
			// The first call comes from Default's own constructor, while Default, Edit and Full
			// are still null. These puts therefore store nulls, and each constructor's own put
			// then overwrites its entry.
			valueMap.put(0, Default);
			valueMap.put(1, Edit);
			valueMap.put(2, Full);
		}
		return valueMap;
	}

	private SectionContentType(int value) {
		intValue = value;
		getValueMap().put(value, this);
	}

	public int getValue() {
		return intValue;
	}

	public static SectionContentType forValue(int value) {
		return getValueMap().get(value);
	}

}
