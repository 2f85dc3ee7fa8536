/*
 * Holds one transport's request values: the string HttpTransportImpl sends as User-Agent, a single
 * timeout for connect and read, and the SecuritySettings that supply the challenge key.
 */
package com.soltefen.mobile.work.transport;

import com.soltefen.mobile.work.support.SecuritySettings;

public class RequestConfig {

    public final String url;
    public final int timeout;
    public final SecuritySettings settings;

    public RequestConfig(String url, int timeout, SecuritySettings settings) {
        this.url = url;
        this.timeout = timeout;
        this.settings = settings;
    }

    public String getKey() {
        // Reads through settings on each call, so settings must be non-null whenever a key is
        // requested.
        return settings.getChallengeKey();
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUrl() {
        return url;
    }

}
