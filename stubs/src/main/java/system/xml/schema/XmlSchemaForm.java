/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * elementFormDefault / attributeFormDefault values.
 */
public enum XmlSchemaForm {
	QUALIFIED, UNQUALIFIED
}
