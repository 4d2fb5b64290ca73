/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.XbrlConcept;

import system.qizx.api.QName;

/**
 * A dimensional relationship set: the hypercubes each primary item has.
 */
public class XdtDRS {
	private final Map<QName, List<XdtCompiledHypercube>> hypercubes = new HashMap<QName, List<XdtCompiledHypercube>>();

	public void addHypercube(QName primaryItem, XdtCompiledHypercube hypercube) {
		hypercubes.computeIfAbsent(primaryItem, k -> new ArrayList<XdtCompiledHypercube>()).add(hypercube);
	}

	/**
	 * The hypercubes of the concept, or null when it has none here.
	 */
	public XdtCompiledHypercube[] tryGetHypercubes(XbrlConcept concept) {
		List<XdtCompiledHypercube> list = concept == null ? null : hypercubes.get(concept.getQName());
		return list == null ? null : list.toArray(new XdtCompiledHypercube[list.size()]);
	}
}
