/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.api.QName;

/** Chooses nodes by kind and name. */
public interface NodeFilter
{
	/** The node nature the filter accepts, or 0 for any. */
	int getNodeKind();

	boolean accepts(Node node);

	boolean accepts(int nodeKind, QName name);
}
