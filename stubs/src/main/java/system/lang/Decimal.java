/* Stand-in for the outside library system.lang (not served by any registry): only the members this project calls. */
package system.lang;

import java.math.BigDecimal;

/**
 * A BigDecimal parsed from text.
 */
public class Decimal extends BigDecimal {
	private static final long serialVersionUID = 1L;

	public Decimal(String text) {
		super(text);
	}

	/**
	 * The number value stands for: a BigDecimal as it is, anything else by its text (surrounding
	 * whitespace ignored); null when value is null or no number.
	 */
	public static Decimal parse(Object value) {
		if (value == null)
			return null;
		if (value instanceof Decimal)
			return (Decimal) value;
		String text = value.toString().trim();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 0x7f)
				return null;
		}
		try {
			return new Decimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public Decimal add(BigDecimal augend) {
		return new Decimal(super.add(augend).toString());
	}

	@Override
	public Decimal divide(BigDecimal divisor) {
		return new Decimal(super.divide(divisor).toString());
	}
}
