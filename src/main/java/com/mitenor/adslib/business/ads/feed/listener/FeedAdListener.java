/*
 * Callbacks for feed ad lifecycle events; FeedAdAdapter calls onError when an image fails to load.
 */
package com.mitenor.adslib.business.ads.feed.listener;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;

public interface FeedAdListener {
    void onAdLoaded();

    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onError(AdError error);
}
