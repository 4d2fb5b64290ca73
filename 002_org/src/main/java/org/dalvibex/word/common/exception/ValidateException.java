/*
 * A ServerException that also carries a ValidateResultType, so a handler can branch on the kind of
 * validation result.
 */
package org.dalvibex.word.common.exception;

import org.dalvibex.word.common.protocol.ValidateResultType;

public class ValidateException extends ServerException {

	private static final long serialVersionUID = 1L;
	
	private ValidateResultType _type;

	public ValidateException(ValidateResultType type, String message) {
		super(message);
		
		this._type = type;
	}
	
	public ValidateException(ValidateResultType type, Exception ex) {
		// The message is copied from the cause, so ex must not be null.
		super(ex.getMessage(),ex);
		
		this._type = type;
	}
	
	public ValidateResultType getResultType(){
		return this._type;
	}

}
