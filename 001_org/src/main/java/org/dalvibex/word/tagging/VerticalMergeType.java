/*
 * Lists the vertical merge kinds: None, Restart, Merge and Unknown.
 */
package org.dalvibex.word.tagging;

public enum VerticalMergeType {
	None,
	Restart,
	Merge,
	Unknown
}
