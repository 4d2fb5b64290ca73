/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import system.qizx.xdm.XdmDocument;

/**
 * ssf:scenario: a filter on the scenario by its test expression.
 */
public class ScenarioFilter extends Filter {
	private static final long serialVersionUID = 1L;

	public ScenarioFilter(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}
}
