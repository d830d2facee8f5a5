/*
 * Adds no members to HttpUtil.Callback; it only gives that callback an ad-specific type.
 */
package com.mitenor.adslib.business.ads.common_ad.listener;

import com.mitenor.adslib.net.HttpUtil;

public interface AdListener extends HttpUtil.Callback {
}
