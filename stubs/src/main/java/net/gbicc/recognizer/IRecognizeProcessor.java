/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.recognizer;

import java.io.Closeable;

/**
 * Something that acts on the outcome of a recognition.
 */
public interface IRecognizeProcessor extends Closeable {
	void process(RecognitionResult result, Recognizer recognizer);
}
