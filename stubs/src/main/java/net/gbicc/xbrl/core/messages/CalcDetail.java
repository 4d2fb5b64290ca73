/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.messages;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.Fact;

/**
 * Details of a calculation or value assertion result: the assertion, the target fact, the
 * primary item and the contributing facts.
 */
public class CalcDetail {
	private String assertionId;
	private String variableName;
	private Fact target;
	private Contribution primaryItem;
	private final List<Contribution> childFacts = new ArrayList<Contribution>();

	/**
	 * One fact taking part in the result, bound to a variable.
	 */
	public static class Contribution {
		private final Fact fact;
		private final String variableName;
		private final String value2;

		public Contribution(Fact fact, String variableName, String value2) {
			this.fact = fact;
			this.variableName = variableName;
			this.value2 = value2;
		}

		public Fact getFact() {
			return fact;
		}

		public String getVariableName() {
			return variableName;
		}

		/**
		 * The value the fact took part with, as text.
		 */
		public String getValue2() {
			return value2;
		}
	}

	public String getAssertionId() {
		return assertionId;
	}

	public String getVariableName() {
		return variableName;
	}

	public Fact getTarget() {
		return target;
	}

	public Contribution getPrimaryItem() {
		return primaryItem;
	}

	public List<Contribution> getChildFacts() {
		return childFacts;
	}

	/**
	 * Drops the facts the detail holds.
	 */
	public void clear() {
		target = null;
		primaryItem = null;
		childFacts.clear();
	}
}
