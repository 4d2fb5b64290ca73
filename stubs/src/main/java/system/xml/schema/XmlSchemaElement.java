/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * xs:element. Subclasses fill the default and fixed values they read.
 */
public class XmlSchemaElement extends XmlSchemaParticle {
	protected String defaultValue;
	protected String fixedValue;

	public XmlSchemaElement(XmlSchema schema, boolean topLevel) {
		setParent(schema);
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getFixedValue() {
		return fixedValue;
	}
}
