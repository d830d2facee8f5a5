/*
 * Contract for a splash view: release it, attach an interaction listener, report events at points.
 */
package com.mitenor.adslib.business.ads.pendant.view;

import com.mitenor.adslib.business.ads.common_ad.entities.Point;

public interface SplashViewCallback {

    void destroy();

    void setListener(SplashInteractListener listener);

    void reportEvent(int event, Point point);
}
