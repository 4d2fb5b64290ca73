/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

import java.util.Map;

/**
 * Resolves namespace prefixes and URIs in a scope.
 */
public interface IXmlNamespaceResolver {
	Map<String, String> getNamespacesInScope(XmlNamespaceScope scope);

	String lookupNamespace(String prefix);

	String lookupPrefix(String namespaceName);
}
