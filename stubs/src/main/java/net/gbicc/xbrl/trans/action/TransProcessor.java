/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.trans.action;

import java.io.IOException;

import net.gbicc.recognizer.RecognitionResult;
import net.gbicc.recognizer.Recognizer;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.io.XbrlStorage;

import org.xml.sax.InputSource;

/**
 * Transforms an XBRL instance into the target report its configuration names. The
 * configuration is a recognizer configuration (see {@link Recognizer}): the matching rule gives
 * the report type and period (meta REPORT_TYPE, REPORT_START_DATE, REPORT_END_DATE) and its
 * files, such as "formula" linkbases. This stand-in carries the source facts over unchanged: the target instance is the
 * loaded source instance.
 */
public class TransProcessor {
	private static final String DEFAULT_ID = "http://trans.local/instance.xml";

	private final Recognizer recognizer;

	public TransProcessor(InputSource config) throws IOException {
		this.recognizer = new Recognizer(config);
	}

	/**
	 * Loads and transforms the instance; fails when no rule of the configuration matches it.
	 */
	public TransResult process(InputSource instanceFile) throws Exception {
		String id = instanceFile.getSystemId() != null ? instanceFile.getSystemId() : DEFAULT_ID;
		InputSource input = new InputSource(id);
		input.setByteStream(instanceFile.getByteStream());
		input.setCharacterStream(instanceFile.getCharacterStream());
		input.setEncoding(instanceFile.getEncoding());

		XbrlLoader loader = new XbrlLoader();
		loader.load(input, null, null);
		XbrlDocument doc = (XbrlDocument) loader.getDocument(id);
		XbrlInstance instance = (XbrlInstance) doc.getDocumentElement();

		RecognitionResult rr = recognizer.process(instance, id);
		if (!rr.isMatched())
			throw new IllegalStateException("no rule of the transformation config matches " + id);
		TransReport report = new TransReport(instance, rr.getEntityCode(), rr.getMetaData("REPORT_TYPE"),
				rr.getMetaData("REPORT_START_DATE"), rr.getMetaData("REPORT_END_DATE"));

		XbrlStorage storage = new XbrlStorage();
		storage.putEntry(id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf('\\')) + 1), doc);
		return new TransResult(report, rr.getResultFiles(), storage);
	}
}
