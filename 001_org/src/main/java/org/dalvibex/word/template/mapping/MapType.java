package org.dalvibex.word.template.mapping;

/**
 * 着重标识当前节点的映射类型。
 */
public enum MapType
{
	// 摘要:
	// 未知。
	None(0),

	// 摘要:
	// 数据域
	Item(1),

	// 摘要:
	// 维度
	Dimension(2),

	// 摘要:
	// 日期
	Date(3),

	// 摘要:
	// 元组。
	Tuple(4),

	// 摘要:
	// 循环
	Loop(5),

	// 摘要:
	// 动态变量
	FactVariable(6),

	// 摘要:
	// 映射组
	Multiple(7),

	// 摘要:
	// 制表参数
	Parameter(8),

	// 摘要:
	// 宏指令
	Measure(9),

	// 摘要:
	// 章节。
	Section(10),

	// 摘要:
	// 坐标区域
	Region(11),

	Appliance(12),

    // 摘要:
    // 占位符
    Placeholder(13),
    
    //摘要:
    //热文档
    Hotfix(14),
	//摘要:
	// 轴线元组。 
	AxisTuple(15)
    ;
	// 值
	private int value;

	/**
	 * 初始化新的类型。
	 */
	private MapType(int value)
	{
		// intValue returns this explicit number, not ordinal(). The two agree only while the
		// constants stay in 0..15 order.
		this.value = value;
	}

	/**
	 * 获取整数类型值。
	 * 
	 * @return int。
	 */
	public int intValue()
	{
		return this.value;
	}

}
