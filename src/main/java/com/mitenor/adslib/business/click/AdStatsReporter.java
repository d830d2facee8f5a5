/*
 * Builds one form of eight fields for each tracked event and posts it with FormPostTask to
 * STAT_URL, with a new ReportCallback for the result. The events are impression, click, download
 * start, download complete and install complete. The public methods differ only in the event name,
 * and only install complete passes a package name. initSdk stores the imsi that every later post
 * includes.
 */
package com.mitenor.adslib.business.click;

import android.content.Context;

import com.mitenor.adslib.net.task.FormPostTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's own statistics (one form post per event) to the ad server.
 */
public class AdStatsReporter {

    private static final String STAT_URL = "https://api.adnetwork.example/v2/stat";

    /**
     * Shared by all posts; it stays null until initSdk is called.
     */
    private static String imsi;

    private AdStatsReporter() {}

    public static void initSdk(Context context, String imsi) {
        AdStatsReporter.imsi = imsi;
    }

    public static void sendImpression(String actionTypeId, int interactionType, String clickUrl, String sid, String aid) {
        send("impression", actionTypeId, interactionType, clickUrl, sid, aid, null);
    }

    public static void sendClick(String actionTypeId, int interactionType, String clickUrl, String sid, String aid) {
        send("click", actionTypeId, interactionType, clickUrl, sid, aid, null);
    }

    public static void sendDownloadStart(String actionTypeId, int interactionType, String clickUrl, String sid, String aid) {
        send("download_start", actionTypeId, interactionType, clickUrl, sid, aid, null);
    }

    public static void sendDownloadComplete(String actionTypeId, int interactionType, String clickUrl, String sid, String aid) {
        send("download_complete", actionTypeId, interactionType, clickUrl, sid, aid, null);
    }

    public static void sendInstallComplete(String actionTypeId, int interactionType, String clickUrl, String sid, String aid, String pkg) {
        send("install_complete", actionTypeId, interactionType, clickUrl, sid, aid, pkg);
    }

    private static void send(String event, String actionTypeId, int interactionType, String clickUrl,
                             String sid, String aid, String pkg) {
        Map<String, String> params = new HashMap<>();
        params.put("event", event);
        // String.valueOf turns a null argument into the text "null", so every field is always
        // present. pkg is therefore "null" for every event except install complete.
        params.put("action_type", String.valueOf(actionTypeId));
        params.put("interaction_type", String.valueOf(interactionType));
        params.put("click_url", String.valueOf(clickUrl));
        params.put("sid", String.valueOf(sid));
        params.put("aid", String.valueOf(aid));
        params.put("imsi", String.valueOf(imsi));
        params.put("pkg", String.valueOf(pkg));
        new FormPostTask<>(STAT_URL, params, new ReportCallback(STAT_URL)).start();
    }
}
