/*
 * Checks ChinaDateUtils. toChineseDate writes a date in Chinese numerals, and toStandardDate turns
 * such text back into yyyy-MM-dd. Every day of one year is converted both ways to check the round
 * trip. Text that is no valid Chinese date must come back unchanged, and a pattern form fills only
 * its own marks.
 */
package org.dalvibex.word.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ChinaDateUtils writes dates in Chinese numerals and reads them back. */
class ChinaDateUtilsTest {

	@TempDir
	Path dir;

	@Test
	void mainWritesAndReadsDates() throws Exception {
		String[] lines = JobRunner.run(dir, ChinaDateUtils.class).split("\\R");
		assertEquals("二〇一八年二月十一日", lines[0]);
		assertEquals("2018-02-11", lines[1]);
		// The third line prints the current day, so it is compared with a fresh conversion.
		assertEquals(ChinaDateUtils.toChineseDate(new java.util.Date()), lines[2]);
		assertEquals("二〇二〇年十二月三十一日", lines[3]);
	}

	@Test
	void everyDayOfAYearReadsBack() throws Exception {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
		Calendar day = new GregorianCalendar(2009, Calendar.JANUARY, 1);
		while (day.get(Calendar.YEAR) == 2009) {
			String chinese = ChinaDateUtils.toChineseDate(day.getTime());
			assertEquals(iso.format(day.getTime()), ChinaDateUtils.toStandardDate(chinese), chinese);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Days ten, twenty and nineteen cover the tens forms: 十 alone, 二十 and 十九.
		assertEquals("二〇〇九年十月十日", ChinaDateUtils.toChineseDate(iso.parse("2009-10-10")));
		assertEquals("二〇〇九年十一月二十日", ChinaDateUtils.toChineseDate(iso.parse("2009-11-20")));
		assertEquals("二〇〇九年一月十九日", ChinaDateUtils.toChineseDate(iso.parse("2009-01-19")));
	}

	@Test
	void textThatIsNoChineseDateStaysAsItIs() {
		// Arabic digits, a malformed month or day numeral, and the 初 form are all left as not a
		// date.
		for (String text : new String[] { "2018年2月11日", "二〇一八年十二三月一日", "二〇一八年二月三十二三日", "二〇一八年二月初一日" })
			assertEquals(text, ChinaDateUtils.toStandardDate(text));
	}

	@Test
	void formatFillsOnlyItsMarks() throws Exception {
		java.util.Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2021-10-20");
		// EEEE, O and A stand for year, month and day, and every other character is copied. A
		// pattern with none of them comes back as it is.
		assertEquals("二〇二一年十月二十日", ChinaDateUtils.toChineseDate(date, "EEEE年O月A日"));
		assertEquals("截至十月二十日", ChinaDateUtils.toChineseDate(date, "截至O月A日"));
		assertEquals("2021年度", ChinaDateUtils.toChineseDate(date, "2021年度"));
	}
}
