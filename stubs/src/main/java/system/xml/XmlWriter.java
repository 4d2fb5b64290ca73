/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamWriter2;
import org.codehaus.stax2.util.StreamWriter2Delegate;

import com.ctc.wstx.stax.WstxOutputFactory;

/**
 * XML writer over a character stream: a StAX stream writer (woodstox) that documents write
 * themselves to.
 */
public class XmlWriter extends StreamWriter2Delegate {
	private static final XMLOutputFactory factory = new WstxOutputFactory();

	public XmlWriter(Writer writer) throws XMLStreamException {
		super((XMLStreamWriter2) factory.createXMLStreamWriter(writer));
	}
}
