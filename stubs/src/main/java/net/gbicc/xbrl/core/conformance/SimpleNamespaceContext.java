/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.conformance;

import system.qizx.util.NamespaceContext;
import system.xml.XmlNameTable;

/**
 * A namespace context for evaluating conformance-suite expressions: the mappings added to it.
 */
public class SimpleNamespaceContext extends NamespaceContext {
	/**
	 * A context over the name table (which may be null).
	 */
	public SimpleNamespaceContext(XmlNameTable nameTable) {
	}
}
