/*
 * Checked I/O exception; EurekaStorageGate throws it when no remote storage server is set for
 * report callbacks.
 */
package org.dalvibex.word.common.exception;

import java.io.IOException;

public class EurekaServerException extends IOException {

	private static final long serialVersionUID = -3453654364564456L;

	public EurekaServerException(String message) {
		super(message);
	}

	public EurekaServerException(String message, Exception ex) {
		super(message,ex);
	}
}
