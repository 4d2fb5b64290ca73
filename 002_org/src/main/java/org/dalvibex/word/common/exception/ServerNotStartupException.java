/*
 * A ServerException subtype built from a message alone, adding no state of its own.
 */
package org.dalvibex.word.common.exception;

public class ServerNotStartupException extends ServerException {

	private static final long serialVersionUID = 1L;

	public ServerNotStartupException(String message) {
		super(message);
	}

}
