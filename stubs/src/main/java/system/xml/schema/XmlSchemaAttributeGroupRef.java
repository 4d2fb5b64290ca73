/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

import system.qizx.api.QName;

/**
 * xs:attributeGroup ref="...".
 */
public class XmlSchemaAttributeGroupRef extends XmlSchemaAttributeOrGroupRef {
	private QName refName;

	public XmlSchemaAttributeGroupRef(XmlSchema parent) {
		setParent(parent);
	}

	public QName getRefName() {
		return refName;
	}

	public void setRefName(QName refName) {
		this.refName = refName;
	}
}
