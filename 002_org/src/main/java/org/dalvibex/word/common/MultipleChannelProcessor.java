/*
 * Runnable processor that the server sets up with a numeric channel type.
 */
package org.dalvibex.word.common;

public interface  MultipleChannelProcessor extends Runnable {
	int getChannelType();
	void setup(WordServerBase server,int channelType);
}
