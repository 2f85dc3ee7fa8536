package com.soltefen.mobile.work.transport;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts only the host given at construction.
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
        // Exact, case-sensitive match; the SSL session is not checked at all.
        return host.equals(hostname);
    }
}
