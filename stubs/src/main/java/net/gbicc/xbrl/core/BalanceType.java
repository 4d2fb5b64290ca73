/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * The xbrli:balance of a monetary concept.
 */
public enum BalanceType {
	None, Debit, Credit;

	public static BalanceType tryParse(String text) {
		if ("debit".equalsIgnoreCase(text))
			return Debit;
		if ("credit".equalsIgnoreCase(text))
			return Credit;
		return None;
	}
}
