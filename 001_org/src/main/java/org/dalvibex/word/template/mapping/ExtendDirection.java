/*
 * Extension direction, with a numeric code of 0, 1 or 2 for each constant.
 */
package org.dalvibex.word.template.mapping;

public enum ExtendDirection {

	None(0), Down(1), Right(2);

	ExtendDirection(int value) {
		_value = value;
	}
	
	/**
	 * Accepts the codes "0", "1" and "2" or an exact constant name. Anything else, including null,
	 * prints a stack trace and gives None.
	 */
	public static ExtendDirection parse(String value) {
		if ("1".equals(value)) {
			return Down;
		}
		if ("2".equals(value)) {
			return Right;
		}
		if ("0".equals(value)) {
			return None;
		}
		
		try {
			return  ExtendDirection.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return None;
	}

	private int _value;

	public int value() {
		return _value;
	}
}
