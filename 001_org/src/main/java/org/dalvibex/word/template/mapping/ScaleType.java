/*
 * Scale states, each with an integer code that its constructor registers in a lazily created map.
 * forValue(2) returns Percent, and an unknown code such as 9 returns null.
 */
package org.dalvibex.word.template.mapping;

//Define the unit status
public enum ScaleType {
	Default(0), Negated(1), Percent(2), NegatedPercent(3), Custom(4);

	private int intValue;
	private static java.util.HashMap<Integer, ScaleType> valueMap;

	private static synchronized java.util.HashMap<Integer, ScaleType> getValueMap() {
		if (valueMap == null)
		{
			valueMap = new java.util.HashMap<Integer, ScaleType>();
		}
		return valueMap;
	}

	private ScaleType(int value) {
		intValue = value;
		getValueMap().put(value, this);
	}

	public int getValue() {
		return intValue;
	}

	public static ScaleType forValue(int value) {
		return getValueMap().get(value);
	}
}
