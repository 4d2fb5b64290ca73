/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.extensions;

/** The two parts of a prefixed name (see XmlHelper.split). */
public class PrefixLocalName
{
	public String prefix;
	public String localName;
}
