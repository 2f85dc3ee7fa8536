/*
 * Abstract checked exception that carries an optional source, code and cause, plus three ODErrors
 * lists (errors, warnings, infos), next to the message. Subclasses supply only getErrorKeyPrefix,
 * which getErrorKey joins with the code to form a key. The message and the key fall back to the
 * cause or to the first queued ODError when the exception's own values are empty. The cause is
 * kept in a private field that the getCause, getMessage and printStackTrace overrides read instead
 * of the superclass's cause.
 */
package com.draronix.mobile.ui.bsd.us.Util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public abstract class ODBaseException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Errors, warnings and infos start as the shared ODErrors.NULL instance, which hasErrors(),
	 * hasWarnings() and hasInfos() count as none set.
	 */
	private ODErrors errors = ODErrors.NULL;
	private ODErrors warnings = ODErrors.NULL;
	private ODErrors infos = ODErrors.NULL;
	/**
	 * Set only by constructors and read through the getCause override, so a cause attached with
	 * initCause is never returned by getCause.
	 */
	private Throwable cause = null;
	private String errorSource;
	private String errorCode;    

	public ODBaseException() {
		super();
	}

	public ODBaseException(String msg) {
		super(msg);
	}

	public ODBaseException(String msg, Throwable cause) {
		super(msg);
		this.cause = cause;
	}

	/**
	 * Warnings and infos stay at ODErrors.NULL; passing null errors makes hasErrors false and
	 * getFirstError return null.
	 */
	public ODBaseException(String errorSource, String errorCode, ODErrors errors, String errMsg) {
		super(errMsg);
		this.errorSource = errorSource;
		this.errorCode = errorCode;
		this.errors = errors;
	}

	public ODBaseException(String errorSource, String errorCode, String errMsg) {
		super(errMsg);
		this.errorSource = errorSource;
		this.errorCode = errorCode;
	}

	public ODBaseException(String errorSource, String errorCode, String errMsg,
			Throwable cause) {
		super(errMsg);
		this.cause = cause;
		this.errorSource = errorSource;
		this.errorCode = errorCode;
	}

	public ODBaseException(String errorSource, String errorCode, String errMsg,
			Throwable cause, ODErrors errors) {
		super(errMsg);
		this.cause = cause;
		this.errorSource = errorSource;
		this.errorCode = errorCode;
		this.errors = errors;
	}

	public ODBaseException(String msgString, ODErrors errs) {
		this(msgString);
		errors = errs;
	}

	public Throwable getCause() {
		if (cause == null)
			return null;
		else
			return cause;
	}

	/**
	 * Returns the own message when set and non-empty; otherwise, with a cause present, returns the
	 * cause's message.
	 */
	public String getMessage() {
		String errorMessage = "";
		try {
			Throwable baseCause = getCause();
			if (baseCause == null)
				return super.getMessage();
			if (baseCause != null) {
				StringBuffer sb = new StringBuffer();
				if (super.getMessage() != null && !super.getMessage().equals(""))
					sb.append(super.getMessage());
				else {
					// Example: an own message of "" and a cause whose message is "timeout" yield
					// "timeout".
					sb.append(baseCause.getMessage());
				}
				errorMessage = sb.toString();
			}
		}
		catch (Exception ex) {

		}
		// If building the text throws, the result stays the empty string.
		return errorMessage;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Prints this exception's trace, then the stored cause's trace to the same target; the three
	 * overloads differ only in output type.
	 */
	public void printStackTrace() {
		super.printStackTrace();
		Throwable baseCause = getCause();
		if (this.cause != null)
			baseCause.printStackTrace();
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		Throwable baseCause = getCause();
		if (this.cause != null)
			baseCause.printStackTrace(s);
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		Throwable baseCause = getCause();
		if (this.cause != null)
			baseCause.printStackTrace(s);
	}

	/**
	 * return the errorKey, if errorCode is empty we use the errorCode of the first error in the errors list
	 */
	public String getErrorKey() {
		String errCode = "";
		if (errorCode != null && errorCode.length() > 0) {
			errCode = errorCode;
		} else {
			ODError firstError = getFirstError();
			if (firstError != null) {
				errCode = firstError.getErrorCode();
			}
		}

		// When the prefix is blank after trimming, the bare code is returned without the "error."
		// segment.
		String errPrefix = SafeConvert.convertToStringNotNull(getErrorKeyPrefix(), ""); 
		if (errPrefix.trim().length() == 0) {
			return errCode;
		}

		// For an ODSystemException with code "E42" this gives
		// "error.com.draronix.mobile.ui.bsd.us.Util.ODSystemException.E42"; with no code and no
		// queued error the key ends in a bare dot.
		return "error." + getErrorKeyPrefix() + "." + errCode;
	}

	public abstract String getErrorKeyPrefix();   

	/**
	 * return the errorKey of the passed exception.
	 */
	public String getErrorKey(ODBaseException exc, ODError err) {
		String errCode = "";
		if (err.getErrorCode() != null && err.getErrorCode().length() > 0) {
			errCode = err.getErrorCode();
		}

		return "error." + exc.getErrorKeyPrefix() + "." + errCode;
	}

	/**
	 * Falls back to the first queued error's message when getMessage gives null or empty; the
	 * result can still be null or empty when no error is queued.
	 */
	public String getErrorMsg() {
		String errMsg = getMessage();
		if (errMsg == null || errMsg.length() <= 0) {
			ODError firstError = getFirstError();
			if (firstError != null) {
				errMsg = firstError.getMessage();
			}
		}

		return errMsg;
	}

	/**
	 * Returns null when errors is null or its list is empty; only index 0 is consulted.
	 */
	private ODError getFirstError() {
		if (errors != null) {
			ArrayList<ODError> errs = errors.getErrors();
			if (errs != null && errs.size() > 0) {
				return errs.get(0);
			}
		}

		return null;
	}

	/**
	 * Compares by identity with the shared NULL instance, so any other ODErrors, even an empty
	 * one, counts as present; the same holds for warnings and infos.
	 */
	public boolean hasErrors() {
		return errors != null && errors != ODErrors.NULL;
	}

	public boolean hasWarnings() {
		return warnings != null && warnings != ODErrors.NULL;
	}

	public boolean hasInfos() {
		return infos != null && infos != ODErrors.NULL;
	}

	public ODErrors getErrors() {
		return errors;
	}

	public ODErrors getInfos() {
		return infos;
	}

	public ODErrors getWarnings() {
		return warnings;
	}

	public void setErrors(ODErrors errors) {
		this.errors = errors;
	}

	public void setInfos(ODErrors infos) {
		this.infos = infos;
	}

	public void setWarnings(ODErrors warnings) {
		this.warnings = warnings;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorSource() {
		return errorSource;
	}

	/**
	 * These return the setter names as plain strings and must change along with setErrors,
	 * setInfos or setWarnings.
	 */
	public static String methodName4setErrors() {
		return "setErrors";
	}

	public static String methodName4setInfos() {
		return "setInfos";
	}

	public static String methodName4setWarnings() {
		return "setWarnings";
	}
}
