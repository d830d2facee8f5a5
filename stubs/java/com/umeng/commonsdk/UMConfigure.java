package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for Umeng's common SDK configuration (com.umeng.commonsdk.UMConfigure), which is not
 * served: init keeps the application context and the device type for the other Umeng stand-ins.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static Context appContext;
    private static int deviceType;

    public static void init(Context context, int deviceType, String pushSecret) {
        appContext = context.getApplicationContext();
        UMConfigure.deviceType = deviceType;
    }
}
