/*
 * Installs a hostname verifier on each HTTPS connection; the verifier defers to the platform
 * default and records failures in a PreferenceStore. A new FallbackHostVerifier is made on each
 * adapt call, and all of them share the adapter's store. Connections that are not HTTPS are left
 * as they are.
 */
package com.soltefen.mobile.work.transport;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.work.support.PreferenceStore;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Verifies HTTPS hosts with the platform default verifier.
 * A failed default verification clears the stored "httpsHostVerified" flag.
 */
public class HostVerifyingTrustAdapter implements com.soltefen.mobile.service.communication.SSLTrustAdapter {

    public static final Logger LOGGER = com.soltefen.mobile.logging.LogFactory.getLogger(HostVerifyingTrustAdapter.class);
    public final PreferenceStore preferences;

    public HostVerifyingTrustAdapter(PreferenceStore preferences){
        this.preferences = preferences;
    }

    /**
     * A static accessor that lets the nested verifier log through this class's logger.
     */
    public static Logger getLogger() {
        return LOGGER;
    }

    @Override
    public void adapt(HttpURLConnection connection) {
        if(connection instanceof HttpsURLConnection) {
            HostnameVerifier hostnameVerifier = new FallbackHostVerifier(preferences);
            ((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
        }
    }

    @Override
    public Object getConnectionManager() {
        // Returns null.
        return null;
    }

    public static class FallbackHostVerifier implements HostnameVerifier {

        public final PreferenceStore preferences;

        public FallbackHostVerifier(PreferenceStore preferences){
            this.preferences = preferences;

        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The default result is returned unchanged, so a failed check still rejects the host;
            // the only addition is the side effect below.
            boolean verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            if (!verified) {
                getLogger().log('w',"Failed verifying host %s using DefaultHostnameVerifier",hostname);
                // Only FALSE is ever written here; nothing in this class sets the flag back.
                preferences.put("httpsHostVerified",Boolean.FALSE);
            }
            return verified;
        }
    }
}
