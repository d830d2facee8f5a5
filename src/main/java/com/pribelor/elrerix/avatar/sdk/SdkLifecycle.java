package com.pribelor.elrerix.avatar.sdk;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.data.local.FileDbTask;

/**
 * Set-up and tear-down of the app's own services, run once at the start and at the end of the
 * application. The start drops the file caches that have expired.
 */
public class SdkLifecycle {

    private static boolean started;

    public static synchronized void init() {
        if (started) {
            return;
        }
        started = true;
        new FileDbTask(App.getInstance()).clearExpired();
    }

    public static synchronized void release() {
        started = false;
    }
}
