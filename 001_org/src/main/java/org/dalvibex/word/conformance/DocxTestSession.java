/*
 * Loads a test-entry XML file into a tree of conformance elements and serves as the root test
 * target. open streams the file with StAX and turns each start tag into a TestCase, TestCases,
 * Documentation or CommonElement. Each element's attributes are copied, and it is attached under
 * the element on top of a stack that end tags pop. The resulting TestCaseDocument is kept and
 * given the session's console, and getChildren and test delegate to its document element.
 * isTestEntry is a lighter check that stops at the first recognised start tag.
 */
package org.dalvibex.word.conformance;

import com.ctc.wstx.stax.XbrlInputFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dalvibex.word.conformance.api.ConformanceConsole;

public class DocxTestSession implements ITestTarget {
	TestCaseDocument document;
	private String label;
	private ConformanceConsole console;

	/**
	 * The returned value is the document field, which is null until open has run.
	 */
	public Object getRoot() {
		if (document != null && document.getDocumentElement() != null) {
			List<AbstractNode> rs = document.getDocumentElement().getChildren();
			if (rs != null) {
				for (AbstractNode x : rs) {
					if (x instanceof AbstractElement) {
						((AbstractElement) x).getChildren();
					}
				}
			}
		}
		return document;
	}

	@Override
	public List<AbstractNode> getChildren() {
		// Gives a new empty list when nothing is loaded, whereas AbstractElement returns null in
		// that case.
		if (document != null && document.getDocumentElement() != null) {
			return document.getDocumentElement().getChildren();
		}
		return new ArrayList<AbstractNode>();
	}

	public TestCaseDocument getDocument() {
		return document;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getLabel() {
		return label;
	}

	/**
	 * The console is pushed to a document that is already loaded; open passes it on to documents
	 * loaded later.
	 */
	public void setConsole(ConformanceConsole console) {
		this.console = console;
		if (document != null) {
			document.setConsole(console);
		}
	}

	@Override
	public void test(TestServerContext ctx, ExecutorService executor) {
		// Runs only when the root element is itself a test target, as with a documentation root
		// read into Documentation.
		if (document != null && document.getDocumentElement() != null) {
			if (document.getDocumentElement() instanceof ITestTarget) {
				((ITestTarget) document.getDocumentElement()).test(ctx,
						executor);
			}
		}
	}

	public ConformanceConsole getConsole() {
		return console;
	}

	/**
	 * testSuite reuses TestCases and testSetRef reuses TestCase. Any other tag becomes a
	 * CommonElement, so a non-null element is returned for every tag.
	 */
	private AbstractElement createElement(XMLStreamReader reader) {
		String localName = reader.getLocalName();
		if ("testcase".equals(localName)) {
			return new TestCase();
		} else if ("testcases".equals(localName)) {
			return new TestCases();
		} else if ("documentation".equals(localName)) {
			return new Documentation();
		} else if ("testSuite".equals(localName)) {
			return new TestCases();
		} else if ("testSetRef".equals(localName)) {
			return new TestCase();
		} else {
			return new CommonElement(reader.getLocalName(),
					reader.getNamespaceURI());
		}
	}

	/**
	 * Returns true at the first start tag named testcase, testcases or documentation, anywhere in
	 * the file. Reaching the end gives false, and so does any error while opening or parsing. The
	 * finally block closes the stream and reader on every path, including the early returns.
	 */
	public static boolean isTestEntry(String entryFile) {
		XMLStreamReader reader = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(entryFile);
			reader = new XbrlInputFactory().createXMLStreamReader(fis);
			int xpp = 0;
			while ((xpp = reader.next()) != XMLStreamConstants.END_DOCUMENT) {
				switch (xpp) {
				case XMLStreamConstants.START_ELEMENT: {
					String localName = reader.getLocalName();
					if ("testcase".equals(localName)) {
						return true;
					} else if ("testcases".equals(localName)) {
						return true;
					} else if ("documentation".equals(localName)) {
						return true;
					}
				}
				}
			}
		} catch (Throwable e) {
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				fis = null;
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
				reader = null;
			}
		}
		return false;
	}

	public TestCaseDocument open(String entryFile) {
		// The label is set before the existence check, so it names the path even when null is
		// returned.
		this.label = entryFile;
		if (entryFile == null || !new File(entryFile).exists()) {
			return null;
		}
		TestCaseDocument doc = new TestCaseDocument(entryFile);
		XMLStreamReader reader = null;
		FileInputStream fis = null;
		// The stack holds the elements still open, and parent is the element that new start tags
		// attach to.
		Stack<AbstractElement> stack = new Stack<AbstractElement>();
		AbstractElement parent = null;

		try {
			fis = new FileInputStream(entryFile);
			reader = new XbrlInputFactory().createXMLStreamReader(fis);

			int xpp = 0;
			while ((xpp = reader.next()) != XMLStreamConstants.END_DOCUMENT) {
				switch (xpp) {
				case XMLStreamConstants.START_ELEMENT: {
					AbstractElement e = this.createElement(reader);
					if (e != null) {
						e.fillAttributes(reader);
						if (parent != null) // 添加子节点
						{
							parent.appendChild(e);
						} else // 根节点
						{
							// The first element becomes the document element and also a child of
							// the document. This lets upward walks from any node reach the
							// TestCaseDocument.
							doc.setDocumentElement(e);
							doc.appendChild(e);
						}
						parent = e;
						stack.push(e);
					}
					if (reader.isEndElement()) {
						if (!stack.isEmpty()) {
							parent = stack.pop();
						}
					}
					break;
				}
				case XMLStreamConstants.END_ELEMENT: {
					// Popping the closed element and peeking gives back its parent. For
					// <a><b/></a>, closing b leaves [a], so parent is a; closing a empties the
					// stack and parent becomes null.
					if (!stack.isEmpty()) {
						stack.pop();
						parent = stack.isEmpty() ? null : stack.peek();
					}
					break;
				}
				}
			}
			reader.close();
			reader = null;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
				reader = null;
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.document = doc;
		doc.setConsole(getConsole());
		return doc;
	}

	/**
	 * No result is held at session level: setTestResult is ignored and getTestResult always gives
	 * null.
	 */
	@Override
	public void setTestResult(Boolean success) {
	}

	@Override
	public Boolean getTestResult() {
		return null;
	}

	@Override
	public String getImageKey() {
		return null;
	}
}
