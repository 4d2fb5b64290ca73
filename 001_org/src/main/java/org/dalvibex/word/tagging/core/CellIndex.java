package org.dalvibex.word.tagging.core;

/**
 * 第几行或列中有几个单元格。
 */
class CellIndex {
    /**
     * 行、列的值
     */
    final int index;
    /**
     * 此行或列中有多少个单元格
     */
    int value;

    /**
     * 索引
     *
     * @param index 第几行、列
     */
    CellIndex(int index) {
        // The position is fixed once set, while value is changed by its users.
        this.index = index;
    }
}
