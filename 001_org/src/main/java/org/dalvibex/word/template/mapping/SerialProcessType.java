/*
 * Serial number processing types with codes 0 to 2.
 */
package org.dalvibex.word.template.mapping;

/**
 序号自动顺序处理类型
 
 */
public enum SerialProcessType {

	/**
	 未进行处理
	 */
    None(0),

	/**
	 按单独项处理
	 */
    AsSingle(1),

	/**
	 在连片区域的行或列序上处理
	 */
    AtIndex(2);

    /**
     * Accepts either the code text or the constant name, so "2" and "AtIndex" both give AtIndex.
     * Anything else, such as "3" or null, makes valueOf throw; the stack trace is printed and None
     * is returned.
     */
    public static SerialProcessType parse(String value) {
		if ("1".equals(value)) return AsSingle;
		else if ("2".equals(value)) return AtIndex;
		else if ("0".equals(value)) return None;

		try {
			return SerialProcessType.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return None;
	}

	private SerialProcessType(int value) {
        this._value = value;
    }

    private int _value;

    public int value() {
        return this._value;
    }
}
