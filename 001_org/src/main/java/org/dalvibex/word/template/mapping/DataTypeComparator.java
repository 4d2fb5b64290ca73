package org.dalvibex.word.template.mapping;

public enum DataTypeComparator {
	/// <summary>
	/// 泛指
	/// </summary>
	None(0),
	/// <summary>
	/// 在指定的范围内(int1~int2)
	/// </summary>
	In(1),
	/// <summary>
	/// 不在指定的范围内，在int1之前，或者在int2之后(int1~int2)
	/// </summary>
	NotIn(2),
	/// <summary>
	/// 等于(int1)
	/// </summary>
	Eq(3),
	/// <summary>
	/// 不等于(int1)
	/// </summary>
	NotEq(4),
	/// <summary>
	/// 大于(int1)
	/// </summary>
	Gt(5),
	/// <summary>
	/// 小于(int1)
	/// </summary>
	Lt(6),
	/// <summary>
	/// 大于等于(int1)
	/// </summary>
	GtEq(7),
	/// <summary>
	/// 小于等于(int1)
	/// </summary>
	LtEq(8);

	/**
	 * Codes are explicit, so value() stays stable if constants are reordered; each new constant
	 * needs a unique code.
	 */
	private int _value;

	private DataTypeComparator(int val) {
		this._value = val;
	}

	public int value() {
		return _value;
	}
}
