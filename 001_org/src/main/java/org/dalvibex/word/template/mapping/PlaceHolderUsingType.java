/*
 * Parses placeholder usage codes: "1" gives Page, "2" gives Selection, and any other string, null
 * included, gives Default; value() returns the matching integer code.
 */
package org.dalvibex.word.template.mapping;

public enum PlaceHolderUsingType {

	Default(0),

	Page(1),

	Selection(2);

	private int _value;

	PlaceHolderUsingType(int val) {
		this._value = val;
	}

	public static PlaceHolderUsingType parse(String val) {
		if ("1".equals(val))
			return Page;
		else if ("2".equals(val))
			return Selection;
		else
			return Default;

	}

	public int value() {
		return this._value;
	}
}
