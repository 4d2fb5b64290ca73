/*
 * Says how strictly an item must be filled. Each constant has a text form and an int code.
 * tryParse reads either form, plus some aliases, ignoring case, and isCheck is true only for the
 * two levels that need checking.
 */
package org.dalvibex.word.template.mapping;

import org.apache.commons.lang3.StringUtils;

/// <summary>
/// 表示必填项类型的枚举
/// </summary>
public enum MandatoryType {
	/**
	 * 由上级部分继承
	 */
	Inherited("", 0),
	/**
	 * 报警
	 */
	Warn("warn", 2),
	/**
	 * 必填
	 */
	True("true", 1),
	/**
	 * 可选项
	 */
	Optional("optional", 3);

	private String _value;
	/**
	 * These codes do not follow declaration order: Warn is 2 and True is 1, so ordinal() and
	 * intValue() give different numbers.
	 */
	private int _intValue;

	MandatoryType(String value, int intValue) {
		_value = value;
		_intValue = intValue;
	}

	/// <summary>
	/// 是否为需要校验
	/// </summary>
	public boolean isCheck() {
		// Inherited and Optional both return false, so Inherited needs no check on its own.
		if (this == Warn || this == True)
			return true;
		return false;
	}

	/// <summary>
	/// 返回此枚举的int值
	/// </summary>
	public int intValue() {
		return _intValue;
	}

	public String value() {
		return _value;
	}

	/**
	 * Examples: "WARNING" gives Warn, "Err" gives True, "3" gives Optional, and null or "" gives
	 * Inherited.
	 */
	public static MandatoryType tryParse(String value) {
		if (StringUtils.isEmpty(value) || "0".equalsIgnoreCase(value))
			return Inherited;

		if ("optional".equalsIgnoreCase(value) || "3".equalsIgnoreCase(value))
			return Optional;

		if ("warn".equalsIgnoreCase(value) || "warning".equalsIgnoreCase(value) || "2".equalsIgnoreCase(value))
			return Warn;

		if ("error".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value) || "err".equalsIgnoreCase(value)
				|| "true".equalsIgnoreCase(value))
			return True;

		// Any other text, such as "false" or "yes", also gives Inherited, so bad input is not
		// reported as an error.
		return Inherited;
	}

}
