/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

/** Marks a namespace context that holds variables of its own; the stand-in reads nothing from it. */
public interface IVariableScope
{
}
