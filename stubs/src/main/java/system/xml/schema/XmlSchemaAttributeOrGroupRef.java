/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * An attribute or an attribute group reference in a type.
 */
public abstract class XmlSchemaAttributeOrGroupRef extends XmlSchemaObject {
}
