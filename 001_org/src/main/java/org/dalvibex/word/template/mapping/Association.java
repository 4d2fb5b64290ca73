package org.dalvibex.word.template.mapping;

/**
 * 功能：针对多维：列维度,使用的方式
 * Left：左关联
 * Right：右关联
 * NA：默认，普通关联
 */
public enum Association {
    NA,
    Left,
    Right;

}
