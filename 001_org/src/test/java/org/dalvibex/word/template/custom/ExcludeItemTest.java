/*
 * Checks ExcludeItem.isExclude, which decides whether two labels must be kept from matching, for
 * each kind of rule. Each test builds a rule through item, then asks isExclude about a pair of
 * labels. The main run must print six fixed decisions.
 */
package org.dalvibex.word.template.custom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.qizx.xdm.XdmDocument;

/** Exclude rules that keep a report label from matching a standard label of the opposite kind. */
class ExcludeItemTest {

	@TempDir
	Path dir;

	/**
	 * The constructor arguments never change, so the rules differ only in type, text and exclude
	 * words. The text may list alternatives joined by |, as 取得|购买 shows.
	 */
	private static ExcludeItem item(String type, String text, String exclude) {
		ExcludeItem item = new ExcludeItem("", "exclude", "", new XdmDocument());
		item.setExcludeType(type);
		item.setText(text);
		item.setExclude(exclude);
		return item;
	}

	@Test
	void mainPrintsTheSampleDecisions() throws Exception {
		String[] lines = JobRunner.run(dir, ExcludeItem.class).trim().split("\\R");
		assertArrayEquals(new String[] { "false", "true", "true", "false", "true", "false" }, lines);
	}

	@Test
	void startAndEndCompareTheEndsOfTheTexts() {
		// With start, one label must begin with a text alternative and the other with an exclude
		// word. So 取得子公司 against 处置子公司 is excluded. Two text alternatives are not excluded, and
		// neither is an exclude word that is not at the start.
		ExcludeItem start = item("start", "取得|购买", "处置");
		assertTrue(start.isExclude("取得子公司", "处置子公司"));
		assertTrue(start.isExclude("处置子公司", "购买子公司"));
		assertFalse(start.isExclude("取得子公司", "购买子公司"));
		assertFalse(start.isExclude("收到处置款", "取得子公司"));
		// The type is written in capitals here and is still recognised; END compares the label
		// endings instead of the starts.
		ExcludeItem end = item("END", "金融资产", "金融负债");
		assertTrue(end.isExclude("交易性金融资产", "交易性金融负债"));
		assertFalse(end.isExclude("交易性金融资产", "其他金融资产"));
	}

	@Test
	void containsKeepsAnExcludeWordThatIsPartOfTheTextWord() {
		ExcludeItem contains = item("contain", "投资活动", "筹资活动");
		assertTrue(contains.isExclude("投资活动现金流入", "筹资活动现金流入"));
		assertFalse(contains.isExclude("投资活动现金流入", "投资活动现金流出"));
		// 流动资产 lies inside 非流动资产, so a text holding 非流动资产 never counts as 流动资产.
		ExcludeItem overlap = item("contains", "非流动资产", "流动资产");
		assertTrue(overlap.isExclude("非流动资产合计", "流动资产合计"));
		assertFalse(overlap.isExclude("非流动资产合计", "其他非流动资产"));
	}

	@Test
	void withoutExcludesOneSideHoldingTheTextIsEnough() {
		// With an empty exclude, it is enough that one label holds 联营 and the other does not. If
		// both labels hold it, or neither does, the result is false.
		ExcludeItem item = item("contains", "联营", "");
		assertTrue(item.isExclude("联营企业", "合营企业"));
		assertFalse(item.isExclude("联营企业", "对联营企业投资"));
		assertFalse(item.isExclude("合营企业", "子公司"));
	}

	@Test
	void aRuleWithoutTheExcludeAttributeUsesItsTextAlone() {
		// setExclude is never called, so the rule decides on 取得 alone, as in the empty-exclude
		// case.
		ExcludeItem item = new ExcludeItem("", "exclude", "", new XdmDocument());
		item.setExcludeType("start");
		item.setText("取得");
		assertTrue(item.isExclude("取得子公司", "处置子公司"));
		assertFalse(item.isExclude("取得子公司", "取得联营企业"));
	}

	@Test
	void noTypeOrNoTextDecidesWithoutRules() {
		// An unknown type such as other gives false here, yet a null first label under a contains
		// rule gives true.
		assertFalse(item("other", "投资活动", "筹资活动").isExclude("投资活动", "筹资活动"));
		assertTrue(item("contains", "投资活动", "筹资活动").isExclude(null, "筹资活动"));
	}
}
