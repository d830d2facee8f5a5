/*
 * Keeps one lazily created SSLSocketFactory for the process; it is built on first demand and then
 * reused.
 */
package com.mitenor.adslib.net.ssl;

import javax.net.ssl.SSLSocketFactory;

public class SslFactoryHolder {

    private static volatile SslFactoryHolder instance = null;
    private SSLSocketFactory socketFactory;

    private SslFactoryHolder(){}

    public static SslFactoryHolder getInstance() {
        if (instance == null) {
            synchronized (SslFactoryHolder.class) {
                if(instance == null){
                    instance = new SslFactoryHolder();
                }
            }
        }

        return instance;
    }

    public SSLSocketFactory getSocketFactory() {
        if (socketFactory == null) {
            // Passes no extra certificates and no client keystore, so the factory trusts the
            // system store only. The result is cached after the first call.
            socketFactory = SslUtil.createSslConfig(null, null, null).socketFactory;
        }

        return socketFactory;
    }
}
