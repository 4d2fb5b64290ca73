/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.trans.action;

import java.util.List;

import net.gbicc.recognizer.ResultFile;
import net.gbicc.xbrl.io.XbrlStorage;

/**
 * The outcome of a transformation: the report, the files the matching rule names (such as
 * formula linkbases) and the storage holding the target instance.
 */
public class TransResult {
	private final TransReport report;
	private final List<ResultFile> resultFiles;
	private final XbrlStorage storage;

	public TransResult(TransReport report, List<ResultFile> resultFiles, XbrlStorage storage) {
		this.report = report;
		this.resultFiles = resultFiles;
		this.storage = storage;
	}

	public TransReport getReport() {
		return report;
	}

	public List<ResultFile> getResultFiles() {
		return resultFiles;
	}

	public XbrlStorage getStorage() {
		return storage;
	}
}
