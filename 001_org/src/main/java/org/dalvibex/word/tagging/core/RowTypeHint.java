package org.dalvibex.word.tagging.core;

/**
 * 带有明确的预测信息的行类型。
 */
public enum RowTypeHint
{
    //不提供行判断提示信息之类型。
    None,

    //该行正常，可以进行标记。
    OK,

    //该行可能时表尾，不对后面内容进行自动标记？
    Common,

    //当前行为表尾，不适合定位。
    ExcludeAnchor,

    //可以定义为选择锚点的行。
    SpecifiedAnchor,
    
    //可以定义为第二级选择锚点的行。
    SpecifiedLevel2Anchor

}
