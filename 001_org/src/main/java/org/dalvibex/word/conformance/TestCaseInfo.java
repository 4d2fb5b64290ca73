/*
 * Plain holder pairing a test-case file path, given at construction, with an output file path that
 * is set later.
 */
package org.dalvibex.word.conformance;

public class TestCaseInfo {
	private String testCaseFile;
	private String outputFile;
	public TestCaseInfo(String caseFile) {
		this.testCaseFile = caseFile;
	}
	public String getTestCaseFile() {
		return testCaseFile;
	}
	public void setTestCaseFile(String testCaseFile) {
		this.testCaseFile = testCaseFile;
	}
	public String getOutputFile() {
		return outputFile;
	}
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}
}
