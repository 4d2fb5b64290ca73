/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.api;

import java.util.Arrays;
import java.util.HashSet;

import net.gbicc.xbrl.core.Unit;

import system.qizx.api.QName;

/**
 * The measures of a unit: numerators and denominators (empty when the unit is not a ratio).
 */
public class UnitMeasures {
	private static final QName[] NONE = new QName[0];

	private final QName[] numeratorMeasures;
	private final QName[] denominatorMeasures;

	public UnitMeasures(QName[] numeratorMeasures, QName[] denominatorMeasures) {
		this.numeratorMeasures = numeratorMeasures == null ? NONE : numeratorMeasures;
		this.denominatorMeasures = denominatorMeasures == null ? NONE : denominatorMeasures;
	}

	public QName[] getNumeratorMeasures() {
		return numeratorMeasures;
	}

	public QName[] getDenominatorMeasures() {
		return denominatorMeasures;
	}

	/**
	 * True when the unit has the same numerator and denominator measures, in any order.
	 */
	public boolean isEquals(Unit unit) {
		return unit != null && sameSet(numeratorMeasures, unit.getNumeratorMeasures())
				&& sameSet(denominatorMeasures, unit.getDenominatorMeasures());
	}

	private static boolean sameSet(QName[] a, QName[] b) {
		return new HashSet<QName>(Arrays.asList(a)).equals(new HashSet<QName>(Arrays.asList(b == null ? NONE : b)));
	}
}
