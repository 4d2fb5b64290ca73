/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

import system.qizx.xdm.XdmDocument;

/**
 * cf:conceptName: a filter on fixed concept names (cf:concept/cf:qname children).
 */
public class ConceptName extends Filter {
	private static final long serialVersionUID = 1L;

	public ConceptName(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	/**
	 * The concept names given as cf:qname text, resolved at their element; null when there are
	 * none.
	 */
	public QName[] getFixedConceptNames() {
		List<QName> names = new ArrayList<QName>();
		for (XdmElement concept : elements()) {
			for (XdmElement qname : concept.elements()) {
				if ("qname".equals(qname.getLocalName())) {
					QName name = FormulaConstants.resolve(qname, qname.getInnerText());
					if (name != null)
						names.add(name);
				}
			}
		}
		return names.isEmpty() ? null : names.toArray(new QName[names.size()]);
	}
}
