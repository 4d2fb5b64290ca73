/*
 * Checks XdmHelper through the five lines its main prints, and through direct calls to
 * normalizeConceptName and the unsigned widening helpers.
 */
package org.dalvibex.word.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XdmHelper widens signed numbers and makes concept names of label text. */
class XdmHelperTest {

	@TempDir
	Path dir;

	@Test
	void mainPrintsNumbersAndNames() throws Exception {
		// Splits on any line break so either separator works; the fifth line is counted but its
		// text is not compared.
		String[] lines = JobRunner.run(dir, XdmHelper.class).split("\\R");
		assertEquals("2557351567", lines[0]);
		assertEquals("41634", lines[1]);
		assertEquals("ExplanationOfTheCompanyOnTheNonStandardOpinionAuditReportOfAccountingFirmsAbstract", lines[2]);
		assertEquals("AccountingPolicyForInternalRDExpenditureAbstract", lines[3]);
		assertEquals(5, lines.length);
	}

	@Test
	void conceptNames() {
		// a digit after the prefix or at the start is no name start: C goes before it
		assertEquals("ns:C2020Total", XdmHelper.normalizeConceptName("ns:2020Total"));
		assertEquals("C2020Total", XdmHelper.normalizeConceptName("2020Total"));
		// The expected outputs show % becoming Percent, the slash, colon and spaces dropped, a
		// letter after a double quote made upper case while one after a space is not, and the
		// curly apostrophe dropped.
		assertEquals("RatioPercentTotal", XdmHelper.normalizeConceptName("Ratio%/Total:"));
		assertEquals("abC", XdmHelper.normalizeConceptName(" a b\"c\""));
		assertEquals("OwnerSEquity", XdmHelper.normalizeConceptName("Owner’SEquity"));
	}

	@Test
	void unsignedValues() {
		// 0xA2 as a signed byte is -94; widening masks it back to 162. A -1 short or int becomes
		// the all-ones maximum 65535 or 4294967295, held in a wider type.
		assertEquals(162, XdmHelper.getUnsignedByte((byte) 0xA2));
		assertEquals(65535, XdmHelper.getUnsignedShort((short) -1));
		assertEquals(4294967295L, XdmHelper.getUnsignedInt(-1));
		assertEquals(7, XdmHelper.getUnsignedInt(7));
	}
}
