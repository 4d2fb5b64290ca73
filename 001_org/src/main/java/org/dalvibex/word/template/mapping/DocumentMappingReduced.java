/*
 * Collects preconditions in the order added, skipping duplicates by Precondition.equals. The list
 * is created on the first add, so getPreconditions returns null until then.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

public class DocumentMappingReduced {

	private List<Precondition> preconditions;

	public List<Precondition> getPreconditions() {
		return preconditions;
	}

	public void addPrecondition(Precondition cond) {
		if (preconditions == null)
			preconditions = new ArrayList<Precondition>();
		if (!preconditions.contains(cond))
			preconditions.add(cond);
	}

}
