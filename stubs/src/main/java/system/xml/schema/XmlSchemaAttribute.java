/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

import system.qizx.api.QName;

/**
 * xs:attribute, as a loader reads it.
 */
public class XmlSchemaAttribute extends XmlSchemaAttributeOrGroupRef {
	private final String name;
	private final QName wireName;
	private final String defaultValue;
	private final String fixedValue;

	public XmlSchemaAttribute(QName wireName, String defaultValue, String fixedValue) {
		this.wireName = wireName;
		this.name = wireName != null ? wireName.getLocalPart() : null;
		this.defaultValue = defaultValue;
		this.fixedValue = fixedValue;
	}

	public String getName() {
		return name;
	}

	/**
	 * The qualified name the attribute has in instances.
	 */
	public QName getWireName() {
		return wireName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getFixedValue() {
		return fixedValue;
	}
}
