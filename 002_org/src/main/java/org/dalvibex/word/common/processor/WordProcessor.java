/*
 * A Processor with an overload typed to WordRequest and WordResponse.
 */
package org.dalvibex.word.common.processor;

import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;

public interface WordProcessor extends Processor {
    WordResponse process(WordRequest data);
}
