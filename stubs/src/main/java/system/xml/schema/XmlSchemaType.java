/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * A simple or complex type.
 */
public abstract class XmlSchemaType extends XmlSchemaObject {
}
