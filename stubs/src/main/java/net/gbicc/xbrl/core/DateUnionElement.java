/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.api.util.time.DateTimeException;
import system.qizx.api.util.time.Duration;

/**
 * The xbrli:dateUnion period values: an endDate or instant given as a date means the end of
 * that day, so callers move dates by one day.
 */
public final class DateUnionElement {
	public static final Duration P1D = duration("P1D");
	public static final Duration MinusP1D = duration("-P1D");

	private DateUnionElement() {
	}

	private static Duration duration(String text) {
		try {
			return Duration.parseDuration(text);
		} catch (DateTimeException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
