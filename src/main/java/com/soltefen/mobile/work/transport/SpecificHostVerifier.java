package com.soltefen.mobile.work.transport;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts only the host given at construction, with a certificate issued for it.
 */
public class SpecificHostVerifier implements HostnameVerifier {

    public final String host;

    /**
     * A null host makes verify throw a NullPointerException.
     */
    public SpecificHostVerifier(String host){
        this.host = host;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Exact, case-sensitive match, and the session's certificate must be valid for that host.
        return host.equals(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
