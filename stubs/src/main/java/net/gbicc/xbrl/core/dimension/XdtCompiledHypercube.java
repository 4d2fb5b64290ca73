/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.dimension;

import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.ContextElementType;

import system.qizx.api.QName;

/**
 * A hypercube as a primary item uses it: the context element it applies to, whether it is
 * closed, and its dimensions with their usable members (null for a typed dimension).
 */
public class XdtCompiledHypercube {
	private final ContextElementType contextElement;
	private final boolean closed;
	private final Map<QName, Set<QName>> dimensions;

	public XdtCompiledHypercube(ContextElementType contextElement, boolean closed, Map<QName, Set<QName>> dimensions) {
		this.contextElement = contextElement;
		this.closed = closed;
		this.dimensions = dimensions;
	}

	public ContextElementType getContextElement() {
		return contextElement;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * 1 when the hypercube has the dimension and accepts the member (any value of a typed
	 * dimension, for which the member is null), else 0.
	 */
	public int tryDimension(QName dimension, QName member) {
		if (!dimensions.containsKey(dimension))
			return 0;
		Set<QName> members = dimensions.get(dimension);
		if (members == null)
			return 1;
		return member != null && members.contains(member) ? 1 : 0;
	}
}
