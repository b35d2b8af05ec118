/*
 * Builds a TLS socket factory whose trust store holds exactly the given certificates, so the
 * server is checked against those and not the platform's default roots. Any failure, such as an
 * unparsable certificate, comes out as IllegalStateException with its cause.
 */
package com.beltabex.sdk.util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsUtils {
    /**
     * 信任给定的证书。客户端证书（bksFile、password）没有调用方使用，不做处理
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, which must exist before entries can be
            // added.
            trustStore.load(null);
            for (int i = 0; i < certificates.length; i++) {
                // Aliases are the array positions "0", "1" and so on, so two certificates never
                // share an alias.
                trustStore.setCertificateEntry(Integer.toString(i), certificateFactory.generateCertificate(certificates[i]));
                certificates[i].close();
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // With null key managers no client certificate is offered, and a null random source
            // means the default one is used.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
