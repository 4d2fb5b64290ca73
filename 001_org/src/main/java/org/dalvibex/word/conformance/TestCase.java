/*
 * Represents one test case whose content sits in its own XML file, loaded on first use. The first
 * getChildren call resolves uri against the owning document's file, optionally under the parent
 * TestCases root. It then parses that file into a tree whose root element is this object, and
 * caches the resulting TestCaseDocument. Variations, test groups, name and description are then
 * taken from those children and cached. test clears the results of every ITestTarget child and
 * runs each one; results that children report through setTestResult are ANDed here and passed on
 * to the parent.
 */
package org.dalvibex.word.conformance;

import com.ctc.wstx.stax.XbrlInputFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.gbicc.xbrl.core.XbrlUrlResolver;
import net.gbicc.xbrl.core.conformance.XmpElement;

import org.apache.commons.lang3.StringUtils;

import system.web.HttpUtility;

@XmpElement(localName="testcase")
public class TestCase extends AbstractElement implements ITestTarget {
	private String uri;
	private String name;
	private String description;
	private String outpath;
	private String owner;
	private String minimal;
	/**
	 * Built once by getVariations; children added later are not reflected.
	 */
	private List<Variation> variations;
	/**
	 * Null until getChildren has loaded the file; once set, the file is not parsed again.
	 */
	TestCaseDocument document;
	private List<TestGroup> testGroups;
	private String number;


	public List<Variation> getVariations() {
		if (this.variations == null) {
			this.variations = new ArrayList<>();
			if (getChildren() != null) {
				for (AbstractNode node : getChildren()) {
					if (node instanceof Variation) {
						variations.add((Variation) node);
					}
				}
			}
		}
		return this.variations;
	}
	
	/**
	 * Built once from the direct children. A group without an id gets the count of id-less groups
	 * seen so far, so groups A (id "x"), B and C (no id) end up as "x", "1" and "2".
	 */
	public List<TestGroup> getTestGroups() {
		if (this.testGroups == null) {
			int index = 0;
			this.testGroups = new ArrayList<>();
			if (getChildren() != null) {
				for (AbstractNode node : getChildren()) {
					if (node instanceof TestGroup) {
						TestGroup tg = (TestGroup) node;
						if (tg.getId() == null) {
							index++;
							tg.setId(Integer.toString(index));
						}
						testGroups.add(tg);
					}
				}
			}
		}
		return this.testGroups;
	}
	
	@Override
	public String getLabel() {
		return getName();
	}
	
	/**
	 * Null means not run or cleared; otherwise it is the AND of every non-null result reported
	 * since the last clear.
	 */
	Boolean testResult;
	@Override
	public Boolean getTestResult() {
		return this.testResult;
	}
	
	@Override
	public void setTestResult(Boolean value) {
		// Null clears this node and, recursively, every ITestTarget child.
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
				// Once any reported value is false, the result stays false until cleared: true
				// followed by false gives false, and a later true keeps it false.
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
			for(AbstractNode node : getChildren()) {
				if (node instanceof ITestTarget) {
					((ITestTarget)node).setTestResult(null);
				}
			}
		}
		
		// Children run one after another in document order; the executor is only handed on.
		if (this.getChildren() != null) {
			for (AbstractNode node : getChildren()) {
				if (node instanceof ITestTarget) {
					((ITestTarget) node).test(ctx, executor);
				}
			}
		}
	}
	
	@Override
	protected void setAttribute(String nsURI, String prefix, String localName, String value) {
		// Both uri and xlink:href write uri, so whichever attribute comes last wins.
		if (localName.equals("uri")) {
			this.uri = value;
		} else if ("name".equals(localName)) {
			name = value;
		} else if ("description".equals(localName)) {
			this.description = value;
		} else if ("outpath".equals(localName)) {
			this.outpath = value;
		} else if ("owner".equals(localName)) {
			this.owner = value;
		} else if ("href".equals(localName) && "http://www.w3.org/1999/xlink".equals(nsURI)) {
			this.uri = value;
		} else if ("minimal".equals(localName)) {
			// ignored
		} else {
			super.setAttribute(nsURI, prefix, localName, value);
		}
	}
	
	public String getName() {
		// Without a name attribute, the name, description and number child elements are read, with
		// the last one of each kind winning. A number of "12" with a name of "Dates" gives "12:
		// Dates". Because the field is non-null afterwards, the prefix is added only once.
		if (name == null) {
			if (getChildren() != null) {
				for (AbstractNode node : getChildren()) {
					if (node instanceof CommonElement) {
						CommonElement le = (CommonElement) node;
						if ("name".equals(le.localName)) {
							this.name = le.getInnerText();
						} else if ("description".equals(le.localName)) {
							this.description = le.getInnerText();
						} else if ("number".equals(le.localName)) {
							this.number = le.getInnerText();
						}
					}
				}
				if (number != null) {
					name = number + ": " + name;
				}
			}
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOutpath() {
		return outpath;
	}

	public void setOutpath(String outpath) {
		this.outpath = outpath;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getMinial() {
		return minimal;
	}

	public void setMinial(String minial) {
		this.minimal = minial;
	}

	public String getUri() {
		return uri;
	}
	
	public String getAbsoluteUri() {
		// loads the document if needed
		this.getChildren();
		if (this.document != null) {
			String path = this.document.getFileName();
			if (!StringUtils.isEmpty(path)) {
				// Prefers the path of the file that was actually parsed; otherwise the raw uri
				// attribute is returned.
				return HttpUtility.toLocalPath(path);
			}
		}
		return this.uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String getDescription() {
		// Reads the children field directly, so this does not trigger loading the file. Only a
		// single leading newline is removed.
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

	/**
	 * Unknown names become a CommonElement that keeps its local name and namespace, which is what
	 * getName and getDescription search for. testSet maps to this object, so a testSet root fills
	 * this test case. xsd and schema both give SchemaFile, while result and expected both give
	 * Result.
	 */
	private AbstractElement createElement(final XMLStreamReader reader) {
		String ln = reader.getLocalName();
		if ("testcase".equals(ln)) {
			return new TestCase();
		} else if ("testcases".equals(ln)) {
			return new TestCases();
		} else if ("variation".equals(ln)) {
			return new Variation();
		} else if ("data".equals(ln)) {
			return new Data();
		} else if ("xsd".equals(ln)) {
			return new SchemaFile();
		} else if ("instance".equals(ln)) {
			return new InstanceFile();
		} else if ("docx".equals(ln)) {
			return new DocxFile();
		} else if ("idocx".equals(ln)) {
			return new IDocxFile();
		} else if ("linkbase".equals(ln)) {
			return new LinkbaseFile();
		} else if ("schema".equals(ln)) {
			return new SchemaFile();
		} else if ("result".equals(ln)) {
			return new Result();
		} else if ("error".equals(ln)) {
			return new Error();
		} else if ("xbrlError".equals(ln)) {
			return new TestXbrlError();
		} else if ("errorCaption".equals(ln)) {
			return new TestErrorCaption();
		} else if ("logMessage".equals(ln)) {
			return new TestLogMessage();
		} else if ("file".equals(ln)) {
			return new ResultFile();
		} else if ("parameter".equals(ln)) {
			return new Parameter();
		} else if ("assertionTests".equals(ln)) {
			return new AssertionTests();
		} else if ("schemaTest".equals(ln) || "instanceTest".equals(ln)) {
			return new Variation();
		} else if ("testSet".equals(ln)) {
			return this;
		} else if ("testGroup".equals(ln)) {
			return new TestGroup();
		} else if ("schemaTest".equals(ln)) {
			return new Variation();
		} else if ("instanceTest".equals(ln)) {
			return new Variation();
		} else if ("schemaDocument".equals(ln)) {
			return new ConformanceCaseFile();
		} else if ("instanceDocument".equals(ln)) {
			return new ConformanceSuiteFile();
		} else if ("expected".equals(ln)) {
			return new Result();
		} else if ("anchor".equals(ln)) {
			return new ResultAnchor();
		} else {
			return new CommonElement(reader.getLocalName(), reader.getNamespaceURI());
		}
	}

	/**
	 * The stack holds the open elements and last is the element that new children attach to. When
	 * an error occurs, the stack trace is printed and the partly built document is returned, which
	 * has no root if the file could not be opened.
	 */
	private TestCaseDocument parseDocument(String path) {
		TestCaseDocument doc = new TestCaseDocument(path);
		XMLStreamReader reader = null;
		InputStream is = null;
		Stack<AbstractElement> stack = new Stack<>();
		AbstractElement last = null;
		try {
			is = new FileInputStream(path);
			reader = new XbrlInputFactory().createXMLStreamReader(is);
			while (true) {
				int eventType = reader.next();
				if (eventType == XMLStreamConstants.END_DOCUMENT) {
					break;
				}
				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT: {
					reader.getNamespaceURI();
					// 创建元素对象
					AbstractElement element = createElement(reader);
					// A testcase at the root is replaced by this object, so the file's attributes
					// and children land on the object the caller already holds.
					if (last == null && element instanceof TestCase) {
						element = this;
					}
					if (element != null) {
						element.fillAttributes(reader);
						if (last == null) {
							doc.setDocumentElement(element);// 根元素
						} else {
							last.appendChild(element);
						}
						last = element;
						stack.push(element);
					}
					if (reader.isEndElement()) {
						if (!stack.isEmpty()) {
							AbstractElement e = stack.pop();
							last = stack.isEmpty() ? null : stack.peek();
						}
					}
				}
					break;
				case XMLStreamConstants.SPACE:
					break;
				case XMLStreamConstants.CHARACTERS:
					if (last != null) {
						// Text that is only whitespace is dropped; any other text becomes a
						// TextNode under the current element.
						if (!reader.isWhiteSpace()) {
							last.appendChild(new TextNode(reader.getText()));
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT: {
					if (!stack.isEmpty()) {
						// Closing an element makes the enclosing element the attach point again;
						// an empty stack means the top level.
						AbstractElement e = stack.pop();
						last = stack.isEmpty() ? null : stack.peek();
					}
				}
					break;
				case XMLStreamConstants.ENTITY_REFERENCE:
					break;

				default:
					break;
				}
			}
			reader.close();
			reader = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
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
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return doc;
	}

	public String resolvePath(String ctxUri) {
		try {
			// The base is the file URI of the document returned by getDocument, which is the file
			// that referenced this test case.
			String baseUri = this.getDocument().getFileName();
			URI base = new File(baseUri).toURI();
			XbrlUrlResolver ur = new XbrlUrlResolver();
			if (parent instanceof TestCases) {
				String root = ((TestCases) parent).getRoot();
				if (!StringUtils.isEmpty(root)) {
					// The added slash makes the root act as a directory, so that ctxUri is
					// resolved beneath it rather than replacing its last segment.
					base = new URI(ur.resolveUri(base, root).toString() + "/");
				}
			}
			URI uri = ur.resolveUri(base, ctxUri);
			File file = new File(uri);
			String path = file.getAbsolutePath();
			
			// 路径含有+且文件不存在时，按URL编码解码
			if (path.contains("+")) {
				if (file.exists())
				{
					// ok
				}else {
					path = HttpUtility.urlDecode(path);
				}
			}
			return path;
		} catch (Exception e) {
			// Any failure gives null, in which case getChildren leaves document unset and tries
			// again on the next call.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public List<AbstractNode> getChildren() {
		// Loads the file at most once when it succeeds; with an unresolvable uri the result is
		// whatever children already holds.
		if (this.document == null) {
			String path = resolvePath(this.uri);
			if (path != null) {
				document = parseDocument(path);
			}
		}
		return children;
	}

	public boolean hasTestGroup() {
		// Uses the children field without loading. The first Variation or TestGroup in order
		// decides, and if neither is found the answer is false.
		if (children != null) {
			for (AbstractNode ln : children) {
				if (ln instanceof Variation)
					return false;// 如果第一层有variation，则肯定不是testGroup目录。
				if (ln instanceof TestGroup)
					return true;
			}
		}
		return false;
	}

	@Override
	public String getImageKey() {
		return "IMG_OBJ_FOLDER";
	}
	
}
