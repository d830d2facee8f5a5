/*
 * Builds a TLS SSLContext and returns its socket factory together with the trust manager it uses.
 * Optional certificate streams are loaded into an in-memory trust store. When that yields
 * managers, the server chain is checked against the system store first and against the loaded
 * certificates only if that check fails; otherwise the system trust manager is used alone. An
 * optional BKS keystore with a password supplies client key managers. Loading problems are printed
 * and fall back to null, while failures in building the context surface as AssertionError.
 */
package com.mitenor.adslib.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtil {
    /**
     * Creates an SSL config using the provided trust store.
     *
     * @param trustCerts Trusted CA root certificates, checked after the system store. Pass null or
     *                   an empty array to use the system default only. Closed by this method!
     * @param keystore Optional BKS keystore holding a client certificate.
     * @param password Password for the keystore.
     * @return Config containing the socketFactory for HTTPS and the trustManager in use.
     */
    public static SslConfig createSslConfig(final InputStream[] trustCerts, final InputStream keystore,
            final String password) {
        SslConfig config = new SslConfig();

        try {
            // Null when no streams were given or loading failed, which selects the system-only
            // branch below.
            TrustManager[] trustManagers = loadTrustManagers(trustCerts);
            KeyManager[] keyManagers = loadKeyManagers(keystore, password);

            SSLContext sslContext = SSLContext.getInstance("TLS");

            X509TrustManager trustManager;
            if (trustManagers != null) {
                // Takes the first X509 manager built from the loaded certificates and wraps it, so
                // the system store is still consulted first.
                trustManager = new PinnedTrustManager(findX509Manager(trustManagers));
            } else {
                trustManager = loadSystemTrustManager();
            }

            // Installs exactly one trust manager, the same one returned in the config. The key
            // managers may be null when no keystore was loaded. A null SecureRandom leaves the
            // default source in place.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);

            config.socketFactory = sslContext.getSocketFactory();
            config.trustManager = trustManager;
            return config;
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trust
     * anchors; the first X509 manager it yields is returned.
     */
    private static X509TrustManager loadSystemTrustManager() throws KeyStoreException,
            NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return findX509Manager(tmf.getTrustManagers());
    }

    /**
     * Returns null unless both a stream and a password are given and the BKS store loads. Any
     * exception is printed and also gives null. The same password unlocks both the store and its
     * keys.
     */
    private static KeyManager[] loadKeyManagers(final InputStream keystore,
            final String password) {
        KeyManager[] keyManagers = null;
        try {
            if (keystore != null && password != null) {
                KeyStore clientKeyStore = KeyStore.getInstance("BKS");
                clientKeyStore.load(keystore, password.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(clientKeyStore, password.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyManagers;
    }

    /**
     * Each stream is parsed as one X.509 certificate and stored under its position as the alias,
     * so three streams give aliases 0, 1 and 2. A stream is closed after its certificate is read.
     * Any exception is printed and leaves the result null, so the caller falls back to the system
     * store.
     */
    private static TrustManager[] loadTrustManagers(final InputStream... trustCerts) {
        TrustManager[] trustManagers = null;
        if (trustCerts != null && trustCerts.length > 0) {
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null);
                int index = 0;
                for (InputStream cert : trustCerts) {
                    String certificateAlias = Integer.toString(index++);
                    trustStore
                            .setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(cert));
                    if (cert != null) {
                        try {
                            cert.close();
                        } catch (IOException e) {
                            // Ignore this error
                        }
                    }
                }

                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                trustManagers = tmf.getTrustManagers();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trustManagers;
    }

    /**
     * Returns the first manager that implements X509TrustManager, or null when none does.
     */
    private static X509TrustManager findX509Manager(final TrustManager[] trustManagers) {
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    /**
     * Result holder: the factory for HTTPS sockets and the trust manager installed in its context.
     */
    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * Manager trusting specified certs and all system stores.
     */
    private static class PinnedTrustManager implements X509TrustManager {
        private X509TrustManager systemTrustManager;
        private X509TrustManager customTrustManager;

        /**
         * Builds its own system trust manager from the platform default anchors at construction,
         * alongside the custom one passed in.
         */
        public PinnedTrustManager(final X509TrustManager customTrustManager) throws KeyStoreException,
                NoSuchAlgorithmException {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            systemTrustManager = findX509Manager(tmf.getTrustManagers());
            this.customTrustManager = customTrustManager;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            // Client certificates are not checked
        }

        /**
         * Accepts the chain when the system store does. Only on a CertificateException is the
         * custom manager asked, and any exception it throws propagates and rejects the chain. A
         * chain signed by one of the loaded roots therefore passes on the second check.
         */
        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {

            try {
                systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException certificateException) {
                customTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

}
