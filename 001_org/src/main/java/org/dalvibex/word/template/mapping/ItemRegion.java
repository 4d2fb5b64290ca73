/*
 * Stores a region's concept, its period reference and a list of axis values that is created
 * lazily. addOccRef and removeOccRef keep at most one axis value per occurrence-source name,
 * matching on either occRef or source. addUnhandledAttribute takes the concept and periodRef XML
 * attributes and passes any other attribute to the parent. isSameAxisValues compares two regions'
 * axis lists without regard to order.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.IOccSource;

import system.qizx.xdm.XdmAttribute;

/**
 * 信息区域
 *
 */
public abstract class ItemRegion extends MapInfo implements IItemRegion {
	
	private String concept;
	private String periodRef;
	/**
	 * Stays null until the first non-empty value is added, so getAxisValues() returns null for a
	 * region with no axes; the getter returns this live list itself.
	 */
	List<AxisValue> getAxisValues;
	
	public ItemRegion(DocumentMapping docMap){
		super(docMap);
	}
	
	@Override
	public String getConcept() {
		return concept;
	}
	@Override
	public void setConcept(String value) {
		concept = value;
	}

	@Override
	public String getPeriodRef() {
		return periodRef;
	}
	@Override
	public void setPeriodRef(String value) {
		periodRef = value;
	}
	
	@Override
	public List<AxisValue> getAxisValues() {
		return getAxisValues;
	}

	@Override
	public void addOccRef(IOccSource occ){
		if (getAxisValues != null){
			for (AxisValue av : getAxisValues){
				// The name is checked against both fields, so a source already recorded as occRef
				// blocks adding it again as source, and the reverse.
				if (StringUtils.equals(av.occRef, occ.getName()) ||
					StringUtils.equals(av.source, occ.getName())){
					return;
				}
			}
		}
		
		AxisValue axisValue = new AxisValue();
		// A fixed occurrence is recorded by occRef; any other occurrence is recorded by source,
		// and only one of the two is set.
		if (occ.fixedOcc()){
			axisValue.occRef=occ.getName();
		}else{
        	axisValue.source=occ.getName();
        }
		this.addAxisValue(axisValue);
	}
	@Override
	public void removeOccRef(IOccSource occ){
		if (getAxisValues != null){
			for (AxisValue av : getAxisValues){
				if (StringUtils.equals(av.occRef, occ.getName()) ||
					StringUtils.equals(av.source, occ.getName())){
					// Only the first match is removed, and breaking out right after the removal
					// keeps the for-each loop from iterating over a changed list, which would
					// throw ConcurrentModificationException.
					getAxisValues.remove(av);
					break;
				}
			}
		}
	}
	
	 void addAxisValue(AxisValue value){
		if (value == null || value.IsEmpty()){
			return;
		}
		if (getAxisValues == null){
			getAxisValues = new ArrayList<AxisValue>();
    	}
		getAxisValues.add(value);
	}
	
	@Override
	void addUnhandledAttribute(XdmAttribute attribute){
		String name = attribute.getLocalName();
		String value = attribute.getInnerText();
		if ("concept".equals(name)){
			this.concept = value;
		}else if ("periodRef".equals(name)){
			this.periodRef = value;
		}else{
			super.addUnhandledAttribute(attribute);
		}
	}
	
	boolean isSameAxisValues(IItemRegion ir){
		if (this.getAxisValues() == null && ir.getAxisValues() == null){
			return true;
		}
		if (this.getAxisValues() == null || ir.getAxisValues() == null){
			return false;
		}
		//简化算法，只要个数相同，并一一对应
		if (this.getAxisValues().size() != ir.getAxisValues().size()){
			return false;
		}
		// Copying lets each matched entry be removed so it cannot pair twice: [A, A] against [A,
		// B] fails at the second A even though the sizes match.
		List<AxisValue> rest = new ArrayList<AxisValue>(ir.getAxisValues());
		for (AxisValue av1 : this.getAxisValues()){
			boolean bFound=false;
			for (AxisValue av2 : rest){
				if (av1.IsEquals(av2)){
					bFound=true;
					rest.remove(av2);
					break;
				}
			}
			
			if (!bFound){
				return false;
			}
		}
		return true;
	}
}
