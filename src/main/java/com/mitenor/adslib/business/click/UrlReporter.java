package com.mitenor.adslib.business.click;

import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Fires an ad's tracking urls, with the click coordinates put in their placeholders.
 */
public class UrlReporter {

    private UrlReporter() {}

    public static void reportImpression(AdBean bean, AdBean.Coordinate coordinate) {
        reportUrls(bean.impressionLogUrls, coordinate, null);
    }

    /**
     * A null list reports nothing (AdBean leaves absent tracking lists null).
     */
    public static void reportUrls(List<AdBean.ReplaceUrlBean> replaceUrls, AdBean.Coordinate coordinate, String clickId) {
        if (replaceUrls == null) {
            return;
        }
        List<String> urls = new ArrayList<>(replaceUrls.size());
        for (AdBean.ReplaceUrlBean replaceUrl : replaceUrls) {
            urls.add(AdBean.ReplaceUrlBean.replaceCoordinates(replaceUrl, coordinate));
        }
        ClickEventHandler.sendGetRequests(urls);
    }
}
