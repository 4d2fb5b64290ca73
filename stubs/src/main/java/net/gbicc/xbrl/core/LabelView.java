/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * How concepts are named in messages: by their label or by their name.
 */
public enum LabelView {
	Name, Label
}
