/*
 * Serializable holder for a latest version, a last supported version, a warning text, a
 * must-upgrade flag and an app store URL, each read and written only through plain getters and
 * setters. The strings start as empty rather than null and the flag as false, so a fresh instance
 * returns "" from every string getter.
 */
package com.draronix.mobile.ui.bsd.us.Util;

import java.io.Serializable;

public class MobileVersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String latestVersion = "";
	private String lastSupportedVer = "";
	private String versionWarn = "";
	private boolean mustUpgrade = false;
	private String appStoreUrl = "";


	public String getLatestVersion() {
		return latestVersion;
	}
	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}
	public String getLastSupportedVer() {
		return lastSupportedVer;
	}
	public void setLastSupportedVer(String lastSupportedVer) {
		this.lastSupportedVer = lastSupportedVer;
	}
	public String getVersionWarn() {
		return versionWarn;
	}
	public void setVersionWarn(String versionWarn) {
		this.versionWarn = versionWarn;
	}
	public boolean isMustUpgrade() {
		return mustUpgrade;
	}
	public void setMustUpgrade(boolean mustUpgrade) {
		this.mustUpgrade = mustUpgrade;
	}
	public String getAppStoreUrl() {
		return appStoreUrl;
	}
	public void setAppStoreUrl(String appStoreUrl) {
		this.appStoreUrl = appStoreUrl;
	}
}
