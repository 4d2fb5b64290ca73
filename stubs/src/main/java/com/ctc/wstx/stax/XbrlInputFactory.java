/* Stand-in for an outside extra of the library com.ctc.wstx (not served by any registry): only the members this project calls. */
package com.ctc.wstx.stax;

import javax.xml.stream.XMLInputFactory;

import org.codehaus.stax2.XMLInputFactory2;

/**
 * Woodstox input factory set up for XBRL documents: namespace aware, names and namespace URIs
 * interned (so they compare with ==), and no DTD processing, so no external entity is fetched.
 */
public class XbrlInputFactory extends WstxInputFactory {
	public XbrlInputFactory() {
		super();
		setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		setProperty(XMLInputFactory2.P_INTERN_NAMES, Boolean.TRUE);
		setProperty(XMLInputFactory2.P_INTERN_NS_URIS, Boolean.TRUE);
		setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}
}
