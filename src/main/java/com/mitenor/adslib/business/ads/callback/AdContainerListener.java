package com.mitenor.adslib.business.ads.callback;

import android.view.View;
import android.view.ViewGroup;

/**
 * What SplashAD asks of its presenter: attachContainer starts the request, onReady tears it down.
 */
public interface AdContainerListener {
    void attachView(View customView);

    void setListener(AdEventListener listener);

    void attachContainer(ViewGroup container);

    void onReady();
}
