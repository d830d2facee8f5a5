/*
 * Contract for an icon ad controller: load, refresh interval, listener, view and teardown.
 */
package com.mitenor.adslib.business.ads.icon.api;

import android.view.View;

public interface IconAdControl {

    public void load();
    public void setRefreshInterval(int seconds);
    public void setAdListener(IconAdListener listener);
    public View getView();
    public void destroy();
}
