/*
 * Static helpers that turn numbers and text into BigDecimal, compare values by magnitude, and
 * multiply with a reduction of the result's scale. Parse failures come back as null or false
 * rather than as exceptions.
 */
package org.dalvibex.word.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

public class Decimal {
	/**
	 * A BigDecimal is returned as is, and Integer and Long convert exactly. Double and every other
	 * Number go through the double's canonical string form, so 0.1 stays 0.1. The argument must
	 * not be null.
	 */
	public static BigDecimal valueOf(Number number) {
		if (number instanceof BigDecimal) {
			return (BigDecimal) number;
		}
		if (number instanceof Integer) {
			return BigDecimal.valueOf(number.intValue());
		}
		if (number instanceof Double) {
			return BigDecimal.valueOf(number.doubleValue());
		}
		if (number instanceof Long) {
			return BigDecimal.valueOf(number.longValue());
		}

		return BigDecimal.valueOf(number.doubleValue());
	}
	/**
	 * On success the value is stored in decimal when a holder is given, so passing null only tests
	 * the text.
	 */
	public static boolean tryParse(String text, MutableDecimal decimal) {
		try {
			BigDecimal value = new BigDecimal(text);
			if (decimal != null) {
				decimal.value = value;
			}
			return true;
		} catch (Exception e) {
			return false;
		}		
	}

	public static BigDecimal parse(String text) {
		try {
			if(StringUtils.isEmpty(text)) {
				return null;
			}
			return new BigDecimal(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static BigDecimal parse(Object otext) {
		try {
			if (otext == null)
				return null;
			String text = otext.toString();
			return parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 比较两个十进制数是否相等。此方法中采用 {@link BigDecimal#compareTo(BigDecimal)} 方法进行比较。
	 * 
	 * @param v1 要比较的第一个对象
	 * @param v2 要比较的第二个对象
	 */
	public static boolean equals(BigDecimal v1, BigDecimal v2) {
		// compareTo ignores scale, so 2.0 equals 2.00; two nulls are equal, but a single null is
		// not.
		try {
			if (v1 == null && v2 == null)
				return true;

			if (v1 != null && v2 != null && v1.compareTo(v2) == 0)
				return true;

		} catch (Exception e) {
		}

		return false;
	}

	public static BigDecimal multiply(BigDecimal dec, BigDecimal scale) {
		BigDecimal val = dec.multiply(scale);
		if (scale.compareTo(BigDecimal.ONE) > 0) {
			try {
				// For an integer multiplier above 1, this drops floor(log10) decimal places, so
				// 1.2345 × 100 = 123.4500 becomes 123.45. A fractional multiplier makes
				// intValueExact throw, which leaves the product unrounded.
				int i = (int) Math.log10(scale.intValueExact());
				if (i > 0) {
					val = val.setScale(val.scale() - i, RoundingMode.HALF_EVEN);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return val;
	}
}
