/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.ext;

/** A service handed to expressions as a wrapped object (the validator's resolve service). */
public interface IResolveServerice
{
}
