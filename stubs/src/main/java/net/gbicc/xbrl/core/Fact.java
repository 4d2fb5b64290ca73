/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * A fact of an instance: an item (with contextRef, unitRef, decimals, xsi:nil) or a tuple
 * holding other facts.
 */
public class Fact extends XdmElement {
	private static final long serialVersionUID = 1L;
	private Object tag;

	public Fact(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	/**
	 * A free value the caller attaches to the fact.
	 */
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public String getId() {
		return getAttributeValue("id");
	}

	public void setId(String id) {
		setAttribute("id", id);
	}

	public String getContextRef() {
		return getAttributeValue("contextRef");
	}

	public void setContextRef(String id) {
		setAttribute("contextRef", id);
	}

	public String getUnitRef() {
		return getAttributeValue("unitRef");
	}

	public void setUnitRef(String id) {
		setAttribute("unitRef", id);
	}

	public String getDecimals() {
		return getAttributeValue("decimals");
	}

	public void setDecimals(String value) {
		setAttribute("decimals", value);
	}

	public void setPrecision(String value) {
		setAttribute("precision", value);
	}

	public boolean isNil() {
		String nil = getAttributeValue("nil", QNameConstants.XSI);
		return "true".equals(nil) || "1".equals(nil);
	}

	/**
	 * Sets or removes xsi:nil; a nil fact has no content.
	 */
	public void setNil(boolean nil) {
		if (nil) {
			XbrlInstance instance = getInstance();
			if (instance != null && instance.getPrefixOfNamespace(QNameConstants.XSI) == null)
				instance.declareNamespace("xsi", QNameConstants.XSI);
			removeAll();
			setAttribute(XbrlDocument.xsiNil(), "true");
		} else {
			removeAttributeNode("nil", QNameConstants.XSI);
		}
	}

	/**
	 * The instance (document element) the fact is in, when it is rooted in one.
	 */
	XbrlInstance getInstance() {
		XdmDocument doc = getOwnerDocument();
		XdmElement root = doc == null ? null : doc.getDocumentElement();
		return root instanceof XbrlInstance ? (XbrlInstance) root : null;
	}

	public TaxonomySet getOwnerDTS() {
		XbrlInstance instance = getInstance();
		return instance == null ? null : instance.getOwnerDTS();
	}

	/**
	 * The concept declaring this fact in the instance's DTS, or null.
	 */
	public XbrlConcept getConcept() {
		TaxonomySet dts = getOwnerDTS();
		return dts == null ? null : dts.getConcept(getNodeName());
	}

	public Context getContext() {
		XbrlInstance instance = getInstance();
		String ref = getContextRef();
		return instance == null || ref == null ? null : instance.getContext(ref);
	}

	public Unit getUnit() {
		XbrlInstance instance = getInstance();
		String ref = getUnitRef();
		return instance == null || ref == null ? null : instance.getUnit(ref);
	}

	/**
	 * A tuple by its concept; without a concept, a fact with element children and no contextRef.
	 */
	public boolean isTuple() {
		XbrlConcept c = getConcept();
		if (c != null)
			return c.isTuple();
		return getContextRef() == null && elements().length > 0;
	}

	public boolean isItem() {
		return !isTuple();
	}

	/**
	 * A numeric item not a fraction.
	 */
	public boolean isSimpleNumeric() {
		XbrlConcept c = getConcept();
		return c != null ? c.isSimpleNumeric() : getUnitRef() != null;
	}

	/**
	 * The child facts of a tuple.
	 */
	public List<Fact> getFacts() {
		List<Fact> list = new ArrayList<Fact>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact)
				list.add((Fact) n);
		}
		return list;
	}

	/**
	 * The child facts of a tuple with that name.
	 */
	public List<Fact> getFacts(QName name) {
		List<Fact> list = new ArrayList<Fact>();
		for (Fact f : getFacts()) {
			if (f.getNodeName().equals(name))
				list.add(f);
		}
		return list;
	}

	/**
	 * The first child fact with that name, or null.
	 */
	public Fact getSingleFact(QName name) {
		List<Fact> list = getFacts(name);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The value as a number; null when nil or not a number.
	 */
	public BigDecimal getDecimal() {
		if (isNil())
			return null;
		try {
			return new BigDecimal(getInnerText().trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Decimals as written, or inferred from precision; Integer.MAX_VALUE for INF or none.
	 */
	public int inferredDecimals() {
		String d = getDecimals();
		if (d != null) {
			d = d.trim();
			if ("INF".equals(d))
				return Integer.MAX_VALUE;
			try {
				return Integer.parseInt(d);
			} catch (NumberFormatException e) {
				return Integer.MAX_VALUE;
			}
		}
		String p = getAttributeValue("precision");
		BigDecimal v = getDecimal();
		if (p == null || "INF".equals(p.trim()) || v == null)
			return Integer.MAX_VALUE;
		try {
			int precision = Integer.parseInt(p.trim());
			if (v.signum() == 0)
				return Integer.MAX_VALUE;
			int magnitude = v.precision() - v.scale();
			return precision - magnitude;
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Precision as written, or inferred from decimals; Integer.MAX_VALUE for INF.
	 */
	public int inferredPrecision() {
		String p = getAttributeValue("precision");
		if (p != null) {
			try {
				return Integer.parseInt(p.trim());
			} catch (NumberFormatException e) {
				return Integer.MAX_VALUE;
			}
		}
		int decimals = inferredDecimals();
		BigDecimal v = getDecimal();
		if (decimals == Integer.MAX_VALUE || v == null)
			return Integer.MAX_VALUE;
		if (v.signum() == 0)
			return 0;
		return Math.max(0, v.precision() - v.scale() + decimals);
	}

	/**
	 * The value rounded to its decimals; null when nil or not a number.
	 */
	public BigDecimal getDecimalRoundedValue() {
		BigDecimal v = getDecimal();
		int d = inferredDecimals();
		if (v == null || d == Integer.MAX_VALUE)
			return v;
		return v.setScale(d, RoundingMode.HALF_UP);
	}

	/**
	 * A number written as text rounded half up to that many decimals (text as it is when it is
	 * no number or decimals is Integer.MAX_VALUE); null for null.
	 */
	public static String getDecimalRoundedValue(String value, int decimals) {
		if (value == null)
			return null;
		try {
			BigDecimal v = new BigDecimal(value.trim());
			return decimals == Integer.MAX_VALUE ? v.toPlainString() : v.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/**
	 * Unit-equal: both without unit, or s-equal units.
	 */
	public boolean UEqual(Fact other) {
		Unit a = getUnit(), b = other == null ? null : other.getUnit();
		if (a == null || b == null)
			return a == b && other != null;
		return a.SEqual(b);
	}

	/**
	 * Context-equal: the same context or equal contexts.
	 */
	public boolean CEqual(Fact other) {
		if (other == null)
			return false;
		if (Objects.equals(getContextRef(), other.getContextRef()))
			return true;
		Context a = getContext(), b = other.getContext();
		return a != null && a.XdtEqual2(b);
	}

	/**
	 * Same name, equal contexts and units.
	 */
	public boolean XdtEqual(Fact other) {
		return other != null && getNodeName().equals(other.getNodeName()) && CEqual(other) && UEqual(other);
	}

	/**
	 * XdtEqual under the same parent.
	 */
	public boolean XdtEqual2(Fact other) {
		return XdtEqual(other) && other.getParent() == getParent();
	}

	/**
	 * Structure-equal: same name, equal contexts and units and equal values.
	 */
	public boolean SEqual2(Fact other) {
		return XdtEqual(other) && VEqual(other);
	}

	/**
	 * Value-equal: numbers by value (rounded), other values by trimmed text.
	 */
	public boolean VEqual(Fact other) {
		if (other == null)
			return false;
		if (isNil() || other.isNil())
			return isNil() && other.isNil();
		BigDecimal a = getDecimalRoundedValue(), b = other.getDecimalRoundedValue();
		if (a != null && b != null)
			return a.compareTo(b) == 0;
		return Objects.equals(text(this), text(other));
	}

	private static String text(Fact f) {
		String s = f.getInnerText();
		return s == null ? "" : s.trim();
	}

	/**
	 * A duplicate (same name, context and unit) under another parent.
	 */
	public boolean isDuplicateExceptParent(Fact other, boolean compareValue) {
		return other != null && other != this && XdtEqual(other) && (!compareValue || VEqual(other));
	}

	/**
	 * An XPointer to the fact: #id, or element() steps from the root.
	 */
	public String getXpointer() {
		String id = getId();
		if (id != null && !id.isEmpty())
			return "#" + id;
		StringBuilder sb = new StringBuilder();
		XdmElement e = this;
		while (e != null && e.getParent() != null) {
			int index = 1;
			for (XdmNode n = e.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
				if (n.isElement())
					index++;
			}
			sb.insert(0, "/" + index);
			e = e.getParent();
		}
		return "#element(/1" + sb + ")";
	}
}
