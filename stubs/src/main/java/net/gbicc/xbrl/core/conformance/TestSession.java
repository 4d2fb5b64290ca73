/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.conformance;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import com.ctc.wstx.stax.XbrlInputFactory;

/**
 * A run of a conformance suite.
 */
public class TestSession {
	/**
	 * True when the file is an entry of a conformance suite: its document element is testcase,
	 * testcases or documentation. False for any other or unreadable file.
	 */
	public static boolean isTestEntry(String file) {
		try (InputStream in = new FileInputStream(file)) {
			XMLStreamReader reader = new XbrlInputFactory().createXMLStreamReader(in);
			try {
				while (reader.hasNext()) {
					if (reader.next() == XMLStreamConstants.START_ELEMENT) {
						String name = reader.getLocalName();
						return "testcase".equals(name) || "testcases".equals(name) || "documentation".equals(name);
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
}
