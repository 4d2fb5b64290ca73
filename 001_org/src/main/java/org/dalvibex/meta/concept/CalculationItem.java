/*
 * Pairs a MetaConcept with its mapped item and a flag for whether it adds to the total, which
 * starts true. The period, balance, name, label and code getters all delegate to the MetaConcept,
 * so it must be set before any of them is called.
 */
package org.dalvibex.meta.concept;

import net.gbicc.xbrl.core.BalanceType;
import net.gbicc.xbrl.core.PeriodType;

import org.dalvibex.word.template.mapping.MapItemType;

/**
 * 计算配置信息，属于一条明细项目，存储项目属性，是否加项目。
 *
 */
public class CalculationItem {


	public MetaConcept getMetaConcept() {
		return metaConcept;
	}

	public void setMetaConcept(MetaConcept metaConcept) {
		this.metaConcept = metaConcept;
	}

	public boolean isPlusItem() {
		return plusItem;
	}

	public void setPlusItem(boolean plusItem) {
		this.plusItem = plusItem;
	}
	
	public PeriodType getPeriodType(){
		// Falls back to PeriodType.None, and getBalanceType below to BalanceType.None, when the
		// MetaConcept carries no XBRL concept.
		return metaConcept.getXbrlConcept() !=null ? metaConcept.getXbrlConcept().getPeriodType() : PeriodType.None;
	}
	
	public BalanceType getBalanceType(){
		return metaConcept.getXbrlConcept() !=null ? metaConcept.getXbrlConcept().getBalance() : BalanceType.None;
	}
	
	public String getConceptName(){
		return metaConcept.getConceptName();
	}

	public String getConceptLabel(){
		return metaConcept.getConceptLabel();
	}
	
	private MetaConcept metaConcept;
	
	private boolean plusItem=true;	 
	
	public MapItemType getItem() {
		return item;
	}

	public void setItem(MapItemType item) {
		this.item = item;
	}
	private MapItemType item;

	public String getConceptCode() {
		return metaConcept.getConceptCode();
	}
	
}
