/*
 * Base of the tree nodes. It holds the parent link, which AbstractElement.appendChild sets, and
 * offers a lookup by a slash-separated path of element local names. Nodes return empty inner text
 * unless they override it.
 */
package org.dalvibex.word.conformance;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractNode {
	AbstractElement parent;

	public AbstractElement getParent() {
		return parent;
	}

	public abstract List<AbstractNode> getChildren();

	public String getInnerText() {
		return "";
	}

	/**
	 * At each level only the first child element with a matching local name is followed. If a
	 * deeper segment fails under that child, later siblings with the same name are not tried.
	 */
	private AbstractNode selectSegment(String[] segments, int index) {
		if (index >= segments.length)
			return null;
		if (getChildren() == null)
			return null;
		String name = segments[index];
		for (AbstractNode child : getChildren()) {
			if (child instanceof AbstractElement) {
				AbstractElement x = (AbstractElement) child;
				if (name.equals(x.getLocalName())) {
					if (index == (segments.length - 1))
						return x;

					return child.selectSegment(segments, index + 1);
				}
			}
		}
		return null;
	}

	public AbstractNode selectElement(String xPath) {
		// StringUtils.split drops empty segments, so "/a//b" is looked up the same way as "a/b"; a
		// path of only slashes gives null.
		String[] arr = StringUtils.split(xPath, "/");
		if (arr.length == 0)
			return null;

		if (getChildren() == null)
			return null;
		String name = arr[0];
		for (AbstractNode child : getChildren()) {
			if (child instanceof AbstractElement) {
				AbstractElement x = (AbstractElement) child;
				if (name.equals(x.getLocalName())) {
					if (arr.length == 1)
						return x;
					return child.selectSegment(arr, 1);
				}
			}
		}
		return null;
	}
}
