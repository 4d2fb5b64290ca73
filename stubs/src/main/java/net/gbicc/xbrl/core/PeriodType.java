/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * The xbrli:periodType of a concept; Forever and Never name the periods no concept type gives.
 */
public enum PeriodType {
	None, Instant, Duration, Forever, Never;

	/**
	 * "instant" or "duration" (case ignored); None for anything else.
	 */
	public static PeriodType tryParse(String text) {
		if ("instant".equalsIgnoreCase(text))
			return Instant;
		if ("duration".equalsIgnoreCase(text))
			return Duration;
		return None;
	}
}
