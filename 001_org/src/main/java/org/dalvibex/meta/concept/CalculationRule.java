/*
 * Holds one total item, its sub-items and the CalculationSection it belongs to, and checks whether
 * they form a consistent sum. Sub-items are appended in call order to a list that starts empty.
 */
package org.dalvibex.meta.concept;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.gbicc.xbrl.core.BalanceType;
import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;

//计算的合计项目与明细构成
public class CalculationRule {

	public CalculationItem getTotalItem() {
		return totalItem;
	}

	public void setTotalItem(CalculationItem totalItem) {
		this.totalItem = totalItem;
	}

	public List<CalculationItem> getSubItems() {
		return subItems;
	}

	public void setSubItems(List<CalculationItem> subItems) {
		this.subItems = subItems;
	}
	
	public void addSubItem(CalculationItem subItems) {
		// If setSubItems was given null, this throws NullPointerException.
		this.subItems.add(subItems);
	}
	
	private CalculationItem totalItem;
	private List<CalculationItem> subItems = new ArrayList<CalculationItem>();
	public CalculationSection getSection() {
		return section;
	}

	public void setSection(CalculationSection section) {
		this.section = section;
	}
	//所在的分组
	private CalculationSection section;
	
	//检查合计项目和明细项目是否都是一个期间，且概念的类型、期间类型和借贷方向一致
	public boolean isCalculationExpr(){
		// Requires totalItem and every sub-item to have a mapped item; StringUtils.equals treats
		// two null period references as equal.
		String periodRef= this.totalItem.getItem().getPeriodRef();
		for(CalculationItem ci : this.getSubItems()){
			if(! StringUtils.equals(periodRef, ci.getItem().getPeriodRef())){
				return false;
			}
		}
		XbrlConcept totalConcept=this.totalItem.getItem().getXbrlConcept();
		// With no concept on the total, only the period check above applies and the rule passes.
		if(totalConcept==null) return true;
		QName totalTypeName=totalConcept.getSchemaTypeName();
		PeriodType periodType = totalConcept.getPeriodType();
		BalanceType balanceType = totalConcept.getBalance();		
		for(CalculationItem ci : this.getSubItems()){
			XbrlConcept concept=ci.getItem().getXbrlConcept();
			// Once the total has a concept, any sub-item lacking one fails the rule.
			if (concept==null) return false;
			QName typeName = concept.getSchemaTypeName() ;
			// The reference test passes two nulls at once; otherwise equals decides, so a null
			// total type against a non-null sub-item type fails.
			if(typeName != totalTypeName){
				if(totalTypeName==null || !totalTypeName.equals(typeName))
					return false;
			}
			if(periodType!=concept.getPeriodType()){
				return false;
			}
			if(balanceType!=concept.getBalance()){
				return false;
			}
		}
		return true ;
	}
}
