/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * A schema document. Subclasses hold the items, namespaces and externals they load or build.
 */
public abstract class XmlSchema extends XmlSchemaObject {

	protected XmlSchema() {
	}

	/**
	 * The prefix the schema declares for a namespace URI, or null.
	 */
	public abstract String getPrefixOfNamespace(String namespaceURI);
}
