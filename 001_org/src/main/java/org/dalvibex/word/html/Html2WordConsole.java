/*
 * Test program that opens a fixed .docx template, appends a new w:p element with text to the
 * document element, and then sets that element's inner text. It writes the result to one fixed
 * path twice, first through document.save on a stream and then through the package's own save.
 */
package org.dalvibex.word.html;

import java.io.File;
import java.io.FileOutputStream;

import org.dalvibex.word.tagging.WordDocument;

import system.qizx.xdm.XdmElement;

@SuppressWarnings("restriction")
public class Html2WordConsole
{
	public static void main(String[] args) throws Exception
	{
		String wordTemplate = "D:\\test\\html2word.docx";

		WordDocument document = new WordDocument();

		document.open(wordTemplate);

		XdmElement body = document.getDocumentElement();

		XdmElement newP = document.createElement("w", "p",
				"http://schemas.openxmlformats.org/wordprocessingml/2006/main");

		newP.setInnerText("uuuuuuuuuuuuuuuu");

		body.appendChild(newP);
		
		
	  body.setInnerText("ffffffffffffffffffffffff");

		FileOutputStream fo = new FileOutputStream(new File("d:\\test\\xbrl2word2.docx"));
		document.save(fo);
		fo.close();
		document.getOpenXmlPackage().save(new File("d:\\test\\xbrl2word2.docx"));
	}
}
