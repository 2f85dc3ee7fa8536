/*
 * Limits TLS trust for HTTPS connections to one CA certificate read from the app's assets. The SSL
 * socket factory is built on the first adapt call, cached in the instance, and then set on every
 * HTTPS connection passed in. Hosts whose name contains "localhost" also get a
 * SpecificHostVerifier for that exact name. If the certificate can't be loaded, adapt throws and
 * the factory stays null, so the next call tries again.
 */
package com.soltefen.mobile.work.transport;

import android.content.Context;

import com.soltefen.mobile.logging.Logger;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CertificateTrustAdapter implements com.soltefen.mobile.service.communication.SSLTrustAdapter {

    public final Context context;
    /**
     * A path inside the app's assets, opened through the AssetManager.
     */
    public final String certificatePath;
    /**
     * Null until the first adapt call that builds a context successfully.
     */
    public SSLSocketFactory socketFactory;

    public static final Logger LOGGER = com.soltefen.mobile.logging.LogFactory.getLogger(CertificateTrustAdapter.class);

    public CertificateTrustAdapter(Context context, String certificatePath) {
        this.certificatePath = certificatePath;
        this.context = context;
    }

    // Builds a TLS context that trusts the certificate bundled in the app assets.
    private SSLContext createSslContext() {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Errors opening the asset end up in the FileNotFoundException or IOException branches
            // below.
            InputStream caInput = new BufferedInputStream(context.getAssets().open(certificatePath));
            Certificate ca;
            try {
                ca = certificateFactory.generateCertificate(caInput);
            } finally {
                // Runs even when parsing fails, so the asset stream is always released.
                caInput.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty store; KeyStore refuses setCertificateEntry
            // until the store has been loaded.
            keyStore.load(null, null);
            // The store holds only this certificate, so the trust managers accept only chains that
            // end at it.
            keyStore.setCertificateEntry("ca", ca);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; a null random source
            // uses the default.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (CertificateException ce) {
            LOGGER.log('e',"Failed validating certificate", ce);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            LOGGER.log('e', "could not generate ssl context for certificate %s due to exception",certificatePath, e);
        } catch (FileNotFoundException e) {
            LOGGER.log('e', "Can't locate certificate %s", certificatePath);
        } catch (IOException e) {
            LOGGER.log('e',"Exception when trying to create ssl context", e);
        }
        // Every failure path logs and then ends here with an unchecked exception that carries a
        // fixed message; no context is returned.
        throw new RuntimeException("e");
    }

    @Override
    public void adapt(HttpURLConnection connection) {
        if (socketFactory == null) {
            SSLContext sslContext = createSslContext();
            // Built once and reused for every later connection that passes through this adapter.
            socketFactory = sslContext.getSocketFactory();
        }
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection sslConnection = ((HttpsURLConnection) connection);
            sslConnection.setSSLSocketFactory(socketFactory);
            // This is a substring test, so "localhost" and "dev.localhost.test" each get a
            // verifier bound to their own exact name. Other hosts keep the connection's existing
            // verifier.
            if(connection.getURL().getHost().contains("localhost")) {
                sslConnection.setHostnameVerifier(new SpecificHostVerifier(connection.getURL().getHost()));
            }
        }
    }

    @Override
    public Object getConnectionManager() {
        // Returns null.
        return null;
    }
}
