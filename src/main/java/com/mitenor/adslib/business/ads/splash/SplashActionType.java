/*
 * Interaction type codes compared against an ad's interaction type on URL loads.
 */
package com.mitenor.adslib.business.ads.splash;

public class SplashActionType {

    public static final int ACTION_OPEN_APP = 1;

    public static final int ACTION_OPEN_BROWSER = 2;

    private SplashActionType() {
    }
}
