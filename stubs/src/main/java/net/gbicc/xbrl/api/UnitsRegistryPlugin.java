/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.api;

import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.TaxonomySet;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

/**
 * The units an item type takes, after the units registry: pure and percent items take
 * xbrli:pure, shares items xbrli:shares, monetary items the currency, per-share items the
 * currency per share. Other types get null.
 */
public class UnitsRegistryPlugin {
	private static final QName PERCENT_ITEM_TYPE = IQName.get(QNameConstants.NUM, "percentItemType");

	/**
	 * The measures for items of the given schema type; the currency is an ISO 4217 code, CNY
	 * when null. The DTS is the one the item type is declared in.
	 */
	public UnitMeasures getMeasures(TaxonomySet dts, QName itemType, String currency) {
		QName money = IQName.get(QNameConstants.ISO4217, currency == null ? "CNY" : currency);
		if (QNameConstants.pureItemType.equals(itemType) || PERCENT_ITEM_TYPE.equals(itemType))
			return new UnitMeasures(new QName[] { QNameConstants.pure }, null);
		if (QNameConstants.sharesItemType.equals(itemType))
			return new UnitMeasures(new QName[] { QNameConstants.shares }, null);
		if (QNameConstants.monetaryItemType.equals(itemType))
			return new UnitMeasures(new QName[] { money }, null);
		if (QNameConstants.numPerShareItemType.equals(itemType))
			return new UnitMeasures(new QName[] { money }, new QName[] { QNameConstants.shares });
		return null;
	}
}
