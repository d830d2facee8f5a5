package com.mitenor.adslib.business.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches packages being installed and removed, and tells the callbacks.
 */
public class PackageInstallMonitor extends BroadcastReceiver {

    private static PackageInstallMonitor instance;

    private final List<InstallCallback> callbacks = new CopyOnWriteArrayList<>();
    private Context registeredContext;

    private PackageInstallMonitor() {}

    public static synchronized PackageInstallMonitor getInstance() {
        if (instance == null) {
            instance = new PackageInstallMonitor();
        }
        return instance;
    }

    /**
     * Registers the receiver on the application context once; later calls for it do nothing.
     */
    public synchronized void register(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == registeredContext) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        appContext.registerReceiver(this, filter);
        registeredContext = appContext;
    }

    public void start(Context context) {
        register(context);
    }

    public void addCallback(InstallCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        String pkg = intent.getData().getSchemeSpecificPart();
        for (InstallCallback callback : callbacks) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                callback.onInstalled(pkg);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                callback.onRemoved(pkg);
            }
        }
    }

    public interface InstallCallback {
        void onInstalled(String pkg);

        void onRemoved(String pkg);
    }
}
