/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

/**
 * Which namespace declarations a lookup covers. The project only names the type.
 */
public enum XmlNamespaceScope {
}
