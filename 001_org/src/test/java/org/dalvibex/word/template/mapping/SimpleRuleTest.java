/*
 * Checks SimpleRule.checkValue for several data types, as well as condition parsing, renaming and
 * a save round trip with a hotfix. mapping builds one DocumentMapping holding four items, each
 * with one simple rule. Each test fetches an item by name and calls check, which runs that item's
 * first rule. The isXbrlValue flag decides whether the item's baseScale is applied before
 * comparing.
 */
package org.dalvibex.word.template.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.qizx.xdm.XdmDocument;

/** Simple value rules of mapping items, read from a mapping as the loader reads them. */
class SimpleRuleTest {

	@TempDir
	Path dir;

	/**
	 * The whole text must be zero or more entries. Each entry holds text with at least one
	 * non-digit, then #, an optional minus, digits and commas, and an optional two decimals. The
	 * entry closes with ； or ;.
	 */
	private static final String METHODS = "^([^#；;]*[^#；;0-9]+[^#；;]*#\\s*-?[0-9,]+(\\.[0-9]{2})?\\s*[；;]\\s*)*$";

	/**
	 * The regex goes into minValue of the Regex rule. Ratio has baseScale 0.01 and an In range of
	 * 0 to 1. Name allows at most 6 UTF-8 bytes. Kind holds only a condition.
	 */
	private static DocumentMapping mapping() throws Exception {
		String xml = "<m:mapping xmlns:m='http://mapping.word.org/2012/mapping'><m:document version='1'>"
				+ "<m:item xlName='Methods' concept='smp:A'><m:simpleRule dataType='Regex' minValue='" + METHODS + "'/></m:item>"
				+ "<m:item xlName='Ratio' concept='smp:B' baseScale='0.01'>"
				+ "<m:simpleRule dataType='Decimal' comparator='In' minValue='0' maxValue='1' minOccurs='1'/></m:item>"
				+ "<m:item xlName='Name' concept='smp:C'><m:simpleRule dataType='TextByteLengthUTF8' comparator='LtEq' minValue='6'/></m:item>"
				+ "<m:item xlName='Kind' concept='smp:D'><m:simpleRule condition=\"$Type in('A', '')\"/></m:item>"
				+ "</m:document></m:mapping>";
		XdmDocument doc = new XdmDocument();
		doc.loadXml(xml);
		DocumentMapping mapping = new DocumentMapping();
		mapping.load(doc);
		return mapping;
	}

	/**
	 * Only the first rule of each item is checked; the last argument is always null here.
	 */
	private static boolean check(MapItemType item, String value, boolean isXbrlValue) {
		return item.getSimpleRules()[0].checkValue(value, item, isXbrlValue, null);
	}

	@Test
	void mainMatchesEveryRepeatedEntry() throws Exception {
		// The main run prints its own lines first, so the checks start at the 1111 marker. After
		// the marker come 9999 pairs, each a matched list followed by true.
		List<String> lines = Arrays.asList(JobRunner.run(dir, SimpleRule.class).split("\\R"));
		int at = lines.indexOf("1111");
		assertEquals(1 + 9999 * 2, lines.size() - at, lines.subList(0, Math.min(5, lines.size())).toString());
		for (int i = at + 1; i < lines.size(); i += 2) {
			assertEquals("[其他估值方法#1111111111111111111111111]", lines.get(i));
			assertEquals("true", lines.get(i + 1));
		}
	}

	@Test
	void regexWithSeparatorsChecksEachEntry() throws Exception {
		MapItemType item = mapping().getItem("Methods");
		// Both entries end with a separator, and an amount may carry commas and two decimals.
		assertTrue(check(item, "其他估值方法#1,000.00；按成本估值#5;", false));
		// The second entry has no # and amount, so the whole text fails.
		assertFalse(check(item, "其他估值方法#1000；按成本估值", false));
		// Separators with no entry text before them fail.
		assertFalse(check(item, "；；", false));
	}

	@Test
	void numbersAreScaledOnlyWhenTheyComeFromXbrl() throws Exception {
		MapItemType item = mapping().getItem("Ratio");
		// As an XBRL value, 50 scaled by 0.01 is 0.5, inside 0 to 1. As plain input it stays 50
		// and fails.
		assertTrue(check(item, "50", true));
		assertFalse(check(item, "50", false));
		assertTrue(check(item, "0.5", false));
		// An empty value fails, and so does text that is no number.
		assertFalse(check(item, "", false));
		assertFalse(check(item, "abc", false));
	}

	@Test
	void textLengthCountsBytes() throws Exception {
		MapItemType item = mapping().getItem("Name");
		// Each of these characters takes 3 bytes in UTF-8. Two make 6, within LtEq 6; three make 9
		// and fail; empty is 0 bytes.
		assertTrue(check(item, "中文", false));
		assertFalse(check(item, "中文字", false));
		assertTrue(check(item, "", false));
	}

	@Test
	void renameKeepsTheComplexPrefix() {
		SimpleRule rule = new SimpleRule();
		// rename must change the variable after the COMPLEX: prefix and leave the prefix as it is.
		rule.setCondition("COMPLEX:$Type = 'A'");
		rule.rename(Collections.singletonMap("Type", "Kind"));
		assertEquals("COMPLEX:$Kind = 'A'", rule.getCondition());
	}

	@Test
	void conditionNamesItsTargetAndValues() throws Exception {
		// The condition $Type in('A', '') gives the target Type. " A " matches once trimmed, the
		// empty option lets an empty value match, and B is not listed.
		SimpleRule.ParsedCondition condition = mapping().getItem("Kind").getSimpleRules()[0].parseCondition();
		assertFalse(condition.invalid);
		assertEquals("Type", condition.targetName);
		assertTrue(condition.matches2(" A "));
		assertTrue(condition.matches2(""));
		assertFalse(condition.matches2("B"));
	}

	@Test
	void mappingWithAHotfixSavesAndLoadsAgain() throws Exception {
		// The Hotfix element must come back as a MapHotfix after saving and loading again.
		DocumentMapping mapping = new DocumentMapping();
		XdmDocument doc = new XdmDocument();
		doc.loadXml("<m:mapping xmlns:m='http://mapping.word.org/2012/mapping'><m:document version='1'>"
				+ "<m:Hotfix xlName='Fix' type='1'/></m:document></m:mapping>");
		mapping.load(doc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mapping.save(out);
		XdmDocument saved = new XdmDocument();
		saved.loadXml(out.toString(StandardCharsets.UTF_8));
		DocumentMapping again = new DocumentMapping();
		again.load(saved);
		assertTrue(again.getMapping("Fix") instanceof MapHotfix);
	}
}
