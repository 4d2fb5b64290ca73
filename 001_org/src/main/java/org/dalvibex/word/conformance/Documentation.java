/*
 * Test target for a testcases tag whose result combines its children's results. test clears every
 * child's result and then runs each child. Each success a child reports is ANDed into this
 * element's result and forwarded to the parent.
 */
package org.dalvibex.word.conformance;

import java.util.concurrent.ExecutorService;

import net.gbicc.xbrl.core.conformance.XmpElement;

@XmpElement(localName = "testcases")
public class Documentation extends AbstractElement implements ITestTarget {
	Boolean testResult;
	private String name;
	private String date;

	@Override
	public Boolean getTestResult() {
		return testResult;
	}

	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * Null clears this element and each child target. A non-null value is ANDed in: true then
	 * false gives false, and a later true keeps it false. The incoming value is what gets
	 * forwarded to the parent, not the combined one.
	 */
	@Override
	public void setTestResult(Boolean success) {
		if (success == null) {
			testResult = null;
			if (getChildren() != null) {
				for (AbstractNode child : getChildren()) {
					if (child instanceof ITestTarget)
						((ITestTarget) child).setTestResult(null);
				}
				return;
			}
		} else {
			if (testResult == null) {
				testResult = success;
			} else
				testResult = testResult & success;

			if (parent instanceof ITestTarget) {
				((ITestTarget) parent).setTestResult(success);
			}
		}
	}

	@Override
	public void test(TestServerContext ctx, ExecutorService executor) {
		// All children are cleared before any child runs, so results from an earlier run cannot
		// mix into this one.
		testResult = null;
		if (getChildren() != null) {
			for (AbstractNode child : getChildren()) {
				if (child instanceof ITestTarget)
					((ITestTarget) child).setTestResult(null);
			}
			for (AbstractNode child : getChildren()) {
				if (child instanceof ITestTarget)
					((ITestTarget) child).test(ctx, executor);
			}
			return;
		}
	}

	@Override
	public String getImageKey() {
		return "IMG_OBJ_FOLDER";
	}

	public String getName() {
		return this.name;
	}
	
	/**
	 * Keeps name and date; every other attribute goes to the base class for namespace handling.
	 */
	@Override
	protected void setAttribute(String nsURI, String qualifiedName,
			String localName, String value) {
		if (localName.equals("name")) {
			this.name = value;
		} else if ("date".equals(localName)) {
			this.date = value;
		} else {
			super.setAttribute(nsURI, qualifiedName, localName, value);
		}

	}

	@Override
	public String getLabel() {
		// With a date, the label is the name followed by the date in brackets; without one, it is
		// just the name.
		return this.name + (date == null ? "" : (" (" + date + ")"));
	}


}
