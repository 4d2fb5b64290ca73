/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;

/**
 * xs:restriction inside xs:complexContent.
 */
public class XmlSchemaComplexContentRestriction extends XmlSchemaObject {
	private QName baseTypeName;
	private XmlSchemaParticle particle;
	private final List<XmlSchemaAttributeOrGroupRef> attributes = new ArrayList<XmlSchemaAttributeOrGroupRef>();

	public XmlSchemaComplexContentRestriction() {
	}

	public void setBaseTypeName(QName baseTypeName) {
		this.baseTypeName = baseTypeName;
	}

	public XmlSchemaParticle getParticle() {
		return particle;
	}

	public void setParticle(XmlSchemaParticle particle) {
		this.particle = particle;
	}

	public List<XmlSchemaAttributeOrGroupRef> getAttributes() {
		return attributes;
	}
}
