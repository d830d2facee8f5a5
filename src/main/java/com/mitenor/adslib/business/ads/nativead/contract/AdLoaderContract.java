/*
 * Loads a requested number of native ads and reports them to an AdListener.
 */
package com.mitenor.adslib.business.ads.nativead.contract;

public interface AdLoaderContract {
    void loadAds(int count);

    void setListener(AdListener listener);

    void destroy();
}
