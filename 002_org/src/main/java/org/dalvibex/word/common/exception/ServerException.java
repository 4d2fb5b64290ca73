package org.dalvibex.word.common.exception;

/**
 * Checked failure of the server; the base of ValidateException and ServerNotStartupException.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
