/*
 * An operator element of a reverse-Polish expression, built from an RpnToken whose precedence and
 * association it copies once at construction. Its operator type and group are set later through
 * setters. For conditional operators it also holds a jump target index, which toString appends to
 * the element type and text.
 */
package org.dalvibex.word.template.mapping;

public class RpnOperator extends RpnElement
{
	OperatorType opType;
	OperatorGroup opGroup;
	Association association;
	int precedence;
	// Goto RPNToken's index, when OpGroup==Conditional
	int condGoto;

	RpnOperator(RpnToken t)
	{
		super(t);
		// The int is copied, so later changes to the token's precedence are not seen here;
		// IsMonadic depends on this copied value.
		precedence = t.getPrecedence();
		association = t.getAssociation();
	}

	public boolean IsMonadic()
	{
		// Only a precedence of exactly 16 counts as monadic; any other value, including the 0 that
		// RpnToken's constructors set, gives false.
		if (precedence == 16)
			return true;
		return false;
	}

	public OperatorType getOpType()
	{
		return opType;
	}

	public void setOpType(OperatorType value)
	{
		opType = value;
	}

	public OperatorGroup getOpGroup()
	{
		return opGroup;
	}

	public void setOpGroup(OperatorGroup value)
	{
		opGroup = value;
	}

	public int getCondGoto()
	{
		return condGoto;
	}

	public void setCondGoto(int value)
	{
		condGoto = value;
	}

	public Association getAssociation()
	{
		return association;
	}

	@Override
	public String toString()
	{
		String s = String.format("%s %s", super.getElementType(),
				super.getStrValue());
		// Only conditional operators show their target, e.g. a conditional with condGoto 5 prints
		// as element type, text, then 5.
		if (opGroup == OperatorGroup.Conditional)
		{
			s = s + " " + condGoto;
		}

		return s;
	}

	// Negate the operator, for CMP_* only
	public void Negate()
	{
		// Replaces a comparison with its complement, e.g. CompGreater becomes CompLessThanEqual;
		// types not listed stay unchanged.
		switch (opType)
		{
		case CompEqual:
			opType = OperatorType.CompNotEqual;
			break;
		case CompNotEqual:
			opType = OperatorType.CompEqual;
			break;
		case CompGreater:
			opType = OperatorType.CompLessThanEqual;
			break;
		case CompGreaterEqual:
			opType = OperatorType.CompLessThan;
			break;
		case CompLessThan:
			opType = OperatorType.CompGreaterEqual;
			break;
		case CompLessThanEqual:
			opType = OperatorType.CompGreater;
			break;
		default:
			break;
		}
	}

}
