/*
 * Element for a data tag that collects its XbrlFile children and picks the entry file among them.
 */
package org.dalvibex.word.conformance;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.conformance.XmpElement;

@XmpElement(localName = "data")
public class Data extends AbstractElement {
	private List<XbrlFile> files;

	public Data() {
	}

	/**
	 * Built from the children on the first call and then cached, so children appended later are
	 * not seen. addFile adds to this cached list, not to the children.
	 */
	public List<XbrlFile> getFiles() {
		if (files == null) {
			files = new ArrayList<XbrlFile>();
			if (getChildren() != null) {
				for (AbstractNode x : getChildren()) {
					if (x instanceof XbrlFile)
						files.add((XbrlFile) x);
				}
			}
		}
		return files;
	}

	void addFile(XbrlFile file) {
		this.getFiles().add(file);
	}

	/**
	 * The first file marked read-me-first wins. Without one, a lone file is taken; with several
	 * files, the result is null.
	 */
	public String getEntryFile() {
		for (XbrlFile x : getFiles()) {
			if (x.isReadMeFirst()) {
				return x.getViewFile();
			}
		}
		if (this.getFiles().size() == 1)
			return this.getFiles().get(0).getViewFile();

		return null;
	}

	public XbrlFile getEntryXbrlFile() {
		for (XbrlFile x : this.getFiles()) {
			if (x.isReadMeFirst())
				return x;
		}
		if (this.getFiles().size() == 1)
			return this.getFiles().get(0);
		return null;
	}
}
