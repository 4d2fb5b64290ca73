/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.error;

import net.gbicc.xbrl.core.XbrlMessage;

/**
 * Receives each error of a validation, with the message it came from and the tag of the
 * control it is about.
 */
public interface VerificationReportBuilder {
	void reportError(ErrorNode error, XbrlMessage message, String controlTag);
}
