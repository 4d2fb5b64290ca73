package org.dalvibex.word.template.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Merging a template's alias file with the default aliases. */
class ItemAliasTest {

	@Test
	void priorityMergeKeepsTheTemplateAliases() {
		ItemAlias own = new ItemAlias();
		own.put("营业收入合计", "营业收入");
		own.putOption("是", "有");
		ItemAlias other = new ItemAlias();
		other.put("营业收入合计", "营业总收入");
		other.put("利润合计", "利润总额");
		other.putOption("是", "适用");
		own.mergeAlias(other, true);
		assertEquals("营业收入", own.get("营业收入合计"));
		assertEquals("有", own.getBaseLabelWithOption("是"));
		assertEquals("利润总额", own.get("利润合计"));
	}
}
