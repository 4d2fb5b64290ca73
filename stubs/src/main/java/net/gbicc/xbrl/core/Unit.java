/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * xbrli:unit: measures, or a divide of numerator and denominator measures.
 */
public class Unit extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Unit(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getId() {
		return getAttributeValue("id");
	}

	public void setId(String id) {
		setAttribute("id", id);
	}

	public Measure createMeasure() {
		return (Measure) XbrlDocument.create(this, "measure");
	}

	public Divide createDivide() {
		return (Divide) XbrlDocument.create(this, "divide");
	}

	/**
	 * The measures of the unit, or of its numerator when it is a divide.
	 */
	public QName[] getNumeratorMeasures() {
		Divide divide = XbrlDocument.child(this, Divide.class);
		if (divide == null)
			return measures(this);
		UnitNumerator n = XbrlDocument.child(divide, UnitNumerator.class);
		return n == null ? new QName[0] : measures(n);
	}

	/**
	 * The measures of the denominator; empty when the unit is no divide.
	 */
	public QName[] getDenominatorMeasures() {
		Divide divide = XbrlDocument.child(this, Divide.class);
		if (divide == null)
			return new QName[0];
		UnitDenominator d = XbrlDocument.child(divide, UnitDenominator.class);
		return d == null ? new QName[0] : measures(d);
	}

	private static QName[] measures(XdmElement parent) {
		List<QName> list = new ArrayList<QName>();
		for (XdmElement e : parent.elements()) {
			if (e instanceof Measure) {
				QName q = XbrlDocument.resolveQName(e, e.getInnerText());
				if (q != null)
					list.add(q);
			}
		}
		QName[] result = list.toArray(new QName[list.size()]);
		Arrays.sort(result, (a, b) -> a.toString().compareTo(b.toString()));
		return result;
	}

	/**
	 * Structure-equal (XBRL 2.1 s-equal of units): the same numerator and denominator measures.
	 */
	public boolean SEqual(Unit other) {
		if (other == null)
			return false;
		return Arrays.equals(getNumeratorMeasures(), other.getNumeratorMeasures())
				&& Arrays.equals(getDenominatorMeasures(), other.getDenominatorMeasures());
	}

	/**
	 * A hash that agrees with SEqual.
	 */
	public int computeHashCode() {
		return Arrays.hashCode(getNumeratorMeasures()) * 31 + Arrays.hashCode(getDenominatorMeasures());
	}

	/**
	 * Prepares the unit for use after it was built; the stand-in has nothing to compute.
	 */
	public void process(ProcessContext context) {
	}
}
