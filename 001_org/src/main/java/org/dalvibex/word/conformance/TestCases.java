/*
 * Suite-level node for a testcases element, with name, date, title and root read from its
 * attributes; TestCase.resolvePath uses root as the base directory for child test cases. test
 * clears every ITestTarget child and then runs each one in order. Child results arrive through
 * setTestResult, which ANDs them into this node and forwards each incoming value to the parent.
 */
package org.dalvibex.word.conformance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.gbicc.xbrl.core.conformance.XmpElement;

import org.apache.commons.lang3.StringUtils;

@XmpElement(localName="testcases")
public class TestCases extends AbstractElement implements ITestTarget {
	private String name;
	private String date;
	private List<TestCase> testCases;
	private String title;
	private String root;
	/**
	 * Null means not run or cleared; otherwise it holds the AND of the reported results.
	 */
	Boolean testResult;
	@Override
	public String getDescription() {
		return null;
	}
	
	/**
	 * Built once from the direct TestCase children and cached; children added later are missed
	 * unless setTestCases replaces the list.
	 */
	public List<TestCase> getTestCases() {
		if (this.testCases == null) {
			this.testCases = new ArrayList<>();
			if (getChildren() != null) {
				for(AbstractNode node : getChildren()) {
					if (node instanceof TestCase) {
						testCases.add((TestCase) node);
					}
				}
			}
		}
		return this.testCases;
	}

	public String getRoot() {
		return root;
	}

	@Override
	public String getLabel() {
		// A non-empty title is put directly in front of the name, so title "Core" and name "X"
		// give "CoreX", and a date D turns this into "CoreX (D)".
		String name = this.getName();
		if (!StringUtils.isEmpty(title)) {
			name = title + (StringUtils.isEmpty(name) ? "" : name);
		}
		if (this.getDate() != null) {
			name += " (" + this.getDate() + ")";
		}
		return name;
	}

	@Override
	public Boolean getTestResult() {
		return this.testResult;
	}

	@Override
	public void test(TestServerContext ctx, ExecutorService executor) {
		// 清除子元素
		this.testResult = null;
		if (this.getChildren() != null) {
			for(AbstractNode node : getChildren()) {
				if (node instanceof ITestTarget) {
					((ITestTarget)node).setTestResult(null);
				}
			}
		}

		if (this.getChildren() != null) {
			for(AbstractNode node : getChildren()) {
				if (node instanceof ITestTarget) {
					((ITestTarget)node).test(ctx, executor);
				}
			}
		}
	}

	@Override
	public void setTestResult(Boolean value) {
		// Null clears recursively; a non-null value is ANDed in, so one false keeps the result
		// false until it is cleared.
		if (value == null) {
			this.testResult = null;
			if (this.getChildren() != null) {
				for(AbstractNode node : getChildren()) {
					if (node instanceof ITestTarget) {
						((ITestTarget)node).setTestResult(null);
					}
				}
			}
		} else {
			if (this.testResult == null) {
				this.testResult = value;
			} else {
				this.testResult = this.testResult & value;
			}
			if (this.parent instanceof ITestTarget)
				((ITestTarget) this.parent).setTestResult(value);
		}
	}

	@Override
	protected void setAttribute(String nsURI, String prefix, String localName, String value) {
		if (localName.equals("name")) {
			this.name = value;
		} else if ("date".equals(localName)) {
			this.date = value;
		} else if ("title".equals(localName)) {
			this.title = value;
		} else if ("root".equals(localName)) {
			// root is only stored here and is read by the test cases that sit under this node.
			this.root = value;
		} else {
			super.setAttribute(nsURI, prefix, localName, value);
		}
	}
	
	public void setTestCases(List<TestCase> testCases) {
		this.testCases = testCases;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	@Override
	public String getImageKey() {
		return "IMG_OBJ_FOLDER";
	}
	
}
