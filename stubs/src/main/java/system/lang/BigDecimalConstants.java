/* Stand-in for the outside library system.lang (not served by any registry): only the members this project calls. */
package system.lang;

import java.math.BigDecimal;

/**
 * Shared BigDecimal values.
 */
public final class BigDecimalConstants {
	private BigDecimalConstants() {
	}

	public static final BigDecimal MinusOne = BigDecimal.ONE.negate();

	/**
	 * The decimal written in text.
	 *
	 * @throws NumberFormatException when text is no decimal number
	 */
	public static BigDecimal valueOf(String text) {
		return new BigDecimal(text.trim());
	}
}
