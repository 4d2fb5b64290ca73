/*
 * Groups variations under a testGroup element and runs them as one ITestTarget. test clears every
 * ITestTarget child and runs each one; results reported back are ANDed here and passed on to the
 * parent. The label has a bracketed id, which TestCase.getTestGroups assigns when the group has
 * none, followed by the first available text source.
 */
package org.dalvibex.word.conformance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class TestGroup extends AbstractElement implements ITestTarget {

	/**
	 * Null means not run or cleared; otherwise it is the AND of the reported results.
	 */
	Boolean testResult;
	private String name;
	private String title;
	private String description;
	private List<Variation> variations;
	private String id;
	
	@Override
	
	public Boolean getTestResult() {
		return this.testResult;
	}

	/**
	 * A fixed local name is reported whatever the element was parsed from.
	 */
	@Override
	public String getLocalName() {
		return "testGroup";
	}

	@Override
	protected void setAttribute(String nsURI, String prefix, String localName, String value) {
		// Only name is kept, and no other attribute reaches the base class, so title is set only
		// through setTitle.
		if ("name".equals(localName)) {
			this.name = value;
		}
	}
	
	
	/**
	 * Built once from the direct Variation children and cached.
	 */
	public List<Variation> getVariations() {
		if (this.variations == null) {
			this.variations = new ArrayList<>();
			if (getChildren() != null) {
				for (AbstractNode node : getChildren()) {
					if (node instanceof Variation) {
						Variation v = (Variation) node;
						variations.add(v);
					}
				}
			}
		}
		return this.variations;
	}


	@Override
	public void setTestResult(Boolean value) {
		if (value == null) {
			this.testResult = null;
			if (this.getChildren() != null) {
				for (AbstractNode node : getChildren()) {
					if (node instanceof ITestTarget) {
						((ITestTarget) node).setTestResult(null);
					}
				}
			}
		} else {
			if (this.testResult == null) {
				this.testResult = value;
			} else {
				// Once false, the result stays false until a null clears it; each incoming value
				// is also forwarded to the parent.
				this.testResult = this.testResult & value;
			}
			if (this.parent instanceof ITestTarget)
				((ITestTarget) this.parent).setTestResult(value);
		}
	}

	@Override
	public void test(TestServerContext ctx, ExecutorService executor) {

		// 清除子元素
		this.testResult = null;
		if (this.getChildren() != null) {
			for (AbstractNode node : getChildren()) {
				if (node instanceof ITestTarget) {
					((ITestTarget) node).setTestResult(null);
				}
			}
		}

		if (this.getChildren() != null) {
			for (AbstractNode node : getChildren()) {
				if (node instanceof ITestTarget) {
					((ITestTarget) node).test(ctx, executor);
				}
			}
		}
	}

	@Override
	public String getImageKey() {
		return "IMG_OBJ_FOLDER";
	}

	@Override
	public String getLabel() {
		// For id "2" and a documentation Title of "Foo", the label is "[2] Foo"; with no id, there
		// is no prefix.
		StringBuilder sb = this.getId() != null ? new StringBuilder("[").append(this.getId()).append("] ") : new StringBuilder();
		
		// 优先使用标题
		if (title != null) {
			return sb.append(title).toString();
		}
		
		// The sources are tried in order: the title field, the documentation Title, its
		// Description, the whole documentation text, the name, and finally the base toString. Only
		// the Title text is used without trimming.
		AbstractNode node = this.selectElement("annotation/documentation/Title");
		if (node != null) {
			return sb.append(node.getInnerText()).toString();
		}
		
		node = this.selectElement("annotation/documentation/Description");
		if (node != null) {
			return sb.append(node.getInnerText().trim()).toString();
		}
		
		node = this.selectElement("annotation/documentation");
		if (node != null) {
			return sb.append(node.getInnerText().trim()).toString();
		}

		if (this.name != null) {
			return sb.append(this.name).toString();
		}
		return sb.append(super.toString()).toString();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public String getDescription() {
		// Reads the children field directly, takes the last description element, and removes one
		// leading newline.
		if (this.description == null && children != null) {
			for (AbstractNode ln : children) {
				if (ln instanceof CommonElement) {
					CommonElement le = (CommonElement) ln;
					if ("description".equals(le.localName)) {
						this.description = le.getInnerText();
						if (description.length() != 0 && description.charAt(0) == '\n') {
							description = description.substring(1);
						}
					}
				}
			}
		}
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
