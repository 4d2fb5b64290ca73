/*
 * Result of LevelTree.getKeyTexts: the matched row's node plus a mutable list of ancestor texts.
 * inAxis tests whether a text lies on the node's path to the root, and removeSibling prunes the
 * list.
 */
package org.dalvibex.word.tagging.core;

import java.util.List;

import org.apache.commons.codec.binary.StringUtils;

public class LevelKeys {
	private List<String> keyTexts;
	private boolean matched;

	public LevelNode getActiveNode() {
		return activeNode;
	}

	private LevelNode activeNode;

	public LevelKeys(LevelTree tree, LevelNode activeNode, List<String> resultKeyTexts) {
		this.keyTexts = resultKeyTexts;
		this.activeNode = activeNode;
	}

	public boolean inAxis(String item) {
		LevelNode node = this.activeNode;
		while (node != null) {
			if (StringUtils.equals(item, node.getText()))
				return true;
			node = node.getParent();
		}
		return false;
	}

	public List<String> getKeyTexts() {
		return keyTexts;
	}

	public void setKeyTexts(List<String> keyTexts) {
		this.keyTexts = keyTexts;
	}

	public boolean isMatched() {
		return matched;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	/**
	 * Finds the nearest node on the upward path whose text equals item, and removes its siblings'
	 * texts from keyTexts, changing the constructor's list in place.
	 */
	public void removeSibling(String item) {
		LevelNode node = this.activeNode;
		while (node != null) {
			if (StringUtils.equals(node.getText(), item)) {
				LevelNode parent = node.getParent();
				if (parent != null) {
					for (LevelNode levelNode : parent.getChildren()) {
						if (levelNode != node) {
							keyTexts.remove(levelNode.getText());
						}
					}
				}
				break;
			}
			node = node.getParent();
		}
	}
}
