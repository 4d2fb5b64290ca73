/*
 * Reads one numbering level's start, number format and level text from its child elements, and
 * turns a counter value into the text that format shows. WdNum picks the level, and WdNum and
 * WdNumbering seed their counters from getStart and render them through format. Each getter looks
 * its child up again on every call, so nothing is cached.
 */
package org.dalvibex.word.tagging;

import net.gbicc.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * A numbering level (w:lvl); start, format and level text come from its children.
 */
public class WdLvl extends XdmElement {
	private static final long serialVersionUID = 1L;

	public WdLvl(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * Level text such as "%1." or "(%2)"; "" when missing.
	 */
	String getLvlText() {
		XdmElement e = XdmHelper.element(this, "lvlText");
		String text = e != null ? e.getAttributeValue(WordDocument.val) : null;
		return text != null ? text : "";
	}

	/**
	 * The enum name is val with its first letter upper-cased, e.g. decimal becomes Decimal.
	 * Missing, empty or unknown values give None.
	 */
	NumFormat getNumFormat() {
		XdmElement e = XdmHelper.element(this, "numFmt");
		String val = e != null ? e.getAttributeValue(WordDocument.val) : null;
		if (!StringUtils.isEmpty(val)) {
			try {
				// Only the first letter is changed, so the rest of val must already match the
				// constant's casing, e.g. decimalZero becomes DecimalZero.
				return NumFormat.valueOf(Character.toUpperCase(val.charAt(0)) + val.substring(1));
			} catch (IllegalArgumentException ex) {
				LogWatch.warn("Invalid numFormat: " + val);
			}
		}
		return NumFormat.None;
	}

	/**
	 * 各层次开始的数字，缺省为1
	 */
	int getStart() {
		XdmElement e = XdmHelper.element(this, "start");
		return e != null ? Int32.parse(e.getAttributeValue(WordDocument.val), 1) : 1;
	}

	private static final String chineseDigits = "〇一二三四五六七八九";
	private static final String ideographTraditionals = "甲乙丙丁戊己庚辛壬癸";
	private static final int[] romanValues = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] romanSymbols = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

	/**
	 * The value as this level's number format shows it. Bullets show no number; a value a format
	 * cannot show falls back to decimal digits.
	 */
	String format(int value) {
		NumFormat fmt = getNumFormat();
		if (fmt == NumFormat.Bullet)
			return "";
		// Zero and negative values print as plain digits before any format runs, so the letter
		// arithmetic and table lookups below only see values of 1 or more.
		if (value < 1)
			return Integer.toString(value);
		switch (fmt) {
		case DecimalZero:
			// 7 gives "07"; 10 and above are unchanged.
			return value < 10 ? "0" + value : Integer.toString(value);
		case UpperRoman:
		case LowerRoman: {
			StringBuilder sb = new StringBuilder();
			int v = value;
			for (int i = 0; i < romanValues.length; i++) {
				// Greedy subtraction from the largest value: 1994 takes M, CM, XC and IV, giving
				// "MCMXCIV", or "mcmxciv" for LowerRoman.
				while (v >= romanValues[i]) {
					sb.append(romanSymbols[i]);
					v -= romanValues[i];
				}
			}
			return fmt == NumFormat.UpperRoman ? sb.toString() : sb.toString().toLowerCase();
		}
		case UpperLetter:
		case LowerLetter: {
			// 27 gives AA, 28 BB, as Word counts letters.
			char ch = (char) ((fmt == NumFormat.UpperLetter ? 'A' : 'a') + (value - 1) % 26);
			return StringUtils.repeat(ch, (value - 1) / 26 + 1);
		}
		case Ordinal: {
			int mod100 = value % 100;
			int mod10 = value % 10;
			// 11 to 13 of each hundred take "th": 112 gives "112th", 21 gives "21st" and 102 gives
			// "102nd".
			String suffix = (mod100 >= 11 && mod100 <= 13) ? "th" : mod10 == 1 ? "st" : mod10 == 2 ? "nd" : mod10 == 3 ? "rd" : "th";
			return value + suffix;
		}
		case ChineseCounting:
		case ChineseCountingThousand:
		case TaiwaneseCountingThousand:
		case JapaneseCounting:
		case KoreanDigital2:
			if (value < 100) {
				int tens = value / 10;
				int ones = value % 10;
				// A tens digit of 1 is dropped: 12 gives "十二", 20 gives "二十" and 5 gives "五"; 100
				// and above break to decimal.
				String s = tens == 0 ? "" : (tens == 1 ? "" : String.valueOf(chineseDigits.charAt(tens))) + "十";
				return ones == 0 ? s : s + chineseDigits.charAt(ones);
			}
			break;
		case IdeographDigital: {
			StringBuilder sb = new StringBuilder();
			// Each decimal digit maps to its own character, so 105 gives "一〇五".
			for (char c : Integer.toString(value).toCharArray())
				sb.append(chineseDigits.charAt(c - '0'));
			return sb.toString();
		}
		case IdeographTraditional:
			// Only 1 to 10 index the string; 11 falls back to "11".
			if (value <= 10)
				return String.valueOf(ideographTraditionals.charAt(value - 1));
			break;
		case DecimalEnclosedCircle:
		case DecimalEnclosedCircleChinese:
			// Value n maps to the character n - 1 above the base code, so 3 gives base + 2; values
			// above 20 fall back to digits.
			if (value <= 20)
				return String.valueOf((char) (0x2460 + value - 1));
			break;
		case DecimalEnclosedParen:
			if (value <= 20)
				return String.valueOf((char) (0x2474 + value - 1));
			break;
		case DecimalEnclosedFullstop:
			if (value <= 20)
				return String.valueOf((char) (0x2488 + value - 1));
			break;
		case IdeographEnclosedCircle:
			if (value <= 10)
				return String.valueOf((char) (0x3280 + value - 1));
			break;
		case DecimalFullWidth: {
			StringBuilder sb = new StringBuilder();
			// Each ASCII digit is shifted by the same offset from '0', so 42 gives two characters.
			for (char c : Integer.toString(value).toCharArray())
				sb.append((char) (0xFF10 + c - '0'));
			return sb.toString();
		}
		default:
			break;
		}
		// Reached by every case that breaks and by formats with no case of their own.
		return Integer.toString(value);
	}
}
