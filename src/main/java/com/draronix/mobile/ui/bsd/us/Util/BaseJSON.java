/*
 * Serializable base for JSON responses, holding an error message list, an error code, a success
 * flag and version info, together with string constants for the known response codes. The
 * constructor fills every field with a non-null default: no messages, an empty code, not
 * successful, and a fresh MobileVersionInfo.
 */
package com.draronix.mobile.ui.bsd.us.Util;

import java.io.Serializable;

public class BaseJSON implements Serializable {

	private static final long serialVersionUID = -3512897033332557030L;

	private String[] errorMessages;
	private String errorCode;
	private boolean success;
	private MobileVersionInfo versionInfo;
	
	/**
	 * Groups the codes F0, F1, F5 and F6 as one accepted-credit set.
	 */
	public static final String[] ACCEPT_CREDIT = {"F0" , "F1", "F5", "F6"};
	/**
	 * Codes are Strings, so comparisons need equals rather than ==; most are digit strings, but
	 * ZIP_LOGIN_REQUIRED_CLIENT and NETWORK_ERROR are words.
	 */
	public static final String OK = "0";
	public static final String BACKEND_DOWN = "1";
	public static final String SYSTEM_ERROR = "2";
	public static final String APP_ERROR = "3";
	public static final String VERSION_CHECK_FAILED = "4";	

	public static final String SESSION_EXPIRED = "5";
	public static final String LOGIN_REQUIRED = "6";
	public static final String ZIP_LOGIN_REQUIRED = "7";
	public static final String ZIP_LOGIN_REQUIRED_CLIENT = "POSTAL";

	public static final String NETWORK_ERROR = "NO_NETWORK";
	public static final String CART_BACK_ORDER = "10";
	public static final String WLR_LOGIN_REQUIRED = "20";

	/**
	 * Five-digit zero-padded strings, so "00100" is not equal to "100".
	 */
	public static final String TOKENIZATION_ERROR = "00100";
	public static final String TOKENIZATION_ERROR_2 = "00200";

	
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	/**
	 * Defaults mean the getters return non-null values until a setter is passed null.
	 */
	public BaseJSON() {
		super();
		errorMessages = new String[0];
		errorCode = "";
		success = false;
		versionInfo = new MobileVersionInfo();
	}

	public String[] getErrorMessages() {
		return errorMessages;
	}
	public void setErrorMessages(String[] errorMessages) {
		this.errorMessages = errorMessages;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public MobileVersionInfo getVersionInfo() {
		return versionInfo;
	}
	public void setVersionInfo(MobileVersionInfo versionInfo) {
		this.versionInfo = versionInfo;
	}

}
