/*
 * Parses a conformance test-case XML file with StAX into a tree of AbstractElement nodes under a
 * TestCaseDocument. Running the tests is handed to the document's root element when that root is
 * an ITestTarget. Until open succeeds, the accessors give null or an empty list and test does
 * nothing. The console may be set before or after open, because both setConsole and open pass it
 * on to the document. isTestEntry is a separate static check of whether a file contains a
 * recognised test element.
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

public class TestSession implements ITestTarget{
	
	/**
	 * Package-private and assigned only by open.
	 */
	TestCaseDocument document;

	private String label;
	
	private ConformanceConsole console;

	/**
	 * Every path returns the document itself, which is null only when no file has been opened.
	 */
	public Object getRoot(){
		if (document == null) return document;
		if (document.documentElement == null) return document;
		List<AbstractNode> list = document.documentElement.getChildren();
		if (list == null) return document;
		for (AbstractNode node : list) {
			if (node instanceof AbstractElement) {
				((AbstractElement)node).getChildren();
			}
		}
		
		return document;
	}
	
	/**
	 * Returns a new empty list when nothing is loaded, so callers can iterate without a null
	 * check.
	 */
	public List<AbstractNode> getChildren(){
		if (document != null && document.documentElement != null){
			return document.documentElement.getChildren();
		}
		return new ArrayList<AbstractNode>();
	}

	public TestCaseDocument getDocument() {
		return document;
	}

	public String getDescription() {
		return null;
	}

	public String getLabel() {
		return label;
	}
	
	public void setConsole(ConformanceConsole console) {
		this.console = console;
		if (this.document != null) this.document.setConsole(this.console);
	}
	
	public void test(TestServerContext context,ExecutorService executor){
		if (document != null && document.documentElement != null){
			if (document.documentElement instanceof ITestTarget) {
				((ITestTarget)document.documentElement).test(context, executor);
			}
		}
	}
	
	public ConformanceConsole getConsole() {
		return console;
	}

	/**
	 * Never returns null. testSuite is built as TestCases and testSetRef as TestCase. Any other
	 * name becomes a CommonElement that keeps its local name and namespace URI.
	 */
	private AbstractElement createElement(XMLStreamReader reader){
		String name = reader.getLocalName();
		if ("testcase".equals(name)){
			return new TestCase();
		}else if ("testcases".equals(name)) {
			return new TestCases();
		}else if ("documentation".equals(name)) {
			return new Documentation();
		}else if ("testSuite".equals(name)){
			return new TestCases();
		}else if ("testSetRef".equals(name)) {
			return new TestCase();
		}else {
			return new CommonElement(reader.getLocalName(),reader.getNamespaceURI());
		}
	}
	
	/**
	 * Checks start elements in document order and returns true at the first testcase, testcases or
	 * documentation element. It does not match testSuite, unlike createElement.
	 */
	public static boolean isTestEntry(String file){
		XMLStreamReader reader = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			XbrlInputFactory factory = new XbrlInputFactory();		
			reader = factory.createXMLStreamReader(fis);
			
			for (int type = reader.next(); type != XMLStreamConstants.END_DOCUMENT; type = reader.next()) {
				switch (type) {
				case XMLStreamConstants.START_ELEMENT:
					String name = reader.getLocalName();
					if ("testcase".equals(name)){
						return true;
					}else if ("testcases".equals(name)) {
						return true;
					}else if ("documentation".equals(name)) {
						return true;
					}
					break;
				}
			}				
		}catch(Throwable e){
			return false;		
		}finally {
			if (fis != null) try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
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

	public TestCaseDocument open(String file){
		// The label is set before the existence check, so a missing path still becomes the label.
		// In that case the method returns null and leaves any earlier document in place.
		label = file;
		if (file == null || !(new File(file).exists())) return null;
		TestCaseDocument doc = new TestCaseDocument(file);
		
		
		XMLStreamReader reader = null;
		// The stack holds the open elements and parent is its top. For
		// <testcases><testcase/></testcases>, testcases becomes root with stack [testcases].
		// testcase is appended, giving [testcases, testcase]. Its end pops back to parent
		// testcases, and the final end empties the stack and sets parent to null.
		Stack<AbstractElement> stack = new Stack<AbstractElement>();
		AbstractElement parent = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			XbrlInputFactory factory = new XbrlInputFactory();		
			reader = factory.createXMLStreamReader(fis);
			
			for (int type = reader.next(); type != XMLStreamConstants.END_DOCUMENT; type = reader.next()) {
				switch (type) {
				case XMLStreamConstants.START_ELEMENT:
					AbstractElement current = createElement(reader);
					if (current != null) {
						current.fillAttributes(reader);
						//连接节点
						if (parent != null) parent.appendChild(current);
						else {
							// Only the first element that has no parent becomes documentElement.
							doc.documentElement = current;
							doc.appendChild(current);
						}
						
						
						parent = current;						
						stack.push(parent);
					}
					
					if (reader.isEndElement()){
						if (!stack.isEmpty()) parent = stack.pop();
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if (!stack.isEmpty()) {
						stack.pop();
						if (stack.isEmpty()){
							parent = null;
						}else {
							parent = stack.peek();
						}
					}
					break;
				}
			}
			
			reader.close();
			reader = null;
		}catch(FileNotFoundException e){
			// Parse errors are only printed, so the partly built tree below is still stored and
			// returned.
			e.printStackTrace();
		}catch (XMLStreamException e) {
			e.printStackTrace();
		}catch (FactoryConfigurationError e) {
			e.printStackTrace();
		}finally {
			if (fis != null) try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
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

		this.document = doc;
		this.document.setConsole(getConsole());
		return doc;
	}

	
	/**
	 * A session has no result of its own: the getter always gives null and the setter discards its
	 * value.
	 */
	public Boolean getTestResult() {
		return null;
	}

	public void setTestResult(Boolean value) {
	}

	public String getImageKey() {
		return null;
	}
	
}
