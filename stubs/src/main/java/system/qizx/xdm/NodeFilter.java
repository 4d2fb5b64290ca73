/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import system.qizx.api.Node;

/** Chooses nodes by kind and name. */
public interface NodeFilter
{
	boolean accepts(Node node);
}
