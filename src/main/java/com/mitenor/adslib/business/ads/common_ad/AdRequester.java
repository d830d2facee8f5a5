/*
 * Builds and posts ad requests. Each public loader picks an ad type and ad count. requestAd turns
 * the type into a slot size in pixels, buildParams puts that size together with ids and device and
 * network details into a string map, and HttpUtil.post sends the map to the ad endpoint with the
 * caller's listener, which receives the result. Nothing is kept between calls.
 */
package com.mitenor.adslib.business.ads.common_ad;

import android.content.Context;
import android.webkit.WebView;

import com.mitenor.adslib.business.ads.common_ad.listener.AbstractAdListener;
import com.mitenor.adslib.net.HttpUtil;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.DeviceInfoUtil;

import java.util.HashMap;
import java.util.Map;

public class AdRequester {
    private static Map<String, String> buildParams(Context context,
                                                   String aid, String sid,
                                                   int adtype, int num,
                                                   int w, int h) {

        // Sized for the 21 entries put below.
        Map<String, String> map = new HashMap<>(21);
        // String.valueOf turns a null id or device value into the text "null", so the key is
        // always sent and never left out.
        map.put("aid", String.valueOf(aid));
        map.put("sid", String.valueOf(sid));
        map.put("imsi", String.valueOf(DeviceInfoUtil.getSubscriberId(context)));
        map.put("mac", String.valueOf(DeviceInfoUtil.getMacAddress(context)));//mac地址
        map.put("adrid", String.valueOf(DeviceInfoUtil.getAndroidId(context)));//androidid
        map.put("opid", String.valueOf(DeviceInfoUtil.getSimOperator(context)));//运营商
        map.put("imei", String.valueOf(DeviceInfoUtil.getImei(context)));
        map.put("osv", String.valueOf(DeviceInfoUtil.getOsVersion()));
        map.put("dv", String.valueOf(DeviceInfoUtil.getManufacturer()));//设备厂商
        map.put("dm", String.valueOf(DeviceInfoUtil.getModel()));//设备型号
        map.put("nt", String.valueOf(DeviceInfoUtil.getNetworkType(context)));
        map.put("adnum", String.valueOf(num));
        map.put("sw", String.valueOf(DeviceInfoUtil.getScreenWidth(context)));//屏幕宽度 px
        map.put("sh", String.valueOf(DeviceInfoUtil.getScreenHeight(context)));//屏幕高度 px
        map.put("w", String.valueOf(w));//宽度 px
        map.put("h", String.valueOf(h));//高度 px
        // Latitude and longitude are sent as empty strings, so the keys are present but blank.
        map.put("lat", "");//纬度
        map.put("lon", "");//经度
        map.put("num", "");
        map.put("adtype", String.valueOf(adtype));

        // The WebView is built only to read its default user agent string; Android requires
        // WebView to be created on the main thread, so every loader must be called from there.
        WebView mWebView = new WebView(context);
        map.put("useragent", mWebView.getSettings().getUserAgentString());

        return map;

    }

    private static void requestAd(Context context,
                                  String aid, String sid,
                                  int adtype, int num,
                                  AbstractAdListener listener) {

        // Sizes start at 0, so an adtype other than 1, 2 or 3 sends w=0 and h=0.
        int w = 0;
        int h = 0;

        if (adtype == 1) {//banner
            w = DensityUtils.getScreenWidth(context);
            h = DensityUtils.dpToPx(context, 56);
        } else if (adtype == 2) { //插屏
            // Interstitial slot is 80% of the screen width and half its height, truncated by the
            // cast; a 1080x1920 screen gives 864x960.
            w = (int) (DensityUtils.getScreenWidth(context) * 0.8);
            h = (int) (DensityUtils.getScreenHeight(context) * 0.5);
        } else if (adtype == 3) {//启动
            w = DensityUtils.getScreenWidth(context);
            h = DensityUtils.getScreenHeight(context);
        }

        Map<String, String> params = AdRequester.buildParams(context, aid, sid, adtype, num, w, h);

        // The adtype is passed to post as well as being sent in the params.
        HttpUtil.post(adtype, "https://api.adnetwork.example/v2/showad", params, listener);

    }

    //banner
    public static void loadBanner(Context context,
                                  String aid, String sid,
                                  AbstractAdListener listener) {

        // Banner asks for up to 3 ads; splash, below, asks for 1.
        AdRequester.requestAd(context, aid, sid, 1, 3, listener);

    }

    //插屏
    public static void loadInterstitial(Context context,
                                        String aid, String sid,
                                        AbstractAdListener listener) {

        AdRequester.requestAd(context, aid, sid, 2, 3, listener);

    }

    //启动
    public static void loadSplash(Context context,
                                  String aid, String sid,
                                  AbstractAdListener listener) {

        AdRequester.requestAd(context, aid, sid, 3, 1, listener);

    }

    //icon
    public static void loadDefaultBanner(Context activity, String adId, String slotId, AbstractAdListener listener) {
        // Icon ads reuse the banner request: adtype 1, 3 ads, full screen width by 56dp.
        AdRequester.loadBanner(activity, adId, slotId, listener);
    }

}
