package com.umeng.socialize;

/**
 * Stand-in for Umeng's share platform keys (com.umeng.socialize.PlatformConfig), which is not
 * served: the stand-in shares through the platforms' client apps and needs no keys.
 */
public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
    }
}
