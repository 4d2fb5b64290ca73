/*
 * Node of an indentation tree over table cells that reads its text and indent from the wrapped
 * cell. appendChild links both ways by setting the child's parent.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LevelNode {
	private final TableCell cell;

	public TableCell getCell() {
		return cell;
	}

	public int getIndent() {
		return cell.getIndent();
	}

	public String toString() {
		return cell.text;
	}

	public LevelNode(TableCell cell) {
		this.cell = cell;
	}

	// 父节点
	private LevelNode parent;

	public String getText() {
		return cell.text;
	}

	/**
	 * Writes only descendants, one per line, padded four spaces per level from childLevel. The
	 * caller writes this node's own text.
	 */
	public void toString(StringBuilder buff, int childLevel) {

		if (children == null)
			return;
		for (LevelNode child : children) {
			buff.append(StringUtils.leftPad("", childLevel * 4, ' '));
			buff.append(child.getText()).append('\n');
			child.toString(buff, childLevel + 1);
		}
	}

	public void appendChild(LevelNode childNode) {
		if (children == null)
			children = new ArrayList<LevelNode>();
		children.add(childNode);
		childNode.parent = this;
	}

	public LevelNode getParent() {
		return parent;
	}

	// 直属子节点
	private List<LevelNode> children;

	/**
	 * Null until the first child is appended.
	 */
	public List<LevelNode> getChildren() {
		return children;
	}
}
