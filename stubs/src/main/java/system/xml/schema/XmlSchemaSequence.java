/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * xs:sequence.
 */
public class XmlSchemaSequence extends XmlSchemaGroupBase {
	public XmlSchemaSequence() {
	}
}
