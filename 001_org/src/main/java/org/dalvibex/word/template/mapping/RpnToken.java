/*
 * A reverse-Polish expression token that keeps its text and element type in the base class and
 * adds operator data, a qualifier, a negation flag and a numeric constant. setDecimalConstant also
 * refreshes the double constant, so the two stay in step until setConstValue is called on its own.
 * getQualifier only reports the qualifier once the base class marks the token as qualified, and
 * setQualifier sets that mark.
 */
package org.dalvibex.word.template.mapping;

import java.math.BigDecimal;

public class RpnToken extends RpnElement
{
	
	private BigDecimal decimalConstant;

	public BigDecimal getDecimalConstant() {
		return decimalConstant;
	}

	public void setDecimalConstant(BigDecimal decimalConstant) {
		this.decimalConstant = decimalConstant;
		if (decimalConstant != null)
		{
			// A null decimal leaves the earlier double untouched, so getConstValue can still
			// return the old number.
			this.constValue = decimalConstant.doubleValue();
		}
	}
	String qualifier;
	private double constValue;

	int precedence;

	Association association;

	int opIndex;

	boolean negate2;

	public RpnToken()
	{
		// An empty-text token of element type Null that starts with opIndex -1 and association NA.
		super("");
		super.setElementType(ElementType.Null);
		qualifier = "";
		precedence = 0;
		opIndex = -1;
		association = Association.NA;
		negate2 = false;
	}

	public RpnToken(String strValue)
	{
		super(strValue);
		// Tokens built from text start as identifiers; negate2 is not assigned here and keeps the
		// field default false.
		super.setElementType(ElementType.Identifier);
		qualifier = "";
		precedence = 0;
		opIndex = -1;
		association = Association.NA;
	}

	public boolean IsOperator()
	{
		// Relies on the ElementType numbering: every type whose value is at or above Operator's
		// value counts as an operator.
		if (super.getElementType().value() >= ElementType.Operator.value())
			return true;
		return false;
	}

	/**
	 * 获取 是否负
	 * 
	 * @return
	 */
	@Override
	public boolean isNegate()
	{
		return negate2;
	}

	/**
	 * 设置 是否负
	 * 
	 * @param value
	 */
	public void setNegate(boolean value)
	{
		negate2 = value;
	}

	/**
	 * 获取 结合
	 * 
	 * @return
	 */
	public Association getAssociation()
	{
		return association;
	}

	/**
	 * 设置 结合
	 * 
	 * @param value
	 */
	public void setAssociation(Association value)
	{
		association = value;
	}

	/**
	 * 获取 优先级
	 * 
	 * @return
	 */
	public int getPrecedence()
	{
		return precedence;
	}

	/**
	 * 设置 优先级
	 * 
	 * @param value
	 */
	public void setPrecedence(int value)
	{
		precedence = value;
	}

	/**
	 * 获取 常量值
	 * 
	 * @return
	 */
	public double getConstValue()
	{
		return constValue;
	}

	/**
	 * 设置 常量值
	 * 
	 * @param value
	 */
	public void setConstValue(double value)
	{
		constValue = value;
	}

	/**
	 * 获取 操作编号
	 * 
	 * @return
	 */
	public int getOpIndex()
	{
		return opIndex;
	}

	/**
	 * 设置 操作编号
	 * 
	 * @param value
	 */
	public void setOpIndex(int value)
	{
		opIndex = value;
	}

	/**
	 * 获取 限定符
	 * 
	 * @return
	 */
	public String getQualifier()
	{
		String s = "";
		// While the base class reports the token as unqualified, this returns an empty string
		// rather than the stored qualifier.
		if (super.IsQualified())
			s = qualifier;
		return s;
	}

	public void setQualifier(String value)
	{
		qualifier = value;
		// Marks the token as qualified even for an empty value, so getQualifier then returns that
		// empty string.
		super.setQualified(true);
	}

	@Override
	public String toString()
	{
		String s = String.format("%s %s", super.getElementType(),
				super.getStrValue());
		// Appends the qualifier whenever it is non-empty, without the qualified check that
		// getQualifier makes.
		if (qualifier.length() > 0)
			s = s + ' ' + qualifier;
		return s;
	}

}
