/*
 * Tests DataFixer's static helpers. fixDateValue turns dates in many written forms into yyyy-MM-dd
 * and returns text that is no date unchanged. parsePeriod gives a start and end date. filterValue
 * adjusts a value by its concept's XBRL item type: birth years become ages, ranges and approximate
 * amounts yield a clean number, and dates become start or end days. The class's main is also run
 * and its printed lines checked.
 */
package org.dalvibex.word.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlSchema;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.lang.MutableString;
import system.qizx.xdm.IQName;

/**
 * Dates and numbers of report text put into XBRL form.
 */
class DataFixerTest {

	/**
	 * Builds a bare concept whose schema type, in the XBRLI namespace, is what filterValue
	 * dispatches on.
	 */
	private static XbrlConcept concept(String name, String itemType) {
		XbrlConcept c = new XbrlConcept(new XbrlSchema("http://x.example/s.xsd"), true);
		c.setName(name);
		c.setSchemaTypeName(IQName.get(QNameConstants.XBRLI, itemType));
		return c;
	}

	@Test
	void mainFixesItsSamples(@TempDir Path dir) throws Exception {
		String log = JobRunner.run(dir, DataFixer.class);
		assertTrue(log.contains("9999-12-31\n2019-09-30\n2019-09-30\n2019-01-01 , 2019-09-30\n"), log);
	}

	@Test
	void datesInCommonForms() {
		// Dot, slash with single digits, US month/day/year and a dash before an unseparated month
		// and day all give the same ISO form.
		assertEquals("2011-02-20", DataFixer.fixDateValue("2011.02.20"));
		assertEquals("2011-02-03", DataFixer.fixDateValue("2011/2/3"));
		assertEquals("2011-02-20", DataFixer.fixDateValue("02/20/2011"));
		assertEquals("2011-02-20", DataFixer.fixDateValue("2011-0220"));
		assertEquals("2018-12-31", DataFixer.fixDateValue("2018年末"));
		assertEquals("2019-01-01", DataFixer.fixDateValue("2019年1月初"));
		// a month or a year alone gives its last day
		assertEquals("2020-02-29", DataFixer.fixDateValue("2020年2月"));
		assertEquals("2019-02-28", DataFixer.fixDateValue("2019年2月"));
		assertEquals("2011-12-31", DataFixer.fixDateValue("2011"));
		// strict wants year, month and day
		assertEquals("2019年2月", DataFixer.fixDateValue("2019年2月", true));
		// text that is no date is kept
		assertEquals("abc", DataFixer.fixDateValue("abc"));
		// A month written in Chinese numerals after an Arabic year is kept. In the next test, a
		// year and month both in Chinese numerals are read.
		assertEquals("2011年二月", DataFixer.fixDateValue("2011年二月"));
	}

	@Test
	void datesWrittenInChineseDigits() {
		assertEquals("2011-12-31", DataFixer.fixDateValue("二〇一一年十二月"));
	}

	@Test
	void datesWithoutYearTakeTheReportYear() {
		// Arguments are the text twice, two flags, a report end date and a pattern. Day-month and
		// month-day text without a year takes 2019 from the report end date.
		assertEquals("2019-12-31", DataFixer.fixDateValue("12-31", "12-31", false, false, "2019-12-31", null));
		assertEquals("2019-12-31", DataFixer.fixDateValue("31-12", "31-12", false, false, "2019-12-31", null));
		// With no report date, the explicit dd-MM-yyyy pattern reads the day-first form.
		assertEquals("2019-12-31", DataFixer.fixDateValue("31-12-2019", "31-12-2019", false, false, null, "dd-MM-yyyy"));
	}

	@Test
	void periods() {
		// A year gives its first and last day. "1～9月" gives January 1 to September 30, and text
		// that cannot be parsed gives an empty array rather than null.
		assertArrayEquals(new String[] { "2012-01-01", "2012-12-31" }, DataFixer.parsePeriod("2012年"));
		assertArrayEquals(new String[] { "2019-01-01", "2019-09-30" }, DataFixer.parsePeriod("2019年1～9月"));
		assertEquals(0, DataFixer.parsePeriod("xx").length);
	}

	@Test
	void valuesFixedByConceptType() {
		XbrlConcept age = concept("DongShiNianLing", "integerItemType");
		// a birth year becomes the age at the report end, one more at the year's end
		assertEquals("40", DataFixer.filterValue(null, age, "1980年", "1980年", "2019-12-31", null, null));
		assertEquals("39", DataFixer.filterValue(null, age, "1980", "1980", "2019-06-30", null, null));
		// An age already given is trimmed. 1700 is returned as written, not turned into an age.
		assertEquals("35", DataFixer.filterValue(null, age, " 35 ", " 35 ", "2019-06-30", null, null));
		assertEquals("1700", DataFixer.filterValue(null, age, "1700", "1700", "2019-06-30", null, null));

		XbrlConcept money = concept("YingYeShouRu", "monetaryItemType");
		// The returned value stays the original text, and the cleaned number is written into
		// clean.value.
		MutableString clean = new MutableString();
		assertEquals("约100", DataFixer.filterValue(null, money, "约100", "约100", null, null, clean));
		assertEquals("100", clean.value);
		// A range gives its midpoint: (10 + 20) / 2 = 15.
		DataFixer.filterValue(null, money, "10～20", "10～20", null, null, clean);
		assertEquals("15", clean.value);
		DataFixer.filterValue(null, money, "大于5", "大于5", null, null, clean);
		assertEquals("5", clean.value);
		// Text already numeric returns as is and leaves clean.value null, so clean is reset on
		// each call.
		assertEquals("1,000", DataFixer.filterValue(null, money, "1,000", "1,000", null, null, clean));
		assertNull(clean.value);

		// a start date takes the first day of the month, others the last
		assertEquals("2019-09-01", DataFixer.filterValue(null, concept("QiShiRi", "dateItemType"), "2019年9月", "2019年9月", null, null, null));
		assertEquals("2019-09-30", DataFixer.filterValue(null, concept("JieShuRi", "dateItemType"), "2019年9月", "2019年9月", null, null, null));
		assertEquals("2019年", DataFixer.filterValue(null, concept("NianDu", "gYearItemType"), "2019年", "2019年", null, null, null));
		// With no concept, the text is returned unchanged.
		assertEquals("x", DataFixer.filterValue(null, null, "x", "x", null, null, null));
	}
}
