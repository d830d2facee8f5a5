/*
 * Callbacks an ad reports through: loaded, failed with an AdError, clicked, exposed, left app,
 * closed.
 */
package com.mitenor.adslib.business.ads.listener;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;

public interface AdEventListener {
	public void onAdLoaded();
	public void onAdFailed(AdError error);
	public void onAdClicked();
	public void onAdExposed();
	public void onAdLeftApp();
	public void onAdClosed();
}
