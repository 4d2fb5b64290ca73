package org.dalvibex.word.report;

//下一元素范围判断参数

/**
    下一元素范围判断参数
*/
public enum LocationType
{
/**
 无
*/
None,
/**
 平级元素
*/
Sibling,
/**
 忽略内部文档部分，可以查找范围包括主要项目同父节点树内全部内容，用于列表计算同步使用
*/
Covered,
/**
 必须在当前文档部分查找，用于确定单位符号，必须范围在同父节点查找，用于确定日期
*/
PrimaryParentDecedants,
/**
 元组自定义分配元素
*/
TupleCustomItem;

}
