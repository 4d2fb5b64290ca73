/*
 * Describes one element of a tuple's primary key: its resolved concept, the mapped item it came
 * from, optional axis values and a label. Two items are equal when concept and label match and
 * their axis value lists have the same size, with every value of one found in the other regardless
 * of order.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.MapItemType;

public class TupleKeyItem {
	public MapItemType getMapItem() {
		return this.mapItem;
	}
	void setMapItem(MapItemType mapItem) {
		this.mapItem = mapItem;
	}
	XbrlConcept getConcept() {
		return this.concept;
	}
	void setConcept(XbrlConcept concept) {
		this.concept = concept;
	}
	
	XbrlConcept concept;
	private String label;
	private List<AxisValue> axisValues;
	private MapItemType mapItem;
	
	String getLabel() {
		return this.label;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (obj == this) {
			return true;
		}
		
		TupleKeyItem item = null;
		if (obj instanceof TupleKeyItem) {
			item = (TupleKeyItem)obj;
			return IsEquals(item);
		} else {
			return false;
		}
	}
	@Override
	public int hashCode() {
		// Summing the parts makes the hash independent of axis value order, and a blank label adds
		// nothing.
		int hashCode = this.getConcept().getQName().hashCode() + (StringUtils.isEmpty(this.getLabel()) ? 0 : this.getLabel().hashCode());
		for(AxisValue av : this.getAxisValues()) {
			hashCode += av.hashCode();
		}
		return hashCode;
	}
	/**
	 * Created on first use, so callers can add to the list and it is never returned as null.
	 */
	List<AxisValue> getAxisValues() {
		if (axisValues == null) {
			axisValues = new ArrayList<AxisValue>();
		}
		return axisValues;
	}
	
	 public boolean IsEquals(TupleKeyItem ti) {
	  if (ti == null) {
	   return false;
	  } else if (this == ti) {
	   return true;
	  }
	  // Concepts are compared with equals, and labels with the null-safe StringUtils.equals.
	  if (this.getConcept().equals(ti.getConcept()) && StringUtils.equals(this.getLabel(), ti.getLabel())) {
	   return isAxisValuesEqual(ti);
	  }
	  return false;
	 }

	 private boolean isAxisValuesEqual(TupleKeyItem ti) {

	  if (this.getAxisValues() == null && ti.getAxisValues() == null) {
	   return true;
	  } else if (this.getAxisValues() != null && ti.getAxisValues() != null) {
	   // 长度不相等
	   if (this.getAxisValues().size() != ti.getAxisValues().size()) {
	    return false;
	   }

	   // 判断AxisValue是否相同
	   return isAxisValueListEqual(this.getAxisValues(), ti
	     .getAxisValues());
	  }

	  return false;
	 }

	 /// <summary>
	 /// 判断AxisValue是否相同
	 /// </summary>
	 private boolean isAxisValueListEqual(List<AxisValue> list1,
	   List<AxisValue> list2) {
	  // 判断AxisValue是否相同
	  for (AxisValue av1 : list1) {
	   boolean find = false;
	   // The scan goes on after a match, so the result depends only on whether some value in list2
	   // is equal.
	   for (AxisValue av2 : list2) {
	    if (av1.IsEquals(av2) == true) {
	     find = true;
	    }
	   }

	   if (find == false) {
	    return false;
	   }
	  }

	  return true;

	 }
}
