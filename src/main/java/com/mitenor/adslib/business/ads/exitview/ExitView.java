/*
 * Defines a custom exit-ad view that can be shown and destroyed, configured with interval, refresh
 * and closeability, and that exposes its Android View.
 */
package com.mitenor.adslib.business.ads.exitview;

import android.view.View;

/**
 * Customized ad view interface
 *
 */

public interface ExitView {
    public void show();

    public void setInterval(int interval);

    public void setRefresh(int refresh);

    public void destroy();

    public void setCloseable(boolean closeable);

    public void setListener(ExitViewListener listener);

    public View getView();
}
