/*
 * Formats list numbers for one numbering level. GetNextListString advances this level's counter,
 * renders start plus the index in numFormat, and puts it in place of this level's placeholder in
 * LevelText. It then asks numbering for each lower level and substitutes their current values
 * without advancing them. For iLevel 1, LevelText "%1.%2", a level-0 value of 3 and start 1, the
 * first call gives "3.1".
 */
package org.dalvibex.slide.tagging;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.NumFormat;

/**
 *Provide an automatic numbering function.
 */
public class SlideCompiledLevelFormat {

	public SlideCompiledLevelFormat(SdNum numbering) {
		this.numbering = numbering;
	}

	private SdNum numbering;

	private int start = 1;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * -1 marks an unstarted counter; reading it through getCurrentIndex turns it into 0 for good,
	 * so a read before the first GetNextListString makes that call yield start plus 1.
	 */
	private int currentIndex = -1;

	public int getCurrentIndex() {
		if (currentIndex == -1)
			currentIndex = 0;
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public int getCurrentValue() {
		return this.start + this.getCurrentIndex();
	}

	private String formatCurrentValue() {
		String result = null;
		int val = this.getCurrentValue();
		// The tables cover values 1 to 10, or 1 to 22 for the counting formats; larger values fall
		// back to decimal, and Ordinal past 10 adds a suffix, so 21 gives "21st" and 112 gives
		// "112th".
		switch (numFormat) {
		case UpperRoman:
			if (val <= 10)
				return UpperRomans[val - 1];
			break;
		case LowerRoman:
			if (val <= 10)
				return LowerRomans[val - 1];
			break;
		case ChineseCountingThousand:
			if (val <= 22)
				try {
					return ChineseCountingThousand[val - 1];
				} catch (Exception ex) {
				}
			break;
		case IdeographTraditional:
			if (val <= 10)
				return IdeographTraditionals[val - 1];
			else
				return Integer.toString(val);
		case Ordinal:
			if (val <= 10)
				return Ordinals[val - 1];
			else
				return Integer.toString(val) + (val % 100 / 10 == 1 ? "th" : val % 10 == 1 ? "st" : val % 10 == 2 ? "nd" : val % 10 == 3 ? "rd" : "th");
		case JapaneseCounting:
		case KoreanDigital2:
			if (val <= 22)
				return ChineseCountingThousand[val - 1];
			break;
		default:
			break;
		}
		if (result == null)
			result = Integer.toString(this.getCurrentValue());
		return result;
	}

	public static String[] UpperRomans = { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X" };

	public static String[] LowerRomans = { "i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix", "x" };

	public static String[] ChineseCountingThousand = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二", "十三", "十四",
			"十五", "十六", "十七", "十八", "十九", "二十", "二十一", "二十二" };

	public static String[] IdeographTraditionals = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };

	public static String[] Ordinals = { "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th" };

	/**
	 * Zero-based; this level's placeholder in LevelText is "%" followed by iLevel plus 1.
	 */
	public int iLevel;

	public int NumId;

	public NumFormat numFormat;

	public String LevelText;

	public String LevelJc;

	/**
	 * Returns the next List String.
	 * 
	 * @return the level text with its placeholders replaced by the current values.
	 */
	public String GetNextListString() {
		String listString = this.LevelText;
		this.currentIndex++;
		int val = this.getCurrentValue();
		String valString = this.formatCurrentValue();
		listString = StringUtils.replace(listString, "%" + (iLevel + 1), valString);
		int length = iLevel - 1;
		// Lower levels are visited from iLevel minus 1 down to 0; a level numbering returns as
		// null keeps its placeholder in the text.
		for (int i = length; i > -1; i--) {
			SlideCompiledLevelFormat level = numbering.GetLevelFormat(i);
			if (level == null)
				continue;
			valString = level.formatCurrentValue();
			listString = StringUtils.replace(listString, "%" + (i + 1), valString);
		}
		return listString;
	}

}
