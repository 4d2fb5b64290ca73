/*
 * Describes a concept in the report model: names, labels, code, type, period, balance, tuple
 * settings, row index, child concept names and an optional XbrlConcept. Period and balance prefer
 * the explicitly set string and otherwise read the XBRL concept. Several setters normalise their
 * input: conceptType drops an ItemType suffix and capitalises, conceptLabel will not overwrite a
 * label with an empty value or "0.0", and an integer code is zero-padded.
 */
package org.dalvibex.meta.concept;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表模型中概念的基本信息
 *
 */
public class MetaConcept {

	public XbrlConcept getXbrlConcept() {
		return xbrlConcept;
	}

	public List<String> getChildren() {
		return children;
	}

	public String getBalance() {
		// An explicit value wins; the XBRL balance is used only for a monetary concept that has
		// one, and otherwise the stored null or empty value is returned.
		if(!StringUtils.isEmpty(this.balance)) return balance;
		if(this.getXbrlConcept()!=null && getXbrlConcept().isMonetaryItem() && getXbrlConcept().getBalance()!=null){
			return getXbrlConcept().getBalance().toString();
		}else{
			return balance;
		}
	}
	public void setBalance(String balance) {
		this.balance = balance;
	}

	public void setXbrlConcept(XbrlConcept xbrlConcept) {
		this.xbrlConcept = xbrlConcept;
	}

	public String getPeriodType() {
		if(!StringUtils.isEmpty(this.periodType)) return periodType;
		if(getXbrlConcept()!=null){
			// Calls toString on the XBRL period type, so a present concept must report a non-null
			// period type.
			return getXbrlConcept().getPeriodType().toString();
		}else{
			return periodType;
		}
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	public String getConceptType() {
		return conceptType;
	}
	public void setConceptType(String conceptType) {
		// Example: "monetaryItemType" becomes "monetary", then "Monetary";
		// "xbrli:monetaryItemType" contains a colon and is stored unchanged.
		if(!StringUtils.isEmpty(conceptType) && !conceptType.contains(":")){//不是QName
			conceptType=StringUtils.removeEnd(conceptType, "ItemType");
			conceptType=StringUtils.capitalize(conceptType);
		}
		this.conceptType = conceptType;
	}
	public String getConceptName() {
		return conceptName;
	}
	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}
	public String getConceptLabel() {
		return conceptLabel;
	}
	//"0.0"或空标签不覆盖已有的标签
	public void setConceptLabel(String conceptLabel) {
		// Example: with label "资产" set, a later "" or "0.0" is ignored; with no label yet, even
		// "0.0" or null is stored.
		if((!StringUtils.isEmpty(conceptLabel) && !"0.0".equals(conceptLabel)) || StringUtils.isEmpty(this.conceptLabel)){
			this.conceptLabel = conceptLabel;
		}
	}
	public String getConceptCode() {
		if(this.conceptCode!=null && (this.conceptCode.length()==4 || this.conceptCode.startsWith("00"))){
			int a=2;
		}
		return conceptCode;
	}
	public void setConceptCode(String conceptCode) {
		this.conceptCode = conceptCode;
		if(this.conceptCode!=null && (this.conceptCode.length()==4 || this.conceptCode.startsWith("00"))){
			int a=2;
		}
	}
	
	

	public void setConceptCode(int code) {
		// Example: 7 becomes "0007"; 12345 stays "12345", since leftPad never truncates.
		this.conceptCode =StringUtils.leftPad(Integer.toString(code), 4, '0');
	}

	public void appendChild(String qname){
		// Empty names and duplicates are ignored, and the list is created on first add, so
		// getChildren returns null until then.
		if(StringUtils.isEmpty(qname)) return;
		
		if(children==null){
			this.children=new ArrayList<String>();
		}
		if(!this.children.contains(qname)){
			this.children.add(qname);
		}
	}
	
	
	public void appendChild(MetaConcept item){
		if(item==null) return;
		// Adds only the child's name, so a child whose name is empty adds nothing.
		this.appendChild(item.getConceptName());
	}


	private String conceptName ;
	private String conceptLabel ;
	private String conceptCode; 
	private XbrlConcept xbrlConcept;
	private String conceptType;
	private String periodType;
	private String balance;
	//会计概要中的子节点
	private List<String> children;
	//是否属于可变模型
	public boolean isConfirmTuple() {
		return confirmTuple;
	}

	public void setConfirmTuple(boolean confirmTuple) {
		this.confirmTuple = confirmTuple;
	}

	public String getEnglishLabel() {
		return englishLabel;
	}

	public void setEnglishLabel(String englishLabel) {
		this.englishLabel = englishLabel;
	}

	public String getTerseLabel() {
		return terseLabel;
	}

	public void setTerseLabel(String terseLabel) {
		this.terseLabel = terseLabel;

	}
	
	private boolean confirmTuple;
	//概念的英文标签
	private String englishLabel;
	//元素的简短标签
	private String terseLabel;


	public String getTupleModel() {
		return tupleModel;
	}

	public void setTupleModel(String tupleModel) {
		this.tupleModel = tupleModel;
	}

	private String tupleModel;

	/**
	 * 所在的行号
	 */
	public int getRowIndex() {
		return rowIndex;
	}


	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	private int rowIndex;
}
