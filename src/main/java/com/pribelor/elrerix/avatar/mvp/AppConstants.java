/*
 * Holds the static keys for the ad SDK, the banner and interstitial ad slots, and the share
 * platforms registered in App.configurePlatforms.
 */
package com.pribelor.elrerix.avatar.mvp;

public class AppConstants {

    /**************广告**************/
    public static final String AD_APP_ID = "YOUR_AD_APP_ID";
    public static final String AD_PLACEMENT_ID = "YOUR_AD_PLACEMENT_ID";

    /**
     * Not referenced by App, which passes only the app and placement ids to AdsSdk.init.
     */
    public static final String BANNER_AD_SID = "1055";
    public static final String INTERSTITIAL_AD_SID = "1056";

    /**********友盟分享**********/
    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    public static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String WEIBO_APP_SECRET = "YOUR_WEIBO_APP_SECRET";
    public static final String WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

}
