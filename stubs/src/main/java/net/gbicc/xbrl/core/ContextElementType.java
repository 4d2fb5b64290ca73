/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * Where dimension members of a context go: the entity's segment or the context's scenario.
 */
public enum ContextElementType {
	None, Segment, Scenario
}
