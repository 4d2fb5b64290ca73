/*
 * Contract for a runnable test node: a nullable Boolean result, a test run, and display data.
 */
package org.dalvibex.word.conformance;

import java.util.List;
import java.util.concurrent.ExecutorService;

public interface ITestTarget {
	public Boolean getTestResult();

	public void setTestResult(Boolean result);

	public void test(TestServerContext testContext, ExecutorService taskExecutor);

	public String getImageKey();

	public String getLabel();

	public List<AbstractNode> getChildren();

	public String getDescription();

}
