/*
 * Holds one chart point: an x value (category text, number or date), a BigDecimal y value and its
 * position.
 */
package org.dalvibex.word.tagging.chart;

import java.math.BigDecimal;

public class DataPoint {
	private Object x;// 横坐标值
	private BigDecimal y;// 纵坐标值
	private int index;// 数据点位置

	public Object getX() {
		return x;
	}

	public void setX(Object x) {
		this.x = x;
	}

	public BigDecimal getY() {
		return y;
	}

	public void setY(BigDecimal y) {
		this.y = y;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * A null index is stored as -1.
	 */
	public void setIndex(Integer value) {
		this.index = (value == null ? -1 : value.intValue());
	}

}
