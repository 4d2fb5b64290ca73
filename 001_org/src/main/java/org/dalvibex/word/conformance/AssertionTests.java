/*
 * Element holding one assertion's expected outcome, exposed through IAssertionResult. setAttribute
 * reads assertionID, countSatisfied and countNotSatisfied from the start tag and passes any other
 * attribute to the base class for namespace handling.
 */
package org.dalvibex.word.conformance;

import net.gbicc.xbrl.core.formula.IAssertionResult;

public class AssertionTests extends AbstractElement implements
		IAssertionResult {
	private String assertionId;
	int countSatisfied;
	int countNotSatisfied;

	@Override
	public String getAssertionID() {
		return assertionId;
	}

	@Override
	public int getCountSatisfied() {
		return countSatisfied;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		sb.append("assertionID:").append(assertionId);
		sb.append(", countSatisfied:").append(countSatisfied);
		sb.append(", countNotSatisfied:").append(countNotSatisfied);
		sb.append("}");
		return sb.toString();
	}

	@Override
	protected void setAttribute(String nsURI, String qualifiedName,
			String localName, String value) {
		// A count that does not parse as an integer, including a null value, has its exception
		// printed and keeps its previous value, which is 0 if never set.
		try {
			if ("assertionID".equals(localName)) {
				assertionId = value;
			} else if ("countSatisfied".equals(localName)) {
				countSatisfied = Integer.parseInt(value);
			} else if ("countNotSatisfied".equals(localName)) {
				countNotSatisfied = Integer.parseInt(value);
			} else {
				super.setAttribute(nsURI, qualifiedName, localName, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The setters let the counts be changed after parsing without going through attributes.
	 */
	public void setCountSatisfied(int count) {
		this.countSatisfied = count;
	}

	@Override
	public int getCountNotSatisfied() {
		return countNotSatisfied;
	}

	public void setCountNotSatisfied(int count) {
		this.countNotSatisfied = count;
	}
}
