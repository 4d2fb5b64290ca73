/*
 * Chooses where dimension members are placed in an XBRL context; Auto lets the system pick.
 */
package org.dalvibex.word.template;

import org.apache.commons.lang3.StringUtils;

public enum OccContextElement {
	/**
	 * 由系统自动选择，有可能是segment或者scenario。
	 */
	Auto,
	/**
	 * 维度成员存放于segment中。
	 */
	Segment,
	/**
	 * 维度成员存放于scenario内。
	 */
	Scenario;
	
	/**
	 * 尝试解析.
	 * @param text
	 * @return Auto,如果未识别；否则返回指定的枚举值。
	 */
	public static OccContextElement tryParse(String text) {
		// Matching is exact and case-sensitive, so "Segment" or " segment" falls back to Auto, as
		// do null and empty text.
		if (StringUtils.isEmpty(text))
			return Auto;
		else if ("segment".equals(text))
			return Segment;
		else if ("scenario".equals(text))
			return Scenario;
		else
			return Auto;
	}
}
