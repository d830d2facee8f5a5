package com.pribelor.elrerix.avatar.sdk;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.data.local.FileDbTask;

/**
 * Set-up and tear-down of the app's own services, run at the start and at the end of the
 * application. The start drops the file caches that have expired; the end has nothing to release.
 */
public class SdkLifecycle {

    public static void init() {
        new FileDbTask(App.getInstance()).clearExpired();
    }

    public static void release() {
    }
}
