/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * A particle of a content model: an element or a group.
 */
public abstract class XmlSchemaParticle extends XmlSchemaObject {
}
