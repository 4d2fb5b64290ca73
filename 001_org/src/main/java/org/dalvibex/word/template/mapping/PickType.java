/*
 * Parses pick codes: "1" gives WordItem, "2" gives DataResponse, and any other string, null
 * included, gives Default; value() returns the numeric code.
 */
package org.dalvibex.word.template.mapping;

public enum PickType {

	Default(0),

	WordItem(1),

	DataResponse(2);

	private int value;

	public static PickType parse(String val) {
		if ("1".equals(val))
			return WordItem;
		else if ("2".equals(val))
			return DataResponse;
		else
			return Default;

	}

	public int value() {
		return this.value;
	}

	private PickType(int val) {
		this.value = val;
	}
}
