/*
 * Checks StringHelper's text rules for report labels. These cover stripping numbering and notes,
 * Chinese numerals, year-aware matching, splitting options, lax number comparison and comma
 * formatting. Most tests feed labels straight to one static method. mainChecksItsLabels instead
 * picks fixed lines from the main run's output.
 */
package org.dalvibex.word.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.lang.MutableString;

/** StringHelper's text rules for report labels, dates and numbers. */
class StringHelperTest {

	@TempDir
	Path dir;

	@Test
	void mainChecksItsLabels() throws Exception {
		// Only some lines of the main output are fixed; the others are not compared.
		String log = JobRunner.run(dir, StringHelper.class);
		String[] lines = log.split("\\R");
		assertEquals("2022-02-28", lines[0], log);
		assertEquals("收到的其他与经营活动有关的现金", lines[1]);
		assertEquals("基本每股收益", lines[5]);
		assertEquals("GLOBAL_ERROR_1752", lines[8]);
		assertEquals("未决诉讼", lines[10]);
		assertEquals("未决仲裁", lines[11]);
		assertEquals("应收票据信用损失123456", lines[15]);
		assertEquals("0012, 012 = true", lines[lines.length - 1], log);
	}

	@Test
	void pureTextDropsNumbering() {
		// Numbering before the label is dropped, such as 一、, （二）, 第三节, a note prefix or A.
		assertEquals("资产", StringHelper.getPureText("一、资产"));
		assertEquals("负债", StringHelper.getPureText("（二）负债"));
		assertEquals("重要事项", StringHelper.getPureText("第三节 重要事项"));
		assertEquals("应收账款", StringHelper.getPureText("注释：应收账款"));
		assertEquals("资产负债表", StringHelper.getPureText("A. 资产负债表"));
		// A trailing unit in brackets, (元/股), goes along with the numbering.
		assertEquals("基本每股收益", StringHelper.getPureText("（一）基本每股收益(元/股)"));
		// a label that starts with no numbering, and a number, stay as they are
		assertEquals("减：所得税费用", StringHelper.getPureText("减：所得税费用"));
		assertEquals("1.5", StringHelper.getPureText("1.5"));
		// null gives an empty string, not null.
		assertEquals("", StringHelper.getPureText(null));
	}

	@Test
	void primaryTextLeavesOutBracketedNotes() {
		MutableString note = new MutableString();
		// Bracketed notes are removed wherever they stand, and the text around them is joined.
		// note ends up holding the last note, 附注3.2.
		assertEquals("应收票据信用损失123456", StringHelper.getPrimaryText("应收票据信用损失(附注七4(4))123(附注3.2)456", note));
		assertEquals("附注3.2", note.value);
		assertEquals("营业收入1", StringHelper.getPrimaryText("营业收入(注)1", note));
		// Leading numbering counts as a note too, so note gets 一.
		assertEquals("营业收入", StringHelper.getPrimaryText("（一）营业收入", note));
		assertEquals("一", note.value);
		assertEquals("营业收入", StringHelper.getPrimaryText("营业收入", note));
		// With nothing removed, note is set back to null instead of keeping 一 from the call
		// before.
		assertEquals(null, note.value);
	}

	@Test
	void headerCharsGoButAYearStays() {
		// The 加： prefix is cut, but the leading year stays.
		assertEquals("2016年净利润", StringHelper.trimAllHeaderCharsEx("加：2016年净利润"));
	}

	@Test
	void lastDayOfMonthMendsABadDay() {
		// A day past the month's end is cut to the last day, leap years included. A valid day is
		// only padded to two digits, and text that is no date comes back unchanged.
		assertEquals("2020-02-29", StringHelper.getLastDayOfMonth("2020-02-30"));
		assertEquals("2021-04-30", StringHelper.getLastDayOfMonth("2021-04-31"));
		assertEquals("2021-06-05", StringHelper.getLastDayOfMonth("2021-6-5"));
		assertEquals("abc", StringHelper.getLastDayOfMonth("abc"));
	}

	@Test
	void chineseNumerals() {
		// Units set each place: 二十三 is 2×10+3, 零 marks a skipped place, and 三万五千 is
		// 3×10000+5×1000. 十 alone counts as 10, and 一亿 gives -1.
		assertEquals(23, StringHelper.parseChineseNumber("二十三"));
		assertEquals(10, StringHelper.parseChineseNumber("十"));
		assertEquals(105, StringHelper.parseChineseNumber("一百零五"));
		assertEquals(3005, StringHelper.parseChineseNumber("三千零五"));
		assertEquals(35000, StringHelper.parseChineseNumber("三万五千"));
		assertEquals(120000, StringHelper.parseChineseNumber("十二万"));
		assertEquals(-1, StringHelper.parseChineseNumber("一亿"));
		// toDigital replaces numerals inside text. Numerals without units read digit by digit, so
		// 一零二 becomes 102.
		assertEquals("第10章", StringHelper.toDigital("第十章"));
		assertEquals("102", StringHelper.toDigital("一零二"));
	}

	@Test
	void yearsMustAgreeBeforeTextIsCompared() {
		// Years are read from both digits and numerals before comparing. 12年 and 2年 differ, so a
		// number that merely ends in the other's digits does not match.
		assertTrue(StringHelper.isYearMatch("1至2年", "一至二年"));
		assertFalse(StringHelper.isYearMatch("2年以上", "3年以上"));
		assertFalse(StringHelper.isYearMatch("12年", "2年"));
		// Labels whose years disagree score 0 even when the rest is alike. Adding （含1年） also gives
		// 0.
		assertEquals(0.0, StringHelper.getSimilarity("2年以上", "三年以上"));
		assertEquals(0.0, StringHelper.getSimilarity("1年以内", "1年以内（含1年）"));
		assertEquals(1.0, StringHelper.getSimilarity("营业收入", "营业收入"), 1e-9);
		// The same year in digits and in numerals gives a partial score, strictly between 0 and 1.
		double similar = StringHelper.getSimilarity("一年以内", "1年以内");
		assertTrue(similar > 0 && similar < 1, Double.toString(similar));
	}

	@Test
	void optionsOfAnAlternativeLabel() {
		String[] options = new String[2];
		// Each pair fills options with two choices that keep the shared head. 或 splits the end
		// word, （或股本） replaces it, and (利得)损失 gives the bracketed word and the one after it.
		assertTrue(StringHelper.normalizeOption("未决诉讼或仲裁", options));
		assertArrayEquals(new String[] { "未决诉讼", "未决仲裁" }, options);
		assertTrue(StringHelper.normalizeOption("实收资本（或股本）", options));
		assertArrayEquals(new String[] { "实收资本", "实收股本" }, options);
		assertTrue(StringHelper.normalizeOption("投资(利得)损失", options));
		assertArrayEquals(new String[] { "投资利得", "投资损失" }, options);
		// With no alternative, the method returns false, puts the label in the first slot and
		// clears the second.
		assertFalse(StringHelper.normalizeOption("营业收入", options));
		assertArrayEquals(new String[] { "营业收入", null }, options);
		// The bracketed filling note is dropped, and 利得 is paired with 损失.
		assertTrue(StringHelper.normalizeGainsLosses("公允价值变动利得(损失以“－”号填列)", options));
		assertArrayEquals(new String[] { "公允价值变动利得", "公允价值变动损失" }, options);
	}

	@Test
	void numbersCompareAndFormat() {
		// Digit text is compared as numbers, ignoring leading zeros and trailing spaces, and null
		// matches 000 here.
		assertTrue(StringHelper.equalsLax("001", "1 "));
		assertTrue(StringHelper.equalsLax(null, "000"));
		assertFalse(StringHelper.equalsLax("002", "1"));
		assertFalse(StringHelper.equalsLax("100", "10"));
		// Commas go every three digits of the whole part only. The sign is kept, and full-width
		// brackets become half-width ones.
		assertEquals("1,234,567.891", StringHelper.formatComma("1234567.891"));
		assertEquals("-1,234", StringHelper.formatComma("-1234"));
		assertEquals("(1,234)", StringHelper.formatComma("（1234）"));
		assertEquals("+1,000", StringHelper.formatComma("+1000"));
		assertEquals("abc", StringHelper.formatComma("abc"));
		// The part before _ is kept, or the whole text when there is no _.
		assertEquals("R-01", StringHelper.getRuleIdPrefix("R-01_中文"));
		assertEquals("中文", StringHelper.getRuleIdPrefix("中文"));
	}
}
