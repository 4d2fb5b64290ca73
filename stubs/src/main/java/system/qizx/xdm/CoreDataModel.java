/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

/** The data model a document and its elements belong to, with its base URI. */
public class CoreDataModel implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	final String baseURI;
	/** The document made on this model, owner of elements made from it. */
	XdmDocument document;

	public CoreDataModel(String baseURI)
	{
		this.baseURI = baseURI;
	}
}
