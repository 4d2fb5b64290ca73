/*
 * Holds text formatting read from CSS declarations (bold, italic, font family, font size, text
 * color, background color and a jsoup Element) and converts CSS notation into the stored forms:
 * font sizes become half-point counts as text, and colors become six hex digits. Setters pass raw
 * CSS values through the static normalizers, so callers read back converted values, and the static
 * helpers can also be called directly. reset sets every field, including the element, back to
 * null.
 */
package org.dalvibex.word.tagging.html;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

import system.lang.Decimal;
import system.lang.Int32;

/**
 * CSS解析器.
 */
class CssStyle {
	Boolean bold;

	Boolean italic;

	String fontFamily;

	private String fontSize;

	/**
	 * 获得字体大小（单位：磅×2）.
	 */
	public String getFontSize() {
		return fontSize;
	}

	/**
	 * Used only by the pt branch: 12pt becomes 24 half-points, and fractional sizes keep their
	 * decimals instead of being truncated as in the px and em branches.
	 */
	public final static BigDecimal ptMultiplier = Decimal.valueOf(2L);

	/**
	 * 设置字体大小.
	 * 
	 * @param fontSize
	 *            尺寸（单位：pt、px或em）。
	 */
	public void setFontSize(String fontSize) {
		// An empty or null size leaves the current value as it is, but a non-empty size in an
		// unsupported unit overwrites it with null.
		if (!StringUtils.isEmpty(fontSize))
			this.fontSize = normalizeFontSize(fontSize);
	}

	/**
	 * 获取字体大小（Word制度，字号的两倍值。单位：磅×2）
	 * @param fontSize
	 * @return
	 */
	public static String normalizeFontSize(String fontSize) {
		if (!StringUtils.isEmpty(fontSize)) {
			fontSize = fontSize.toLowerCase();
			double size;
			BigDecimal decimal;
			if (fontSize.endsWith("pt")) {
				// 1点=0.3527毫米
				decimal = Decimal.parse(fontSize.substring(0, fontSize.length() - 2));
				if (decimal != null) {
					return decimal.multiply(ptMultiplier).toPlainString();
				}
			} else if (fontSize.endsWith("px")) {
				decimal = Decimal.parse(fontSize.substring(0, fontSize.length() - 2));
				// 1px=0.75磅
				if (decimal != null) {
					// The product is cut to whole points before doubling: 16px gives 12, stored as
					// "24", and 15px gives 11.25, cut to 11, stored as "22".
					size = decimal.doubleValue() * 0.75;
					return Integer.toString((int) size * 2);
				}
			} else if (fontSize.endsWith("em")) {
				decimal = Decimal.parse(fontSize.substring(0, fontSize.length() - 2));
				// 1em=12磅
				if (decimal != null) {
					// 1.5em gives 18, stored as "36"; 0.9em gives 10.8, cut to 10, stored as "20".
					size = decimal.doubleValue() * 12;
					return Integer.toString((int) size * 2);
				}
			}
		}
		return null;
	}

	public void setFontWeight(String fontWeight) {
		if ("bold".equalsIgnoreCase(fontWeight) || "bolder".equalsIgnoreCase(fontWeight)) {
			bold = true;
		} else if ("lighter".equalsIgnoreCase(fontWeight) || "normal".equalsIgnoreCase(fontWeight)) {
			bold = false;
		} else {
			int val = Int32.parse(fontWeight, 0);
			// Numeric weights of 600 and above count as bold, so 700 gives true and 400 gives
			// false.
			bold = (val >= 600);
		}
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = parseFontFamily(fontFamily);
	}

	/**
	 * 从CSS说明获取字体族名称
	 * 
	 * @param fontFamily
	 * @return
	 */
	public static String parseFontFamily(String fontFamily) {
		// Only the first family in the list is kept, with every double and single quote removed,
		// so "\"My Font\", serif" gives My Font; a first entry that is empty after quote removal
		// gives null.
		String[] array = StringUtils.split(fontFamily, ',');
		if (array.length > 0) {
			fontFamily = StringUtils.replace(array[0], "\"", "");
			fontFamily = StringUtils.replace(fontFamily, "'", "");
			fontFamily = fontFamily.length() == 0 ? null : fontFamily;
			return fontFamily;
		}
		return null;
	}

	private String color;

	public String getColor() {
		return this.color;
	}

	public void setColor(String color) {
		this.color = normalizeColor(color);
	}

	/**
	 * 背景颜色.<br/>
	 * 存储格式：[0-9a-f]{6}
	 */
	private String backgroundColor;

	/**
	 * 背景颜色.<br/>
	 * 存储格式：[0-9a-f]{6}
	 */
	public String getBackgroundColor() {
		return this.backgroundColor;
	}

	/**
	 * 将CSS颜色值转换为6位十六进制字符串。忽略透明度。
	 * @param color  CSS格式的颜色值，如#124、rgb(...)、hsl(...)
	 * @return 转换结果；无法识别的格式原样返回。
	 */
	public static String normalizeColor(String color) {
		if (color == null)
			return null;
		if (color.startsWith("#")) {
			color = color.substring(1);
			// Short forms double each of the first three digits, so #1a4 and #1a4f both give
			// 11aa44 and the fourth digit is dropped; seven digits keep the first six, and other
			// lengths are returned unchanged without the #.
			if (color.length() == 4 || color.length() == 3) {
				StringBuilder builder = new StringBuilder(6);
				builder.append(color.charAt(0)).append(color.charAt(0));
				builder.append(color.charAt(1)).append(color.charAt(1));
				builder.append(color.charAt(2)).append(color.charAt(2));
				color = builder.toString();
			} else if (color.length() == 7) {
				color = color.substring(0, 6);
			}
		} else if (color.startsWith("rgb")) {
			int index1 = color.indexOf("(");
			int index2 = color.indexOf(")");
			if (index2 > index1 && index1 != -1) {
				// Comma and space both act as separators, so rgb(255, 0, 16) gives ff, 00 and 10,
				// joined as ff0010; a fourth alpha part is ignored, fewer than three parts give
				// null, and text without a proper pair of parentheses is returned unchanged.
				String[] segments = StringUtils.split(color.substring(index1 + 1, index2), ", ");
				StringBuilder builder = new StringBuilder(6);
				if (segments.length >= 3) {
					String text = Integer.toHexString(Int32.parse(segments[0], 0));
					builder.append(text.length() == 1 ? "0" : "").append(text);
					text = Integer.toHexString(Int32.parse(segments[1], 0));
					builder.append(text.length() == 1 ? "0" : "").append(text);
					text = Integer.toHexString(Int32.parse(segments[2], 0));
					builder.append(text.length() == 1 ? "0" : "").append(text);
					color = builder.toString();
				} else {
					color = null;
				}
			}
		} else if (color.startsWith("hsl")) {
			color = hslToHex(color);
		} else if ("initial".equals(color)) {
			// 初始背景色是透明度
			color = "auto";
		} else if ("unset".equals(color)) {
			color = null;
		}
		// Other text, such as a named color like red, is returned unchanged; the prefix checks are
		// case-sensitive, so RGB(...) is not converted.
		return color;
	}

	/**
	 * 设置背景色.
	 * 
	 * @param color
	 */
	public void setBackgroundColor(String color) {
		this.backgroundColor = normalizeColor(color);
	}

	/**
	 * HSL颜色转换为16进制RGB.
	 * 
	 * @param s
	 * @return
	 */
	public static String hslToHex(String s) {
		if (s.startsWith("hsl")) {
			int index1 = s.indexOf("(");
			int index2 = s.indexOf(")");
			if (index2 <= index1 || index1 == -1) {
				// 无效的颜色
				return null;
			}
			String[] segments = StringUtils.split(s.substring(index1 + 1, index2), ", ");
			StringBuilder builder = new StringBuilder(6);
			if (segments.length >= 3) {
				// Hue is read in degrees and scaled to 0..1; a unit such as 120deg makes
				// Double.parseDouble throw NumberFormatException, and a saturation or lightness
				// without % stays 0.
				double h = Double.parseDouble(segments[0]) / 360;
				// 0~1
				double s1 = 0;
				String text = segments[1];
				if (text.endsWith("%")) {
					text = text.substring(0, text.length() - 1);
					s1 = Double.parseDouble(text) / 100;
				}
				// 0~1
				double l = 0;
				text = segments[2];
				if (text.endsWith("%")) {
					text = text.substring(0, text.length() - 1);
					l = Double.parseDouble(text) / 100;
				}
				// 转换结果
				double[] rgb = hslToRgb(h, s1, l);
				// Worked example: hsl(120, 100%, 50%) gives h = 1/3, s = 1, l = 0.5, so q = 1, p =
				// 0, and the channels come out 0, 255, 0, written as 00ff00.
				String text1 = Integer.toHexString((int) rgb[0]);
				builder.append(text1.length() == 1 ? "0" : "").append(text1);
				text1 = Integer.toHexString((int) rgb[1]);
				builder.append(text1.length() == 1 ? "0" : "").append(text1);
				text1 = Integer.toHexString((int) rgb[2]);
				builder.append(text1.length() == 1 ? "0" : "").append(text1);
				s = builder.toString();
			} else {
				s = null;
			}
		} else {
			s = null;
		}
		return s;
	}

	public static double hueToChannel(double p, double q, double t) {
		// A single wrap step brings t into 0..1, which covers the h ± 1/3 offsets passed by
		// hslToRgb; the channel then rises from p to q below 1/6, holds at q until 1/2, falls back
		// to p by 2/3 and stays at p after that.
		if (t < 0) {
			t += 1;
		}
		if (t > 1) {
			t -= 1;
		}
		if (t < 1.0 / 6) {
			return p + (q - p) * 6 * t;
		}
		if (t < 0.5) {
			return q;
		}
		if (t < 2.0 / 3) {
			return p + (q - p) * (2.0 / 3 - t) * 6;
		}
		return p;
	}

	/**
	 * HSL颜色值转换为RGB颜色值.
	 * 
	 * @param h
	 * @param s
	 * @param l
	 * @return [0-255, 0-255, 0-255]
	 */
	public static double[] hslToRgb(double h, double s, double l) {
		double r, g, b;
		// Zero saturation gives gray: every channel equals the lightness, so l = 0.5 gives 128 for
		// each channel after 127.5 is rounded.
		if (s == 0) {
			r = g = b = l; // achromatic
		} else {
			double q = (l < 0.5) ? (l * (1 + s)) : (l + s - l * s);
			double p = 2 * l - q;
			r = hueToChannel(p, q, h + 1.0 / 3);
			g = hueToChannel(p, q, h);
			b = hueToChannel(p, q, h - 1.0 / 3);
		}
		return new double[] { Math.round(r * 255), Math.round(g * 255), Math.round(b * 255) };
	}

	/**
	 * 复位所有属性值为默认值.
	 */
	void reset() {
		this.italic = null;
		this.bold = null;
		this.fontFamily = null;
		this.backgroundColor = null;
		this.fontSize = null;
		this.color = null;
		this.element = null;
	}

	Element element;
}
