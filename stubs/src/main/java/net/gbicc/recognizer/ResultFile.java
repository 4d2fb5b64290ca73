/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.recognizer;

/**
 * A file a recognition rule names for the recognized report, with its type (for example
 * "word-template" or "formula").
 */
public class ResultFile {
	private final String type;
	private final String fileName;

	public ResultFile(String type, String fileName) {
		this.type = type;
		this.fileName = fileName;
	}

	public String getType() {
		return type;
	}

	public String getFileName() {
		return fileName;
	}
}
