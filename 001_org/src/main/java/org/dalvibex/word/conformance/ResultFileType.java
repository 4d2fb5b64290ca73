/*
 * Four kinds a result file can be classed as, including None.
 */
package org.dalvibex.word.conformance;

public enum ResultFileType {
	None, PvtInstance, PvtLinkbase, Facts
}
