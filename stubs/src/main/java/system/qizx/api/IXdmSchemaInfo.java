/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaType;
import system.xml.schema.XmlSchemaValidity;

/** What schema validation found for a node. */
public interface IXdmSchemaInfo
{
	XmlSchemaValidity getValidity();

	XmlSchemaElement getSchemaElement();

	XmlSchemaType getSchemaType();
}
