/*
 * Reads device, SIM, network and screen properties from Build and from system services, and
 * returns them as strings or flags, logging most values through AdLog. The methods are static and
 * independent, except that hasSim gates getSubscriberId and getNetworkType calls isHighSpeedMobile
 * for connected mobile networks. Some getters turn failures or null into an empty string. Others,
 * such as getAndroidId, getMacAddress and getOsVersion, return the platform value unchanged.
 */
package com.mitenor.adslib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.mitenor.adslib.business.logging.AdLog;

/**
 * 获取设备信息类
 */
public final class DeviceInfoUtil {

    /**
     * 操作系统版本
     */
    public static String getOsVersion() {
        String sVersionRelease = Build.VERSION.RELEASE;
        String msg="getOsVersion : " + sVersionRelease ;
        AdLog.logTagged("KappMobileUtils", msg);
        return sVersionRelease;
    }


    /**
     * 获取IMSI
     */
    public static String getSubscriberId(Context context) {
        // Gives an empty string when the SIM isn't ready or any exception occurs, for instance a
        // SecurityException without phone-state permission.
        String subscriberId;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (hasSim(context)) {
                subscriberId = tm.getSubscriberId();
            } else {
                subscriberId = "";
            }
        } catch (Exception e) {
            subscriberId = "";
            e.printStackTrace();
        }
        return subscriberId;
    }

    /**
     * 设备供应商
     */
    public static String getManufacturer()
    {
        String manufacturer = Build.MANUFACTURER;
        String msg="getDV : " + manufacturer;
        AdLog.logTagged("KappMobileUtils", msg);
        return manufacturer;
    }



    /**
     * 是否插入Sim卡
     */
    public static boolean hasSim(Context context)
    {
        // A SIM that is inserted but PIN-locked reports a state other than READY, so it counts as
        // absent here.
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean flag = false;
        try
        {
            // Any other state, or an exception, leaves false.
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
                flag = true;
        }
        catch (Exception e)
        {
            AdLog.logWarning("PhoneHelper", "021:" + e.toString());
        }
        return flag;
    }

    /**
     * 设备型号
     */
    public static String getModel()
    {
        String model = Build.MODEL;
        String msg="getDM : " + model;
        AdLog.logTagged("KappMobileUtils", msg);
        return model;
    }

    /**
     *
     * 获取唯一识别码
     */
    public static String getAndroidId(Context context)
    {
        ContentResolver contentResolver = context.getContentResolver();
        // There is no null check: the value is logged and returned exactly as secure settings give
        // it.
        String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        String msg="getDeviceId : " + androidId;
        AdLog.logTagged("KappMobileUtils", msg);
        return androidId;
    }

    /**
     * 获取IMEI
     */
    public static String getImei(Context context)
    {
        // Only a null IMEI becomes an empty string; an exception thrown by getDeviceId, for
        // example without phone-state permission, reaches the caller.
        String imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String msg="getIMEI : " + imei;
        AdLog.logTagged("KappMobileUtils", msg);
        if (imei == null)
            imei = "";
        return imei;
    }

    /**
     * get SimOperator Inf
     *
     * @return SimOperator,if handle exception return ""
     */
    public static String getSimOperator(Context context)
    {
        // Any exception is swallowed and leaves the empty string.
        String simOperator = "";
        try{
            simOperator = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        }catch (Exception e){
        }
        return simOperator;
    }

    /**
     * 网络类型
     */
    public static String getNetworkType(Context context)
    {
        // Maps the active network to a code string. Not connected, or a type other than WIFI or
        // MOBILE, gives "0"; WIFI gives "2"; MOBILE gives "4" or "5". "5" requires both no default
        // proxy host and a radio type that isHighSpeedMobile accepts. For example, LTE without a
        // proxy gives "5", while LTE behind a proxy, or EDGE without one, gives "4".
        String NT = "0";
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected())
        {
            String typeName = networkinfo.getTypeName();
            if (typeName.equalsIgnoreCase("WIFI"))
            {
                NT = "2";
                AdLog.logTagged("KappMobileUtils", "getNT 1: " + NT);
            }
            else if ((typeName.equalsIgnoreCase("MOBILE")))
            {
                int code;
                if (TextUtils.isEmpty(Proxy.getDefaultHost()))
                {
                    if (isHighSpeedMobile(context))
                    {
                        code = 5;
                    }
                    else
                    {
                        code = 4;
                    }
                }
                else
                {
                    code = 4;
                }
                NT = String.valueOf(code);
                AdLog.logTagged("KappMobileUtils", "getNT 2: " + NT);
            }
            else
            {
                NT = "0";
                AdLog.logTagged("KappMobileUtils", "getNT 3: " + NT );
            }
        }
        else
        {
            NT = "0";
            AdLog.logTagged("KappMobileUtils", "getNT 4: " + NT );
        }
        return NT;
    }

    /**
     * 获取屏幕宽度
     */
    public static String getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The width in pixels of the default display, returned as a decimal string.
        int width = wm.getDefaultDisplay().getWidth();
        String msg="getScreenWidth : " + String.valueOf(width);
        AdLog.logTagged("KappMobileUtils", msg);
        return String.valueOf(width);
    }

    /**
     * 获取屏幕高度
     */
    public static String getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The height in pixels of the default display, returned as a decimal string.
        int height = wm.getDefaultDisplay().getHeight();
        String msg="getScreenHeight : " + String.valueOf(height);
        AdLog.logTagged("KappMobileUtils", msg);
        return String.valueOf(height);
    }

    /**
     * 获取Mac地址
     */
    public static String getMacAddress(Context context) {
        // The address comes from the current Wi-Fi connection info and is logged and returned as
        // the platform reports it.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String msg="getMac : " + info.getMacAddress();
        AdLog.logTagged("KappMobileUtils", msg);
        return info.getMacAddress();
    }


    /**
     * Sorts the current radio type into two groups. UMTS, the EVDO revisions, the HSPA variants,
     * LTE and EHRPD give true. The types in the first case group, UNKNOWN, and any type not listed
     * here give false.
     */
    private static boolean isHighSpeedMobile(Context context)
    {
        boolean flag = false;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType())
        {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                flag = false;
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                flag = true;
                break;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                flag = false;
        }

        return flag;
    }

}
