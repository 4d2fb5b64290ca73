/*
 * A read-only view over a ComplexRule that is created with each instance. No setter replaces the
 * wrapped rule, so every getter reads that same default-built object.
 */
package org.dalvibex.word.template.mapping;

import java.math.BigDecimal;

//校验规则的信息
public class RuleInfo {

	private ComplexRule complexRule=new ComplexRule();


	public String getTitle (){
		return complexRule.Title;
	}

	public String getPrimaryItem()
	{

		// A null parent throws NullPointerException here.
		return complexRule.parent.toString();

	}
	public PrimaryItemCmp getPrimaryCmp()
	{
		return complexRule.getComparator();
	}
	public RadiusType getRadiusType(){
		return complexRule.radiusType;
	}
	public BigDecimal getAcceptanceRadius (){
		return complexRule.acceptanceRadius;
	}
	//错误级别
	public ErrorLevel getLevel(){
		return complexRule.errorLevel;
	}

	public boolean IsGeneralRule(){

		return complexRule.isGeneral();

	}

	//是否禁用
	public boolean isDisabled(){

		return complexRule.isDisabled();

	}


}
