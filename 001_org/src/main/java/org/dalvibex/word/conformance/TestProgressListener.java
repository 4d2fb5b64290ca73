/*
 * Callback that receives progress text and gives a yes/no answer for each Variation.
 */
package org.dalvibex.word.conformance;

public interface TestProgressListener {
	void process(String message);
	boolean isTest(Variation v);
}
