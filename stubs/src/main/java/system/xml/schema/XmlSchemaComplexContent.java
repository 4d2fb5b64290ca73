/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * xs:complexContent: a restriction or an extension.
 */
public class XmlSchemaComplexContent extends XmlSchemaObject {
	private boolean mixed;
	private XmlSchemaObject content;

	public XmlSchemaComplexContent() {
	}

	public void setMixed(boolean mixed) {
		this.mixed = mixed;
	}

	public XmlSchemaObject getContent() {
		return content;
	}

	public void setContent(XmlSchemaObject content) {
		this.content = content;
	}
}
