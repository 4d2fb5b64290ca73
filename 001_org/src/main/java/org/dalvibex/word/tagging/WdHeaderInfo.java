/*
 * Collects text lines for one header type, and prepare derives an amount from the lines that name
 * a currency. parseAmount keeps the trailing run of unit characters, signs and points, then maps
 * unit words to powers of ten.
 */
package org.dalvibex.word.tagging;

import java.math.BigDecimal;

import system.xmlmind.util.ArrayUtil;

final public class WdHeaderInfo {

	final String type;
	String[] lines;
	BigDecimal amount;

	public WdHeaderInfo(String headerType) {
		this.type = headerType;
	}

	public void addLine(String line) {//system.xmlmind.util#ArrayUtil
		if (lines == null) {
			lines = new String[] { line };
		} else {
			lines = (String[]) ArrayUtil.append(lines, line);
		}
	}

	private static BigDecimal parseAmount(String line) {
		Number value = null;
		StringBuilder sb = new StringBuilder(line);
		boolean started = false;
		// Scanning from the end, characters outside the set are dropped until one inside it
		// appears; the scan then keeps set characters and cuts everything before the first non-set
		// one, so digits are never kept. For example, '人民币（百万元）' leaves '百万', giving 1000000.
		for (int j = sb.length() - 1; j > -1; j--) {
			char c = sb.charAt(j);
			if (!started) {
				if (c == '十' || c == '百' || c == '千' || c == '万' || c == '亿'
						|| c == '.' || c == '+' || c == '-') {
					started = true;
				} else {
					sb.delete(j, j + 1);
				}
			} else if (c == '十' || c == '百' || c == '千' || c == '万'
					|| c == '亿' || c == '.' || c == '+' || c == '-') {
				started = true;
			} else {
				sb.delete(0, j + 1);
				break;
			}
		}
		String s = sb.toString();
		if ("万".equals(s)) {
			value = 10000;
		} else if ("十万".equals(s)) {
			value = 100000;
		} else if ("百万".equals(s)) {
			value = 1000000;
		} else if ("千万".equals(s)) {
			value = 10000000;
		} else if ("亿".equals(s)) {
			value = 100000000;

		} else if ("十亿".equals(s)) {
			value = 1000000000;
		} else if ("百亿".equals(s)) {
			value = 10000000000L;
		} else if ("百".equals(s)) {
			value = 100;
		} else if ("千".equals(s)) {
			value = 1000;
		} else if ("十".equals(s)) {
			value = 10;
		} else if (s.length() == 0) {
			// No unit was found, so the value is 1, which is reported as null below.
			value = 1;
		} else {
			try {
				value = Integer.parseInt(s);
			} catch (NumberFormatException ex) {
				try {
					value = Double.parseDouble(s);
				} catch (NumberFormatException ex1) {
				}
			}
		}
		if (value != null) {//比较v值是否等1
			BigDecimal v = new BigDecimal(value.toString());
			return BigDecimal.ONE.compareTo(v) == 0 ? null : v;
		}
		return null;
	}

	public void prepare() {
		if (this.lines != null) {
			// The last qualifying line whose amount parses wins, and lines that give null leave an
			// earlier amount in place.
			for (String l : this.lines) {
				if (l.contains("人民币") || l.contains("美元")) {
					BigDecimal v = parseAmount(l);//解析为amount
					if (v != null) {
						this.amount = v;
					}
				}
			}
		}
	}

}
