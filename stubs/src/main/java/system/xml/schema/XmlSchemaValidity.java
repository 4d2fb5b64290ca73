/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * Outcome of validating a node.
 */
public enum XmlSchemaValidity {
	Valid
}
