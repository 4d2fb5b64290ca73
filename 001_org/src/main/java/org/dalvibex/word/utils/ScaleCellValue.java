/*
 * Cell value that carries a numeric multiplier parsed from a unit caption. A caption with Chinese
 * magnitude words such as 万 or 亿, or a plain number, becomes a Number, and getScale hands it out
 * as a BigDecimal. A null scale marks the cell as having no usable multiplier.
 */
package org.dalvibex.word.utils;

import java.math.BigDecimal;

import net.gbicc.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;

/**
 * 带比例值单元格
 */
public class ScaleCellValue extends CellValue {

	/**
	 * 比例
	 */
	Number scale;

	/**
	 * Converts the stored Number to BigDecimal through its string form on first access and caches
	 * the result, so later calls return the same BigDecimal instance.
	 */
	public Number getScale() {
		if (scale == null || scale instanceof BigDecimal) {
			return scale;
		}
		scale = new BigDecimal(scale.toString());
		return scale;
	}

	public ScaleCellValue() {
	}

	/**
	 * 创建
	 *
	 * @param sample
	 *            the sample
	 * @return the scale cell value
	 */
	public static ScaleCellValue create(CellValue sample) {
		// A null sample gives an empty cell, and a sample that is already a ScaleCellValue is
		// returned itself rather than copied.
		if (sample == null) {
			return new ScaleCellValue();
		}
		if (sample instanceof ScaleCellValue) {
			return (ScaleCellValue) sample;
		}
		return new ScaleCellValue(sample);
	}

	/**
	 * 复制
	 * 
	 * @param sample
	 *            样本
	 */
	public ScaleCellValue(CellValue sample) {
		setName(sample.getName());
		setGroupId(sample.getGroupId());
		setValue(sample.getValue());
		setScale(sample.getValue());
	}

	public boolean isValid() {
		return (scale != null);
	}

	public void setScale(Number value) {
		scale = value;
	}

	/**
	 * 设置值
	 * 
	 * @param value
	 *            值
	 */
	public void setScale(String value) {
		// The raw caption is kept as the cell value before it is reduced to a multiplier.
		setValue(value);

		if (!StringUtils.isEmpty(value)) {
			StringBuilder sb = new StringBuilder(value);
			// Walks from the end so that each deletion only shifts characters that have already
			// been checked; it keeps magnitude words, digits, dot and signs, so "万元" becomes "万".
			for (int i = sb.length() - 1; i > -1; i--) {
				char ch = sb.charAt(i);
				if (ch == '十' || ch == '百' || ch == '千' || ch == '万' || ch == '亿'
						|| ch == '.' || ch == '+' || ch == '-' ||  Character.isDigit(ch)) {
				} else {
					sb.delete(i, i + 1);
				}
			}
			value = sb.toString();

			// Only an exact magnitude word matches, so "十万" gives 100000, while an unlisted mix
			// such as "万亿" falls through to number parsing and is rejected.
			if ("万".equals(value)) {
				scale = 10000;
				return;
			} else if ("十万".equals(value)) {
				scale = 100000;
				return;
			} else if ("百万".equals(value)) {
				scale = 1000000;
				return;
			} else if ("千万".equals(value)) {
				scale = 10000000;
				return;
			} else if ("亿".equals(value)) {
				scale = 100000000;
				return;
			} else if ("十亿".equals(value)) {
				scale = 1000000000;
				return;
			} else if ("百亿".equals(value)) {
				scale = 10000000000L;
				return;
			} else if ("百".equals(value)) {
				scale = 100;
				return;
			} else if ("千".equals(value)) {
				scale = 1000;
				return;
			} else if ("十".equals(value)) {
				scale = 10;
				return;
			}
			// A caption with nothing kept, such as "元", means units of one, so the scale is 1.
			if (value.length() == 0) {
				scale = 1;
				return;
			}
			// Integer parsing is tried first and decimal parsing second, so "100" gives an Integer
			// and "1.5" gives the Double 1.5.
			try {
				scale = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				try {
					scale = Double.parseDouble(value);
				} catch (NumberFormatException e2) {
					// Text that is neither form, such as "--", leaves the scale null, which makes
					// isValid false.
					scale = null;
					System.err.println(this.toString() + " set invalid multiple: " + value);
					LogWatch.error(this.toString() + " set invalid multiple: " + value);
				}
			}
		} else {
			scale = null;
		}
	}

}
