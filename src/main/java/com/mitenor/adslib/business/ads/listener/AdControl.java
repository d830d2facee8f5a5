/*
 * Lifecycle contract for an ad controller: load, listener, pause, resume, destroy.
 */
package com.mitenor.adslib.business.ads.listener;

public interface AdControl {

    public void load();
    public void setListener(AdEventListener listener);
    public void pause();
    public void resume();
    public void destroy();
}
