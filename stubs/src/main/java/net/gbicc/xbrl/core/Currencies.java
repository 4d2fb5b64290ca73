/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.Currency;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ISO 4217 currency codes: those the JDK knows plus codes registered by the caller.
 */
public final class Currencies {
	private static final Set<String> registered = ConcurrentHashMap.newKeySet();

	private Currencies() {
	}

	public static boolean IsValidCode(String code) {
		if (code == null || code.length() != 3)
			return false;
		if (registered.contains(code))
			return true;
		try {
			Currency.getInstance(code);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static void registerCurrencyCode(String code) {
		if (code != null)
			registered.add(code);
	}

	public static void clearRegisteredCodes() {
		registered.clear();
	}
}
