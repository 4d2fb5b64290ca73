/*
 * List that keeps items in first-insertion order and ignores repeats, tracking the items already
 * added in a hash set.
 */
package org.dalvibex.word.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 次序表
 *
 * @param <T> 元素类型
 */
public class OrderedList<T> {
    public OrderedList() {
    }

    private List<T> items = new ArrayList<T>();
    private HashSet<T> seen = new HashSet<T>();

    /**
     * 添加项
     */
    public void add(T obj){
        // HashSet.add returns false for an item already present, so duplicates by equals are
        // skipped.
        if ( seen.add(obj) == true)
            items.add(obj);
    }

    /**
     * 获取元素数量
     */
    public int size(){
        return items.size();
    }

    /**
     * 获取一个对象在列表中的位置
     * @param one 对象
     */
    public int indexOf(T one){
        return items.indexOf(one);
    }

    /**
     * 获取某个位置的元素
     */
    public T get(int index){
        // Out-of-range indexes return null instead of throwing.
        if ( index > -1 && index < size())
            return items.get(index);
        return null;
    }
}
