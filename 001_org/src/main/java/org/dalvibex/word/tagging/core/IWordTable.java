/*
 * Contract for objects exposing a WdTable and a settable outline header node.
 */
package org.dalvibex.word.tagging.core;

import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.WdTable;

public interface IWordTable {
	public OutlineNode getHeaderNode();

	public void setHeaderNode(OutlineNode value);

	public WdTable getTable();
}
