/*
 * Builds a forest of LevelNode objects from the first-column cells of a ConceptTagger's rows,
 * placing each row by its indent. build evens out indents per list format and attaches each row
 * under the latest earlier row at least 50 units shallower, recording nodes in builtNodes in row
 * order. getKeyTexts then searches builtNodes to find which ancestor texts tell rows of equal text
 * apart.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LevelTree {
	private final List<LevelNode> nodes = new ArrayList<LevelNode>();

	public void appendChild(LevelNode childNode) {
		nodes.add(childNode);
	}

	public LevelTree(ConceptTagger matrix) {
		build(matrix);
	}

	private List<LevelNode> builtNodes;

	// 从后向前查找缩进比给定缩进至少小一级的节点
	private LevelNode findNodeBeforeIndent(int indent) {
		for (int i = builtNodes.size() - 1; i > -1; i--) {
			LevelNode node = builtNodes.get(i);
			// For indent 100, a node qualifies only with indent 50 or less, and the latest such
			// row wins.
			if (node.getIndent() < indent - 49)
				return node;
		}
		return null;
	}

	public LevelTree build(ConceptTagger matrix) {
		List<String> lc = matrix.getListFormats();// 层级块标签
		// 统计每一层的行缩进
		int[] listLevels = new int[lc.size()];
		int rowCount = matrix.rows.length;
		builtNodes = new ArrayList<LevelNode>(rowCount);
		for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
			TableCell cell = matrix.rows[rowIdx].cells[0];
			if (cell != null && !StringUtils.isEmpty(cell.text)) {
				int indent = cell != null ? cell.getIndent() : 0;
				String listFormat = matrix.rows[rowIdx].name;
				if (!StringUtils.isEmpty(listFormat)) {
					int listIdx = lc.indexOf(listFormat);// 当前层次在List层级中索引
					if (listIdx != -1 && listIdx < listLevels.length) {
						// listLevels holds each format level's fixed indent, 0 meaning unset.
						// Suppose level 0 is first at 0 and level 1 first at 80: the delta is
						// within 100, so the cell becomes 50 and 50 is recorded. A later level-1
						// row at 120 is snapped to 50. A first level-1 row at 200 keeps 200, and
						// one shallower than level 0 records nothing.
						if (listLevels[listIdx] == 0) {
							// 如果之前没有值,赋值，否则用原有的
							if (listIdx == 0) {// 如果首项
								listLevels[listIdx] = indent;
							} else if (listLevels[listIdx - 1] <= indent) {
								int delta = indent - listLevels[listIdx - 1];
								if (delta <= 100) {
									indent = listLevels[listIdx - 1] + 50;
									cell.setIndent(indent);

									listLevels[listIdx] = indent;
								} else
									listLevels[listIdx] = indent;
							}
						} else {
							int delta = indent - listLevels[listIdx];
							if (Math.abs(delta) <= 100) {
								indent = listLevels[listIdx];
								cell.setIndent(indent);
							}
						}
					}
				}
				if (indent < 50) {// 小于一级
					LevelNode node = new LevelNode(cell);
					this.appendChild(node);

					builtNodes.add(node);
				} else {// 加到某个节点之下
					LevelNode node = findNodeBeforeIndent(indent);
					if (node == null) {// 加到根级
						LevelNode nd = new LevelNode(cell);
						this.appendChild(nd);

						builtNodes.add(nd);
					} else {
						LevelNode nd = new LevelNode(cell);
						node.appendChild(nd);

						builtNodes.add(nd);
					}
				}
			}
		}
		return this;
	}

	public String toString() {
		StringBuilder buff = new StringBuilder();
		int level = 0;
		for (LevelNode child : nodes) {
			buff.append(child.getText()).append('\n');
			child.toString(buff, level + 1);
		}
		return buff.toString();
	}

	/**
	 * Matches built nodes whose cell is identical or has equal text, gathers their distinct
	 * parents, and for each parent returns the collected ancestor texts not on its own chain. For
	 * example, "收入" under roots A and B gives B and A in hash-set order, and a single match gives
	 * an empty list. The active node is the identical cell's node, or null.
	 */
	public LevelKeys getKeyTexts(TableCell cell) {
		List<LevelNode> parents = new ArrayList<LevelNode>();
		LevelNode currentNode = null;// 当前节点

		for (LevelNode node : builtNodes) {// 在column=0 节点中搜索
			// Text is compared by content, so rows with equal text also match.
			if (node.getCell() == cell || StringUtils.equals(node.getText(), cell.text)) {
				if (node.getCell() == cell)// 粗略定位行
					currentNode = node;
				LevelNode parent = node.getParent();
				if (parent != null && !parents.contains(parent)) {
					parents.add(parent);
				}
			}
		}
		Set<String> keys = new HashSet<String>();
		for (LevelNode l : parents) {
			while (l != null) {
				keys.add(l.getText());
				l = l.getParent();
			}
		}
		List<String> keyTexts = new ArrayList<String>(6);
		for (LevelNode level : parents) {
			for (String key : keys) {
				boolean find = false;
				LevelNode tmp = level;
				while (tmp != null) {
					if (StringUtils.equals(key, tmp.getText())) {
						find = true;
						break;
					}
					tmp = tmp.getParent();
				}
				if (find == false && !keyTexts.contains(key)) {
					keyTexts.add(key);
				}
			}
		}
		return new LevelKeys(this, currentNode, keyTexts);
	}
}
