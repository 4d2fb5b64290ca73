/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

/** Kinds of data-model nodes. */
public enum XdmNodeType
{
	Document, Element, Attribute, Namespace, ProcessingInstruction, Comment, Text
}
