/*
 * Reports whether external storage is mounted and gives its root as an absolute path.
 */
package com.prirara.basic.utils;

import android.os.Environment;

public class SDCardUtil {

    public static boolean isSDCardAvaiable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
