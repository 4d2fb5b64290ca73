/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

import system.qizx.api.QName;

/**
 * xs:attribute, as a loader reads it.
 */
public class XmlSchemaAttribute extends XmlSchemaAttributeOrGroupRef {
	private String name;
	private QName wireName;
	private String defaultValue;
	private String fixedValue;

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
