/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * xs:choice.
 */
public class XmlSchemaChoice extends XmlSchemaGroupBase {
	public XmlSchemaChoice() {
	}
}
