/*
 * Holds the path a test-case file was parsed from, the root element built from it and an optional
 * console. TestCase.parseDocument creates one of these for each file it loads.
 */
package org.dalvibex.word.conformance;

import org.dalvibex.word.conformance.api.ConformanceConsole;

public class TestCaseDocument extends AbstractElement {
	AbstractElement documentElement;
	private  String fileName;
	private ConformanceConsole console;
	public TestCaseDocument(String fileName) {
		this.fileName = fileName;
	}
	public AbstractElement getDocumentElement() {
		return documentElement;
	}
	public void setDocumentElement(AbstractElement documentElement) {
		this.documentElement = documentElement;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setConsole(ConformanceConsole value) {
		this.console = value;
	}
	@Override
	public ConformanceConsole getConsole() {
		return this.console;
	}
}
