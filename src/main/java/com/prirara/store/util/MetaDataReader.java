/*
 * Reads one value from the application's manifest meta-data, and checks whether a service with a
 * given class name is listed as running.
 */
package com.prirara.store.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;

/***
 * 读取清单中 application 的 meta-data, 查询服务是否运行
 *
 */
public class MetaDataReader {

    /**
     * 没有该 meta-data 时返回 null
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A value that is not a string is turned into text with String.valueOf, so an int 5
            // comes back as "5".
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package; on this error a trace is printed and null
            // is returned.
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every listed service; on newer Android releases only the
        // app's own services are listed.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                // The check compares the fully qualified class name exactly, not the simple name.
                if (className.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
