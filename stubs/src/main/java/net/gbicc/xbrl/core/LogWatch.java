/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import org.apache.log4j.Logger;

/**
 * Shared log of the XBRL processor.
 */
public final class LogWatch {
	private static final Logger logger = Logger.getLogger("net.gbicc.xbrl");

	private LogWatch() {
	}

	public static void error(Object message) {
		if (message instanceof Throwable)
			logger.error(((Throwable) message).getMessage(), (Throwable) message);
		else
			logger.error(message);
	}

	public static void warn(Object message) {
		logger.warn(message);
	}

	public static void info(Object message) {
		logger.info(message);
	}
}
