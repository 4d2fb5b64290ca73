/*
 * Splits a fixed docx into ten numbered parts inside a subfolder named after the file, then splits
 * each part once more. The constructor does all the work, and main only constructs the class. Each
 * part reuses the same opened document: the body is emptied, filled with a slice of the original
 * top-level elements plus the final element, and saved under a new name.
 */
package org.dalvibex.word.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.tagging.WordDocument;

import system.io.IOHelper;
import system.io.Path;
import system.qizx.xdm.XdmElement;

/**
 * <p>Word拆分器</p>
 */
public class WordSplitter {
	
	public WordSplitter() throws IOException, ValidateException, InvalidFormatException, XMLStreamException, URISyntaxException {
		this.splitDocument("D:\\tmp\\C.docx", 0);
	}

	private void splitDocument(String docxPath, int level)
			throws IOException, ValidateException, InvalidFormatException, XMLStreamException, URISyntaxException {

		File f = new File(docxPath);
		
		WordDocument word = new WordDocument();
		word.open(docxPath);
		
		XdmElement body = word.getDocumentElement().element(WordDocument.body);

		// 取得最后一个元素sectPr
		XdmElement[] nodes = body.elements();
		// The last body element is taken as sectPr and appended to every part, so each part keeps
		// the section properties.
		XdmElement sectPr = nodes[nodes.length - 1];
		
		String fileName = f.getName();
		String dir = f.getParent();
		String docName = IOHelper.getFileNameNoExtension(fileName);
		String subDirPath = Path.combine(dir, docName);
		
		File subDir = new File(subDirPath);
		if (!subDir.exists()) {
			subDir.mkdirs();
		}
		
		// 拆分为十份
		List<String> paths = new ArrayList<String>();
		int max = 10;
		// Slice size is (n + 10) / 10 in integer division. For 25 elements the count is 3: parts 0
		// to 7 get three elements each, and parts 8 and 9 hold only the final element.
		int firstCount = nodes.length + max;
		int count = firstCount / max;		
		for (int i = 0; i < max; i++) {
			// 清空
			body.removeAll();
			
			int start = count * i;
			
			// 循环添加
			for (int j = start; j < (start + count) && j < nodes.length; j++) {
				body.appendChild(nodes[j]);
			}
			body.appendChild(sectPr);
			
			String path = new StringBuilder(String.valueOf(docName)).append("-").append(i)
					.append(".docx").toString();
			path = Path.combine(subDir.getAbsolutePath(), path);
			word.savePackage(path);
			
			paths.add(path);
		}
		
		
		// Recursion stops after level 1, so the source yields 10 files and each of those 10 more,
		// 110 files in all.
		if (level < 1) {
			for (String path : paths) {
				this.splitDocument(path, level + 1);
			}
		}		
	}

	public static void main(String[] args) throws IOException, ValidateException, InvalidFormatException, XMLStreamException, URISyntaxException {
		
		new WordSplitter();

	}

}
