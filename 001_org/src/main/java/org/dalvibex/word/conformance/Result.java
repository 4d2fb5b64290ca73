/*
 * Models the "result" element of a test case: the expected validity and child nodes for error
 * codes, assertion tests, an expected instance, anchors, log messages and an output file. The
 * getters scan the children by type each time and return the first match or a list of all matches.
 * getExpectedAsString joins these into one summary line. getResultFile creates and caches a
 * virtual result file when the element holds bare text instead of a file child.
 */
package org.dalvibex.word.conformance;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.conformance.XmpElement;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;

@XmpElement(localName = "result")
public class Result extends AbstractElement {
	/**
	 * True for valid, false for invalid, null when neither attribute gave one of those two words.
	 */
	private Boolean expectedResult;
	private ResultFile resultFile;

	public Boolean expected() {
		return expectedResult;
	}

	public void setExpected(Boolean value) {
		expectedResult = value;
	}

	/**
	 * Only the first Error child is consulted; if that child has a match attribute its QName is
	 * null and null is returned even when later Error children exist.
	 */
	public QName getErrorQName() {
		if (getChildren() != null) {
			for (AbstractNode n : getChildren()) {
				if (n instanceof Error) {
					return ((Error) n).getQName();
				}
			}
		}
		return null;
	}

	/**
	 * Searches for an Error child whose QName equals errCode and returns its trimmed text, so the
	 * spelling written in the test file wins. Otherwise it builds "prefix:local" from errCode's
	 * own prefix, then from a prefix bound to its namespace on this element, and gives null when
	 * neither exists or errCode is null.
	 */
	public String getErrorPrefixedName(QName errCode) {
		if (getChildren() != null) {
			for (AbstractNode n : getChildren()) {
				if (n instanceof Error) {
					QName qn = ((Error) n).getQName();
					if (qn != null && qn.equals(errCode)) {
						String name = n.getInnerText();
						return name != null ? name.trim() : "";
					}
				}
			}
		}
		// 默认返回qname的prefix作为前缀
		if (errCode != null && !StringUtils.isEmpty(errCode.getPrefix())) {
			return new StringBuilder(errCode.getPrefix()).append(":").append(errCode.getLocalPart()).toString();
		}
		if (errCode != null) {
			String prefix = this.getPrefixOfNamespace(errCode.getNamespaceURI());
			if (!StringUtils.isEmpty(prefix)) {
				return new StringBuilder(prefix).append(":").append(errCode.getLocalPart()).toString();
			}
		}
		return null;
	}

	public InstanceFile getExpectedInstance() {
		if (children != null) {
			for (AbstractNode n : getChildren()) {
				if (n instanceof InstanceFile) {
					InstanceFile instance = (InstanceFile) n;
					if (instance != null) {
						return instance;
					}
				}
			}
		}
		return null;
	}

	public List<ResultAnchor> getExpectedAnchors() {
		List<ResultAnchor> anchors = new ArrayList<ResultAnchor>();
		if (children != null) {
			for (AbstractNode n : getChildren()) {
				if (n instanceof ResultAnchor) {
					ResultAnchor anchor = (ResultAnchor) n;
					if (anchor != null) {
						anchors.add(anchor);
					}
				}
			}
		}
		return anchors;
	}

	public boolean hasAssertionTest() {
		if (children != null) {
			for (AbstractNode n : children) {
				if (n instanceof AssertionTests) {
					return true;
				}
			}
		}
		return false;
	}

	public List<AssertionTests> getAllAssertions() {
		List<AssertionTests> assertions = new ArrayList<AssertionTests>();
		if (children != null) {

			for (AbstractNode n : children) {
				if (n instanceof AssertionTests) {
					assertions.add((AssertionTests) n);
				}
			}
		}
		return assertions;
	}

	public Error[] getErrors() {
		List<Error> result = new ArrayList<Error>();
		if (getChildren() != null) {
			for (AbstractNode n : getChildren()) {
				if (n instanceof Error) {
					result.add((Error) n);
				}
			}
		}
		return result.toArray(new Error[result.size()]);
	}

	public List<TestXbrlError> getXbrlErrors() {
		List<TestXbrlError> result = new ArrayList<TestXbrlError>();
		if (getChildren() != null) {
			for (AbstractNode n : getChildren()) {
				if (n instanceof TestXbrlError) {
					result.add((TestXbrlError) n);
				}
			}
		}
		return result;
	}

	public List<TestErrorCaption> getErrorCaptions() {
		List<TestErrorCaption> result = new ArrayList<TestErrorCaption>();
		if (getChildren() != null) {
			for (AbstractNode n : getChildren()) {
				if (n instanceof TestErrorCaption) {
					result.add((TestErrorCaption) n);
				}
			}
		}
		return result;
	}

	public List<TestLogMessage> getTestLogMessages() {
		List<TestLogMessage> result = new ArrayList<TestLogMessage>();
		if (getChildren() != null) {
			for (AbstractNode n : getChildren()) {
				if (n instanceof TestLogMessage) {
					result.add((TestLogMessage) n);
				}
			}
		}
		return result;
	}

	/**
	 * True for both valid and invalid; false only when no expectation was recorded.
	 */
	public boolean isExpected() {
		if (expectedResult != null) {
			return true;
		}
		return false;
	}

	/**
	 * Parts are joined with ", " in a fixed order: validity, error texts, assertion tests,
	 * instance file name, then the result file after " out:". For example, expected="valid", one
	 * error "xbrl:e1", instance "a.xml" and result file "r.xml" give "valid, xbrl:e1, a.xml
	 * out:r.xml". The " out:" separator is added only when something precedes the file name.
	 */
	public String getExpectedAsString() {
		StringBuilder sb = new StringBuilder();
		if (expectedResult != null) {
			sb.append(expectedResult ? "valid" : "invalid");
		}
		Error[] errors = getErrors();
		if (errors != null && errors.length != 0) {
			if (errors.length == 1) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(errors[0].getInnerText());
			} else {
				for (Error e : errors) {
					if (sb.length() != 0) {
						sb.append(", ");
					}
					sb.append(e.getInnerText());
				}
			}
		}

		List<AssertionTests> ats = this.getAllAssertions();
		if (ats != null && ats.size() != 0) {
			if (ats.size() == 1) {
				AssertionTests at = ats.get(0);
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(at.toString());
			} else {
				for (AssertionTests at : ats) {
					if (sb.length() != 0) {
						sb.append(", ");
					}
					sb.append(at.toString());
				}
			}
		}

		InstanceFile instance = getExpectedInstance();
		if (instance != null) {
			if (sb.length() != 0) {
				sb.append(", ");
			}
			sb.append(getExpectedInstance().getFileName().trim());
		}

		// This may create and attach a virtual result file as a side effect.
		ResultFile resultFile = getResultFile();
		if (resultFile != null) {
			if (sb.length() != 0) {
				sb.append(" out:");
			}
			sb.append(resultFile.getFileName());
		}

		return sb.toString();
	}

	@Override
	protected void setAttribute(String uri, String prefix, String localName, String value) {
		// "expected" and "validity" are treated the same; whichever is set last wins, and any
		// other value clears the expectation to null.
		if ("expected".equals(localName)) {
			if ("valid".equals(value)) {
				expectedResult = true;
			} else if ("invalid".equals(value)) {
				expectedResult = false;
			} else {
				expectedResult = null;
			}

		} else if ("validity".equals(localName)) {
			if ("valid".equals(value)) {
				expectedResult = true;
			} else if ("invalid".equals(value)) {
				expectedResult = false;
			} else {
				expectedResult = null;
			}

		} else {
			super.setAttribute(uri, prefix, localName, value);
		}
	}

	/**
	 * Reads only as far as the first start element and returns its local name. It gives "" when no
	 * reader is created, when no element is found, or on any error. The reader is closed in every
	 * case.
	 */
	public static String getResultFileType(String href) {
		XMLStreamReader reader = null;
		try {
			reader = XbrlHelper.createReader(href);
			if (reader == null) {
				return "";
			}

			// the local name of the root element tells the file type
			while (reader.hasNext()) {
				int type = reader.next();
				switch (type) {
				case XMLStreamConstants.START_ELEMENT: {
					return reader.getLocalName();
				}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * A real ResultFile child is returned at once and is not cached. If there is none, the text of
	 * all TextNode children is joined into a new virtual ResultFile, appended as a child and
	 * cached, so later calls return that same object. With neither kind of child the result is
	 * null and the scan repeats on the next call.
	 */
	public ResultFile getResultFile() {
		if (resultFile == null) {
			List<AbstractNode> list = this.getChildren();
			if (list != null) {
				StringBuilder sb = null;
				for (AbstractNode node : list) {
					if (node instanceof ResultFile) {
						return (ResultFile) node;
					}
					if (node instanceof TextNode) {
						if (sb == null) {
							sb = new StringBuilder();
						}
						sb.append(((TextNode) node).getInnerText());
					}
				}
				if (sb != null) {
					ResultFile rf = new ResultFile();
					rf.setVirtual();
					rf.appendChild(new TextNode(sb.toString()));
					this.appendChild(rf);
					resultFile = rf;
				}
			}
		}
		return resultFile;
	}

	public String getResultFileAbsolutePath() {
		ResultFile f = this.getResultFile();
		if (f != null) {
			return f.getAbsolutePath();
		}
		return null;
	}
}
