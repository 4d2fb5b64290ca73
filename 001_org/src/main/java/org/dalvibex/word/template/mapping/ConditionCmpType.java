/*
 * Turns a textual comparison operator into one of these constants. The text is normalized first,
 * so spacing does not affect the match. Each constant stores its operator text and a flag that
 * isCheckUnsatisfied reports.
 */
package org.dalvibex.word.template.mapping;

import org.apache.commons.lang3.StringUtils;

public enum ConditionCmpType {

	None(""),

	In("in"),

	NotIn("not in"),

	In2("in2", true),

	NotIn2("not in2", true),

	Gt("gt"), Gt2("gt2", true);

	private final boolean checkTwoSide;

	public boolean isCheckUnsatisfied() {
		return checkTwoSide;
	}

	private String[] op;

	private ConditionCmpType(String op) {
		this.op = new String[] { op };
		checkTwoSide = false;
	}

	private ConditionCmpType(String op, boolean checkTwoSide) {
		this.op = new String[] { op };
		this.checkTwoSide = checkTwoSide;
	}

	/**
	 * Drops leading and trailing whitespace and turns each inner run of whitespace into one space,
	 * so "  not \t in " becomes "not in". A null value throws NullPointerException.
	 */
	static String normalize(String value) {
		StringBuilder sb = new StringBuilder();
		boolean ws = false;
		for (int i = 0, len = value.length(); i < len; i++) {
			char ch = value.charAt(i);
			if (Character.isWhitespace(ch)) {
				if (sb.length() > 0) {
					ws = true;
				}
			} else {
				if (ws) {
					if (sb.charAt(sb.length() - 1) != ' ')
						sb.append(' ');
					ws = false;
				}
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static ConditionCmpType parse(String op) {
		op = normalize(op);
		// Matching is exact and case-sensitive after normalizing. Any unmatched text, including
		// the empty string, gives None.
		if (NotIn.matchOperator(op)) {
			return ConditionCmpType.NotIn;
		}
		if (In.matchOperator(op)) {
			return ConditionCmpType.In;
		}
		if (In2.matchOperator(op)) {
			return ConditionCmpType.In2;
		}
		if (NotIn2.matchOperator(op)) {
			return ConditionCmpType.NotIn2;
		}
		return None;
	}

	private boolean matchOperator(String op) {
		for (String str : this.op) {
			if (StringUtils.equals(str, op)) {
				return true;
			}
		}
		return false;
	}
}
