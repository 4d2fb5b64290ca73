/*
 * Checks XPathDateSpan.calcDate for each kind of span against fixed reference dates. The spans
 * covered are fixed days of the year, month, quarter and week, shifts by days and years, same time
 * last year, the latest year end, and custom XPath expressions whose context item is the reference
 * date. A main run in a child JVM prints this week and last week, checked against today. tryParse
 * maps names to spans ignoring case.
 */
package org.dalvibex.word.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Date spans of template periods, including a custom XPath through the XQuery bridge. */
class XPathDateSpanTest {

	@TempDir
	Path dir;

	private static String calc(XPathDateSpan span, String dateRef) {
		// Fixes the start argument so each check varies only the span and the reference date.
		// String.valueOf turns a null result into the text "null".
		return String.valueOf(XPathDateSpan.calcDate(span, "2024-03-31", dateRef));
	}

	@Test
	void mainPrintsThisWeekAndLastWeek() throws Exception {
		// \R splits on any line break. The four lines are this week's Monday and Sunday, then last
		// week's Monday and Sunday.
		String[] lines = JobRunner.run(dir, XPathDateSpan.class).trim().split("\\R");
		assertEquals(4, lines.length, String.join("\n", lines));
		LocalDate monday = LocalDate.parse(lines[0]);
		assertEquals(DayOfWeek.MONDAY, monday.getDayOfWeek());
		assertEquals(monday.plusDays(6), LocalDate.parse(lines[1]));
		assertEquals(monday.minusDays(7), LocalDate.parse(lines[2]));
		assertEquals(monday.minusDays(1), LocalDate.parse(lines[3]));
		LocalDate today = LocalDate.now();
		// Today must fall inside the printed week: on or after its Monday and before the following
		// Monday.
		assertTrue(!today.isBefore(monday) && today.isBefore(monday.plusDays(7)), lines[0] + " " + today);
	}

	@Test
	void fixedDaysOfTheYearAndMonth() {
		assertEquals("2024-01-01", calc(XPathDateSpan.P0Y0101, "2024-08-15"));
		assertEquals("2024-09-30", calc(XPathDateSpan.P0Y0930, "2024-08-15"));
		assertEquals("2023-12-31", calc(XPathDateSpan.MinusP1Y1231, "2024-08-15"));
		// A month-end span in a leap February gives the 29th, so the month length comes from the
		// calendar.
		assertEquals("2024-02-29", calc(XPathDateSpan.P0M31, "2024-02-10"));
		assertEquals("2024-02-01", calc(XPathDateSpan.P0M01, "2024-02-10"));
		// The previous month of January is December of the year before.
		assertEquals("2023-12-01", calc(XPathDateSpan.MinusP1M0101, "2024-01-10"));
		assertEquals("2023-12-31", calc(XPathDateSpan.MinusP1M1231, "2024-01-10"));
	}

	@Test
	void dayAndYearShifts() {
		assertEquals("2025-01-01", calc(XPathDateSpan.PlusP1D, "2024-12-31"));
		assertEquals("2024-02-29", calc(XPathDateSpan.MinusP1D, "2024-03-01"));
		assertEquals("2023-03-15", calc(XPathDateSpan.MinusP1Y, "2024-03-15"));
		assertEquals("2026-03-15", calc(XPathDateSpan.PlusP2Y, "2024-03-15"));
		// A month end stays a month end in the other year.
		assertEquals("2023-02-28", calc(XPathDateSpan.MinusP1Y, "2024-02-29"));
		// Going forward from a month end into a leap year lands on that year's February month end,
		// not on the 28th.
		assertEquals("2024-02-29", calc(XPathDateSpan.PlusP1Y, "2023-02-28"));
		assertEquals("2022-02-28", calc(XPathDateSpan.MinusP2Y, "2024-02-29"));
		assertEquals("2026-02-28", calc(XPathDateSpan.PlusP2Y, "2024-02-29"));
	}

	@Test
	void sameTimeLastYearTakesTheStartForTheStartAndTheReferenceForTheEnd() {
		// Here the start, not the reference, is moved back a year. A leap-day start becomes the
		// last day of the previous year's February.
		assertEquals("2023-02-28", String.valueOf(XPathDateSpan.calcDate(XPathDateSpan.MinusP1P0101, "2024-02-29", "2024-06-30")));
		assertEquals("2023-02-10", String.valueOf(XPathDateSpan.calcDate(XPathDateSpan.MinusP1P0101, "2024-02-10", "2024-06-30")));
		assertEquals("2023-02-28", calc(XPathDateSpan.MinusP1P1231, "2024-02-29"));
		assertEquals("2023-06-15", calc(XPathDateSpan.MinusP1P1231, "2024-06-15"));
	}

	@Test
	void quartersWrapAroundTheYear() {
		assertEquals("2024-04-01", calc(XPathDateSpan.P0Q01, "2024-05-20"));
		assertEquals("2024-06-30", calc(XPathDateSpan.P0Q31, "2024-05-20"));
		// One quarter back from a first-quarter reference is the previous year's fourth quarter,
		// starting on the first of October.
		assertEquals("2023-10-01", calc(XPathDateSpan.MinusP1Q01, "2024-02-20"));
		assertEquals("2023-12-31", calc(XPathDateSpan.MinusP1Q31, "2024-02-20"));
		assertEquals("2025-01-01", calc(XPathDateSpan.PlusP1Q01, "2024-11-05"));
		assertEquals("2025-03-31", calc(XPathDateSpan.PlusP1Q31, "2024-11-05"));
	}

	@Test
	void weeksRunFromMondayToSunday() {
		// 2024-03-17 is a Sunday: it closes the week that began on Monday 2024-03-11.
		assertEquals("2024-03-11", calc(XPathDateSpan.P0W01, "2024-03-17"));
		assertEquals("2024-03-17", calc(XPathDateSpan.P0W07, "2024-03-17"));
		// A Wednesday in a week that crosses the year end gives a Monday in the old year and a
		// Sunday in the new one.
		assertEquals("2024-12-30", calc(XPathDateSpan.P0W01, "2025-01-01"));
		assertEquals("2025-01-05", calc(XPathDateSpan.P0W07, "2025-01-01"));
		assertEquals("2024-03-04", calc(XPathDateSpan.MinusP1W01, "2024-03-11"));
		assertEquals("2024-03-10", calc(XPathDateSpan.MinusP1W07, "2024-03-11"));
	}

	@Test
	void latestYearEnd() {
		assertEquals("2024-12-31", calc(XPathDateSpan.LatestYearEnd, "2024-12-31"));
		// One day before a year end is not a year end, so the previous year's end is returned.
		assertEquals("2023-12-31", calc(XPathDateSpan.LatestYearEnd, "2024-12-30"));
	}

	@Test
	void customExpressionRunsOnTheReferenceDate() {
		// The fifth argument is the XPath, evaluated with the reference date as its context item,
		// so adding one day turns the 28th of a leap February into the 29th.
		assertEquals("2024-02-29", String.valueOf(XPathDateSpan.calcDate("n", XPathDateSpan.Custom, null, "2024-02-28",
				". + xs:dayTimeDuration('P1D')")));
		assertEquals("2023-12-31", String.valueOf(XPathDateSpan.calcDate("n", XPathDateSpan.Custom, null, "2024-05-06",
				"xs:date(fn:concat(fn:string(fn:year-from-date(.) - 1) , '-12-31'))")));
		// Without an expression, or with one that fails, the reference date is kept.
		assertEquals("2024-05-06", calc(XPathDateSpan.Custom, "2024-05-06"));
		assertEquals("2024-05-06", String.valueOf(XPathDateSpan.calcDate("n", XPathDateSpan.Custom, null, "2024-05-06", ". +")));
	}

	@Test
	void badReferenceDateGivesNull() {
		// Month 13 cannot be parsed, so the result is null rather than an exception. The start is
		// passed as null as well.
		assertNull(XPathDateSpan.calcDate(XPathDateSpan.P0Y1231, null, "2024-13-01"));
	}

	@Test
	void namesParseIgnoringCase() {
		assertEquals(XPathDateSpan.P0Y1231, XPathDateSpan.tryParse("p0y1231"));
		// Empty text maps to Default, while an unknown name throws IllegalArgumentException.
		assertEquals(XPathDateSpan.Default, XPathDateSpan.tryParse(""));
		assertThrows(IllegalArgumentException.class, () -> XPathDateSpan.tryParse("NextMonth"));
	}
}
