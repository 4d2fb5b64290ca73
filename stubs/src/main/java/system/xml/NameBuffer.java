/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

/**
 * Name table that callers fill ahead with the names they will compare.
 */
public class NameBuffer extends NameTable {
}
