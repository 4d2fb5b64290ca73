/*
 * Checks mergeAlias, which folds another ItemAlias into this one. With priority on, the receiver's
 * own plain and option aliases win over clashing ones, and keys it lacks are added. Partial and
 * revise groups become one list with the base name first, whatever the priority.
 */
package org.dalvibex.word.template.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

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

	@Test
	void mergedPartialAndReviseGroupsKeepTheBaseNameFirst() {
		// Both priority settings must give the same group order.
		for (boolean checkPriority : new boolean[] { true, false }) {
			ItemAlias own = new ItemAlias();
			own.putPartial("有限公司", "公司");
			own.putRevise("营业外收入净额", "营业外收入");
			ItemAlias other = new ItemAlias();
			other.putPartial("有限责任公司", "公司");
			other.putRevise("营业外收入小计", "营业外收入");
			own.mergeAlias(other, checkPriority);
			assertEquals(Arrays.asList("公司", "有限公司", "有限责任公司"), own.getPartialAlias().get("有限公司"));
			assertEquals(Arrays.asList("营业外收入", "营业外收入净额", "营业外收入小计"), own.getReviseAlias().get("营业外收入净额"));
		}
	}
}
