/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

/** A node of the data model. */
public interface Node extends Item
{
	/** Node nature codes returned by getNodeNature. */
	int DOCUMENT = 1;
	int ELEMENT = 2;
	int ATTRIBUTE = 3;
	int NAMESPACE = 4;
	int PROCESSING_INSTRUCTION = 5;
	int COMMENT = 6;
	int TEXT = 7;

	int getNodeNature();

	boolean isElement() throws DataModelException;

	QName getNodeName() throws DataModelException;

	String getLocalName() throws DataModelException;

	String getStringValue() throws DataModelException;

	Node getParent();

	Node getFirstChild();

	Node getNextSibling();

	/** The next node in document order (descending into children first). */
	Node getNextNode();

	String getAttributeValue(QName name);

	String getBaseURI() throws DataModelException;

	/** The namespace bound to a prefix in scope of this node, or null. */
	String getNamespaceUri(String prefix) throws DataModelException;

	/** A prefix bound to the namespace in scope of this node, or null. */
	String getNamespacePrefix(String namespaceURI) throws DataModelException;
}
