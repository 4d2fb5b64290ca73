/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * xs:complexType: a particle or a content model, and attributes.
 */
public class XmlSchemaComplexType extends XmlSchemaType {
	private XmlSchemaParticle particle;
	private XmlSchemaObject contentModel;
	private final List<XmlSchemaAttributeOrGroupRef> attributes = new ArrayList<XmlSchemaAttributeOrGroupRef>();

	public XmlSchemaComplexType(XmlSchema schema, boolean topLevel) {
		setParent(schema);
	}

	public XmlSchemaParticle getParticle() {
		return particle;
	}

	public void setParticle(XmlSchemaParticle particle) {
		this.particle = particle;
	}

	/**
	 * The complex or simple content, or null when the type has a particle directly.
	 */
	public XmlSchemaObject getContentModel() {
		return contentModel;
	}

	public void setContentModel(XmlSchemaObject contentModel) {
		this.contentModel = contentModel;
	}

	public List<XmlSchemaAttributeOrGroupRef> getAttributes() {
		return attributes;
	}
}
