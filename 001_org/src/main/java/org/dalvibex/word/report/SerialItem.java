/*
 * Holds one serial-numbered mapped item together with where it sits: its row or column position,
 * the cell or content control carrying it, and its target concept. The direction queries and the
 * key read through these fields and return false or an empty string when the item, cell or control
 * is unset.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.XbrlConcept;

import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.MapItemType;

/**
 * 实现了序号的项目信息。
 */
public class SerialItem  implements ISerialItem {
    private MapItemType item;

    @Override
    public MapItemType getItem() {
        return item;
    }
    
    public void setItem(MapItemType item) {
        this.item = item;
    }

    /**
     * Returns false whenever no item is set, as IsRight does too.
     */
    public boolean IsDown() {
        return (getItem() != null) ? (getItem().getSerialDirection() == ExtendDirection.Down)
                : false;
    }

    public boolean IsRight() {
        return (getItem() != null) ? (getItem().getSerialDirection() == ExtendDirection.Right)
                : false;
    }

    // 行列位置
    private int position;

    @Override
    public int getPosition() {
        return this.position;
    }

    public void setPosition(int value) {
        this.position = value;
    }

    // 是否扩展
    private boolean extend;

    public boolean IsExtend() {
        return this.extend;
    }

    // 标签所在的单元格。
    private WdCell cell;

    public WdCell getCell() {
        return this.cell;
    }

    public void setCell(WdCell value) {
        cell = value;
    }

    // 对应映射体的目标概念。
    private XbrlConcept targetConcept;

    public XbrlConcept getTargetConcept() {
        return this.targetConcept;
    }

    public void setTargetConcept(XbrlConcept value) {
        this.targetConcept = value;
    }

    private IWordControl control;

    public IWordControl getControl() {
        return this.control;
    }

    public void setControl(IWordControl value) {
        control = value;
    }

    /**
     * The key is the cell's text when a cell is set, else the control's text, else an empty
     * string; the cell wins when both are set.
     */
    public String getKey() {
        return (getCell() != null) ? getCell().getInnerText()
                : (getControl() != null) ? getControl().getInnerText() : "";
    }
}
