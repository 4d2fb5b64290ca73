/* Stand-in for the outside library system.message (not served by any registry): only the members this project calls. */
package system.message;

import net.gbicc.xbrl.core.MsgLevel;

/**
 * Message levels by their general names; they are the XBRL message levels.
 */
public final class MessageLevel {
	private MessageLevel() {
	}

	public static final MsgLevel Warning = MsgLevel.Warning;

	public static final MsgLevel Error = MsgLevel.Error;
}
