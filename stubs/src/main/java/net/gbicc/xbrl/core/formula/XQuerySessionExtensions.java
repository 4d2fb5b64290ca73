/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.gbicc.xbrl.core.TaxonomySet;

import system.qizx.api.XQuerySession;

/**
 * The DTS an XQuery session works against, for the XBRL functions it calls.
 */
public class XQuerySessionExtensions {
	private static final Map<XQuerySession, TaxonomySet> DTS = Collections
			.synchronizedMap(new WeakHashMap<XQuerySession, TaxonomySet>());

	public static void setDTS(XQuerySession session, TaxonomySet dts) {
		DTS.put(session, dts);
	}
}
