/*
 * ODSystemException variant with only message and optional cause constructors, inheriting its key
 * prefix.
 */
package com.draronix.mobile.ui.bsd.us.Util;

public class ODNetworkException extends ODSystemException {

	private static final long serialVersionUID = -8915954867457229137L;

	public ODNetworkException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ODNetworkException(String msg) {
		super(msg);
	}

}
