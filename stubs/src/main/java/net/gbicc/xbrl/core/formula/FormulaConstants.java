/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import net.gbicc.xbrl.core.QNameConstants;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * Namespaces and helpers of XBRL Formula.
 */
public class FormulaConstants {
	/** The namespace of the general filter. */
	public static final String GF = "http://dalvibex.org/2008/filter/general";
	/** The namespace of assertion sets. */
	public static final String VALIDATION = "http://dalvibex.org/2008/validation";

	/**
	 * True when the code is an error of the formula specifications: their error namespaces
	 * (formula, variable, assertion, filter and function errors) end in "/error".
	 */
	public static boolean isFormulaError(QName code) {
		if (code == null)
			return false;
		String ns = code.getNamespaceURI();
		return ns.startsWith("http://dalvibex.org/20") && ns.endsWith("/error");
	}

	/**
	 * The typed node for an element of the formula namespaces (parameters, variables, filters,
	 * assertions, assertion sets, messages and their arcs), or null for any other element. Node
	 * factories of linkbase documents call it.
	 */
	public static XdmElement createElement(String prefix, String localName, String namespaceURI, XdmDocument doc) {
		if (QNameConstants.VARIABLE.equals(namespaceURI)) {
			switch (localName) {
			case "parameter":
				return new Parameter(prefix, localName, namespaceURI, doc);
			case "factVariable":
				return new FactVariable(prefix, localName, namespaceURI, doc);
			case "generalVariable":
				return new GeneralVariable(prefix, localName, namespaceURI, doc);
			case "precondition":
				return new Precondition(prefix, localName, namespaceURI, doc);
			case "variableArc":
				return new VariableArc(prefix, localName, namespaceURI, doc);
			case "variableFilterArc":
				return new VariableFilterArc(prefix, localName, namespaceURI, doc);
			default:
				return null;
			}
		}
		if (QNameConstants.VA.equals(namespaceURI) && "valueAssertion".equals(localName))
			return new ValueAssertion(prefix, localName, namespaceURI, doc);
		if (VALIDATION.equals(namespaceURI) && "assertionSet".equals(localName))
			return new AssertionSet(prefix, localName, namespaceURI, doc);
		if (QNameConstants.MSG.equals(namespaceURI) && "message".equals(localName))
			return new GenericMessage(prefix, localName, namespaceURI, doc);
		if (QNameConstants.CF.equals(namespaceURI))
			return "conceptName".equals(localName) ? new ConceptName(prefix, localName, namespaceURI, doc)
					: new Filter(prefix, localName, namespaceURI, doc);
		if (QNameConstants.PF.equals(namespaceURI))
			return "period".equals(localName) ? new Period(prefix, localName, namespaceURI, doc)
					: new Filter(prefix, localName, namespaceURI, doc);
		if (QNameConstants.SSF.equals(namespaceURI))
			return "segment".equals(localName) ? new SegmentFilter(prefix, localName, namespaceURI, doc)
					: new ScenarioFilter(prefix, localName, namespaceURI, doc);
		if (GF.equals(namespaceURI))
			return new General(prefix, localName, namespaceURI, doc);
		if (QNameConstants.ACF.equals(namespaceURI) && "aspectCover".equals(localName))
			return new Filter(prefix, localName, namespaceURI, doc);
		return null;
	}

	/**
	 * The QName a prefixed name stands for at the element; null for no name or an undeclared
	 * prefix.
	 */
	static QName resolve(XdmElement at, String prefixedName) {
		if (prefixedName == null || prefixedName.trim().isEmpty())
			return null;
		String name = prefixedName.trim();
		int colon = name.indexOf(':');
		String ns = at.getNamespaceUri(colon < 0 ? "" : name.substring(0, colon));
		if (ns == null && colon >= 0)
			return null;
		return IQName.get(ns == null ? "" : ns, name.substring(colon + 1));
	}
}
