/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * Content type of an item concept, named after the XBRL item type it is or derives from.
 * value() is the code XbrlConcept.getContentType() returns.
 */
public enum ConceptType {
	None(0, null), StringItem(1, "stringItemType"), BooleanItem(2, "booleanItemType"),
	DecimalItem(3, "decimalItemType"), IntegerItem(4, "integerItemType"),
	MonetaryItem(5, "monetaryItemType"), SharesItem(6, "sharesItemType"), PureItem(7, "pureItemType"),
	DateItem(8, "dateItemType"), DateTimeItem(9, "dateTimeItemType"), TimeItem(10, "timeItemType"),
	GYearItem(11, "gYearItemType");

	private final int value;
	private final String typeName;

	ConceptType(int value, String typeName) {
		this.value = value;
		this.typeName = typeName;
	}

	public int value() {
		return value;
	}

	/**
	 * Local name of the item type, e.g. "dateItemType"; null for None.
	 */
	String typeName() {
		return typeName;
	}

	/**
	 * The content type whose item type has this local name; None when there is none.
	 */
	static ConceptType ofTypeName(String localName) {
		if (localName != null) {
			for (ConceptType t : values()) {
				if (localName.equals(t.typeName))
					return t;
			}
		}
		return None;
	}
}
