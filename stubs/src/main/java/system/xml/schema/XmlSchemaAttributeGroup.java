/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

import system.qizx.api.QName;

/**
 * xs:attributeGroup.
 */
public class XmlSchemaAttributeGroup extends XmlSchemaObject {
	private final QName qName;

	public XmlSchemaAttributeGroup(QName qName) {
		this.qName = qName;
	}

	public QName getQName() {
		return qName;
	}
}
