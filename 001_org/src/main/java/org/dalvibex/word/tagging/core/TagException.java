package org.dalvibex.word.tagging.core;

/**
 * A failure of a tagging run. It is kept in the run's result for the caller rather than thrown.
 */
public class TagException extends Exception {

	private static final long serialVersionUID = 1L;

	public TagException(String message) {
		super(message);
	}

	public TagException(String message, Throwable cause) {
		super(message, cause);
	}
}
