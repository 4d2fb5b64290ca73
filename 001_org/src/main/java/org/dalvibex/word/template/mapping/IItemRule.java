package org.dalvibex.word.template.mapping;

/**
 * 表示数据节点。
 *
*/
public interface IItemRule {

}
