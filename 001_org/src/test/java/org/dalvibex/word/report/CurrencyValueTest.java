/*
 * Tests CurrencyValue.parse against a two-entry map of currency names to codes. The result has one
 * CurrencyValue per amount found, or null when the text holds none. Value is the plain number,
 * Scale comes from the magnitude unit and Currency gives the currency, while ContainScale tells
 * whether a unit was read. The class's main is also run in its own JVM and its printed lines are
 * checked.
 */
package org.dalvibex.word.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Amounts read from report text: number, magnitude unit and currency.
 */
class CurrencyValueTest {

	/**
	 * Only two currency names are mapped. The "$" case still expects USD.
	 */
	private static Map<String, String> codes() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("人民币", "CNY");
		map.put("美元", "USD");
		return map;
	}

	/**
	 * Fails unless the text parses to exactly one amount. The third argument is always null in
	 * these tests.
	 */
	private static CurrencyValue one(String text) {
		CurrencyValue[] values = CurrencyValue.parse(text, codes(), null);
		assertEquals(1, values.length, text);
		return values[0];
	}

	@Test
	void mainParsesItsSamples(@TempDir Path dir) throws Exception {
		// UTF-8 settings for the child JVM, so the Chinese sample lines in its log match.
		String log = JobRunner.run(dir, CurrencyValue.class, "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8");
		assertTrue(log.contains("人民币2,500,000,000元 - 成功\n\t\t人民币2500000000[1]"), log);
		assertTrue(log.contains("万元 - 成功\n\t\t7174.32[10000]人民币"), log);
		assertTrue(log.contains("\n12344567890123.456"), log);
	}

	@Test
	void unitsGiveScaleAndCurrency() {
		CurrencyValue v = one("3亿元人民币");
		assertEquals("3", v.Value);
		// 亿 gives a scale of 100000000, so "3亿元人民币" is Value 3 times that scale.
		assertEquals(new BigDecimal("100000000"), v.Scale());
		assertEquals("人民币", v.Currency());

		v = one("100万美元");
		assertEquals(new BigDecimal("10000"), v.Scale());
		assertEquals("美元", v.Currency());

		// a known symbol in front becomes its code, the 元 after the unit is dropped
		v = one("$100万元");
		assertEquals("USD", v.Currency());
		assertEquals(new BigDecimal("10000"), v.Scale());

		// 元 alone counts as a scale of one
		v = one("人民币2,500,000,000元");
		// Commas are removed from Value, and 元 alone sets ContainScale.
		assertEquals("2500000000", v.Value);
		assertEquals("人民币", v.Currency());
		assertTrue(v.ContainScale());

		// With no currency word, 元 still gives 人民币 as the currency, and the sign stays in Value.
		v = one("-5.5万元");
		assertEquals("-5.5", v.Value);
		assertEquals("人民币", v.Currency());

		// Full-width digits come back as ASCII digits.
		v = one("１２３万元");
		assertEquals("123", v.Value);

		v = one("100");
		assertFalse(v.ContainScale());
		assertNull(v.Currency());
	}

	@Test
	void unknownOrDoubleCurrencyIsNoAmount() {
		// Empty text, text without digits, a non-currency unit (股) and two currencies for one
		// number all give null rather than an empty array.
		assertNull(CurrencyValue.parse("", codes(), null));
		assertNull(CurrencyValue.parse("abc", codes(), null));
		assertNull(CurrencyValue.parse("100万股", codes(), null));
		assertNull(CurrencyValue.parse("$100美元", codes(), null));
		// a bare number is refused when whitespace is not trimmed
		assertNull(CurrencyValue.parse("100", codes(), null, false));
	}

	@Test
	void listsGiveOneValueEach() {
		// "+", "、" and ";" each split the text into separate amounts.
		CurrencyValue[] values = CurrencyValue.parse("1万元+2万美元", codes(), null);
		assertEquals(2, values.length);
		assertEquals("人民币", values[0].Currency());
		assertEquals("美元", values[1].Currency());

		assertEquals(2, CurrencyValue.parse("100元、200元", codes(), null).length);
		assertEquals(2, CurrencyValue.parse("1万;2万", codes(), null).length);

		// lines with different currencies are separate amounts, lines without one are a wrapped number
		values = CurrencyValue.parse("100美元\n200人民币", codes(), null);
		assertEquals(2, values.length);
		// Two lines without currency words are joined: "100" and "200" become "100200".
		assertEquals("100200", one("100\n200").Value);
	}
}
