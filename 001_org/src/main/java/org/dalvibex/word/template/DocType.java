/*
 * Names the kinds of document a template can concern, with None meaning no kind was given.
 */
package org.dalvibex.word.template;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件类型，指定模板涉及的文档类型.
 *
 */
public enum DocType {
	/**
	 * 空值，未指定文件类型.
	 */
	None,
	/**
	 * 可编辑的子文档。
	 */
	Edit,
	/**
	 * 完整的报告文档.
	 */
	Full,
	/**
	 * 摘要文档.
	 */
	Summary,
	/**
	 * 内部文档。
	 */
	Internal,
	/**
	 * 存放中间文档。
	 */
	Temporary,
	/**
	 * 密封文档，该文档不能动态修改。
	 */
	Seal,
	/**
	 * 子文档模板。
	 */
	Child;

	/**
	 * An exact, case-sensitive constant name is tried first, and the catch swallows the exception
	 * valueOf throws for null or unknown names; the case-insensitive checks then follow, so
	 * "summary" gives Summary, while null, empty text or any unmatched name gives None.
	 */
	public static DocType parse(String name) {
		// 优先匹配
		try {
			return DocType.valueOf(name);
		} catch (Throwable e) {
		}
		// 忽略大小写匹配
		if (StringUtils.equalsIgnoreCase("Full", name))
			return DocType.Full;
		if (StringUtils.equalsIgnoreCase("Summary", name))
			return DocType.Summary;
		if (StringUtils.equalsIgnoreCase("Internal", name))
			return DocType.Internal;
		if (StringUtils.equalsIgnoreCase("Temporary", name))
			return DocType.Temporary;
		if (StringUtils.equalsIgnoreCase("Edit", name))
			return DocType.Edit;
		if (StringUtils.equalsIgnoreCase("Seal", name))
			return DocType.Seal;
		if (StringUtils.equalsIgnoreCase("Child", name))
			return DocType.Child;
		return DocType.None;
	}
}
