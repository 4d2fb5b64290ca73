/*
 * Reads each file whose name ends in docx from a fixed input folder, removes table rows whose row
 * properties contain a hidden element, and saves it under the same name in a processed subfolder.
 */
package org.dalvibex.word.app;

import java.io.File;
import java.io.FileOutputStream;

import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.utils.XdmHelper;

public class WordProcess {
	public static void main(String[] args) {
		File fd = new File("D:\\temp\\word");
		if (!fd.exists())
			return;

		File fp = new File("D:\\temp\\word\\processed");
		// The output folder is made up front so that the FileOutputStream below can create files
		// in it.
		if (!fp.exists())
			fp.mkdirs();

		for (File f : fd.listFiles()) {
			if (f.getName().endsWith("docx")) {
				try {
					WordDocument doc = new WordDocument();
					doc.open(f.getAbsolutePath());
					// drop rows marked hidden in their row properties
					for (WdTable t : doc.getTables()) {
						for (WdRow r : t.getRows()) {
							if (XdmHelper.element(r, "trPr", "hidden") != null) {
								r.getParent().removeChild(r);
							}
						}
					}
					FileOutputStream fo = new FileOutputStream(
							"D:\\temp\\word\\processed\\" + f.getName());
					doc.savePackage(fo);
					fo.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}
