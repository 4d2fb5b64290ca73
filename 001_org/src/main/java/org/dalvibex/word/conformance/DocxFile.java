/*
 * Element for a docx tag, behaving exactly like XbrlFile.
 */
package org.dalvibex.word.conformance;

import net.gbicc.xbrl.core.conformance.XmpElement;

@XmpElement(localName = "docx")
public class DocxFile extends XbrlFile {
	public DocxFile() {
	}
}
