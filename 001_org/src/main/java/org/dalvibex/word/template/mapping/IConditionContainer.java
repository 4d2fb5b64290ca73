/*
 * Exposes a node's precondition list and lets one more be added.
 */
package org.dalvibex.word.template.mapping;

import java.util.List;

public interface IConditionContainer
{
	/**
	 映射的前置条件列表。
	*/
	List<Precondition> getPreconditions();
	void addPrecondition(Precondition value);
}
