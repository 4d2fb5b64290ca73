/*
 * Lists the data checks applied when filling tuple rows, each carrying the numeric code that
 * value() returns.
 */
package org.dalvibex.word.template.mapping;

public enum TupleCheckType {
	/** 
	 没有业务逻辑检查
	*/
	None(0),	
	/** 
	 根据数据集合中的数据行数生成相应数量的元组表格行数	
	*/
	Count(1),	
	/** 
	 根据数据集合中的数据行数生成相应数量的元组表格行数,之后根据主健删除
	*/
	PrimaryKey(2);
	
	private int _value;
		
	TupleCheckType(int value)	{
		_value = value;
	}
	
	public static TupleCheckType parse(String value) {
		if ("1".equals(value)) return Count;
		if ("2".equals(value)) return PrimaryKey;
		if ("0".equals(value)) return None;

		try {
			// Text other than the codes 0 to 2 is looked up by constant name; a failed lookup,
			// including null, is printed and gives None.
			return TupleCheckType.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return None;
	}
	
	public int value() {
		return this._value;
	}
}
