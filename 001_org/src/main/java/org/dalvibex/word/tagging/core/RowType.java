package org.dalvibex.word.tagging.core;

/**
 *行的基本类型。
 */
public enum RowType
{
    //定义该行为何行
    None,

    /// <summary>
    /// 该行为表头行。
    /// </summary>
    Header,

    /// <summary>
    /// 该行为正文内容。
    /// </summary>
    Body,

    /// <summary>
    /// 该行为表尾。
    /// </summary>
    Footer

}
