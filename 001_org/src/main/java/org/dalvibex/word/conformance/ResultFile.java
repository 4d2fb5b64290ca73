/*
 * An XbrlFile for an expected output file, optionally flagged virtual when it was built from bare
 * result text rather than read from an element. getViewFile places it under the enclosing test
 * case's output path when one is set, or else resolves it beside the test-case document.
 */
package org.dalvibex.word.conformance;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class ResultFile extends XbrlFile {
	private boolean virtual = false;

	public void setVirtual() {
		this.virtual = true;
	}

	public boolean isVirtual() {
		return virtual;
	}

	/**
	 * Walks up the parents to the nearest TestCase and returns its output path, or null when there
	 * is no such ancestor.
	 */
	private String getNamespaceContext() {
		AbstractNode node = this;
		TestCase tcase = null;
		while ((node != null)) {
			if (node instanceof TestCase) {
				tcase = (TestCase) node;
				break;
			}
			node = node.getParent();
		}
		return tcase != null ? tcase.getOutpath() : null;
	}

	/**
	 * For example, document "/t/cases/a.xml", output path "out" and file name "r.xml" give the
	 * canonical path "/t/cases/out/r.xml". An IOException while canonicalising yields null, as
	 * does a missing document.
	 */
	@Override
	public String getViewFile() {
		TestCaseDocument doc = getDocument();
		if (doc != null) {
			String outpath = this.getNamespaceContext();
			if (!StringUtils.isEmpty(outpath)) {
				String tcasehref = doc.getFileName();
				File tcasef = new File(tcasehref);
				File dir = tcasef.getParentFile();
				dir = new File(dir, outpath);
				File f = new File(dir, this.getFileName());
				try {
					return f.getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			} else {
				return resolvePath(doc.getFileName(), getFileName());
			}
		}
		return null;
	}
}
