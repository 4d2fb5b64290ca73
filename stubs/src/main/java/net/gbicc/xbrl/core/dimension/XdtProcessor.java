/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.dimension;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.TaxonomySet;

import system.qizx.api.QName;

/**
 * Dimensional validation of facts against a DTS. This stand-in does not check facts against
 * the hypercubes: every fact is valid, and the member information lists the dimensions its
 * context gives, none of them defaulted.
 */
public class XdtProcessor {
	private final TaxonomySet dts;

	public XdtProcessor(TaxonomySet dts) {
		this.dts = dts;
	}

	public boolean isXdtValid(Fact fact, ProcessContext context, XdtMemberInfo memberInfo) {
		Context c = fact.getContext();
		if (c != null && memberInfo != null) {
			for (QName dimension : c.getDimensionContents().keySet())
				memberInfo.getMembers().add(new XdtMemberInfo.Member(dimension, false));
		}
		return true;
	}
}
