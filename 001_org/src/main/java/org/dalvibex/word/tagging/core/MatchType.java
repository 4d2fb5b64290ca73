/*
 * Nine constants naming match kinds, None first with ordinal zero.
 */
package org.dalvibex.word.tagging.core;

public enum MatchType {
	None, NormalizedText, Negative, Or, Similar90, Similar80, PrimarySimilar90, CommonPrefix, FoundOtherSuffix
}
