/*
 * Concrete ODBaseException whose constructors pass straight through to the base, with
 * getErrorKeyPrefix as its only own behaviour.
 */
package com.draronix.mobile.ui.bsd.us.Util;

public class ODSystemException extends ODBaseException {
	private static final long serialVersionUID = 1L;

	public ODSystemException(String msg) {
		super(msg);
	}

	public ODSystemException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
    public ODSystemException(String errorCode, String errMsg,
			Throwable cause) {
    	// Overloads without a source pass "" as errorSource.
    	super("", errorCode, errMsg, cause);
	}

    public ODSystemException(String errorSource, String errorCode, String errMsg,
			Throwable cause) {
    	super(errorSource, errorCode, errMsg, cause);
	}
    
    public ODSystemException(String errorCode, String errMsg) {
		super("", errorCode, errMsg);
	}

	public ODSystemException(String errorSource, String errorCode, String errMsg) {
		super(errorSource, errorCode, errMsg);
	}

	@Override
	public String getErrorKeyPrefix() {
		// Keys from getErrorKey are namespaced under this fully qualified class name, which
		// ODNetworkException inherits.
		return ODSystemException.class.getName();
	}
}
