/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.recognizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.QName;

/**
 * What the recognizer found for an instance: the entity code, whether a rule matched, the
 * metadata values (keyed by name, in the order the rule lists them) and the rule's files.
 */
public class RecognitionResult {
	private String entityCode;
	private boolean matched;
	private final Map<QName, Item> metaData = new LinkedHashMap<QName, Item>();
	private final List<ResultFile> resultFiles = new ArrayList<ResultFile>();

	public String getEntityCode() {
		return entityCode;
	}

	void setEntityCode(String entityCode) {
		this.entityCode = entityCode;
	}

	public boolean isMatched() {
		return matched;
	}

	void setMatched(boolean matched) {
		this.matched = matched;
	}

	public Map<QName, Item> getMetaData() {
		return metaData;
	}

	/**
	 * The string value of the metadata item whose name has this local part, or null when there
	 * is none.
	 */
	public String getMetaData(String localName) {
		for (Map.Entry<QName, Item> kv : metaData.entrySet()) {
			if (kv.getKey().getLocalPart().equals(localName)) {
				try {
					return kv.getValue() == null ? null : kv.getValue().getString();
				} catch (EvaluationException e) {
					return null;
				}
			}
		}
		return null;
	}

	public List<ResultFile> getResultFiles() {
		return resultFiles;
	}
}
