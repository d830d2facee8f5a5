/*
 * Receives a FeedAdListener and is told of show, click and close changes.
 */
package com.mitenor.adslib.business.ads.feed.listener;

public interface FeedAdStateListener {
    void setListener(FeedAdListener listener);

    void onAdShown();

    void onAdClicked();

    void onAdClosed();
}
