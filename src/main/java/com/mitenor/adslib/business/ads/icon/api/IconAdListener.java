/*
 * Icon ad callbacks are the ones inherited from ExitViewListener; nothing is added here.
 */
package com.mitenor.adslib.business.ads.icon.api;

import com.mitenor.adslib.business.ads.exitview.ExitViewListener;

public interface IconAdListener extends ExitViewListener {
}
