/*
 * Persists the SDK's configuration strings, an expiry time and tokens in one SharedPreferences
 * file named StoreConfig. The file is opened through the application context held by StoreSDK's
 * manager. A lazily created singleton owns the preferences and a single shared editor, and each
 * setter writes its key and commits synchronously before returning. When the manager or its
 * context is missing at construction, both stay null, so getters return their defaults and setters
 * do nothing. The device-token getter reads the stored expiry time and clears both token and
 * expiry once the token is close to expiring.
 */
package com.prirara.store.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prirara.store.sdk.StoreSDK;

public class ConfigPrefs {

    /**
     * Created on the first getInstance call and kept in this static field even when the
     * preferences could not be opened at that moment.
     */
    private static ConfigPrefs instance;

    private ConfigPrefs() {
        if (StoreSDK.getManager() == null
                || StoreSDK.getManager().getAppContext() == null)
            return;
        preferences = StoreSDK.getManager().getAppContext().getSharedPreferences("StoreConfig", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Not synchronized. The first caller decides whether the instance ever has preferences,
     * because later calls reuse it and never retry the construction.
     */
    public static ConfigPrefs getInstance() {
        if (instance == null)
            instance = new ConfigPrefs();
        return instance;
    }

    private SharedPreferences preferences;
    /**
     * One editor is shared by all setters, and each put is followed by commit, so no change is
     * left pending between calls.
     */
    private SharedPreferences.Editor editor;

    public String getCrtPath() {
        return preferences == null ? "" : preferences.getString("crtPath", "");
    }

    public void setCrtPath(String value) {
        if (preferences != null) {
            editor.putString("crtPath", value);
            editor.commit();
        }
    }

    public String getRawPassword() {
        return preferences == null ? "" : preferences.getString("rawPassword", "");
    }

    public void setRawPassword(String value) {
        if (preferences != null) {
            editor.putString("rawPassword", value);
            editor.commit();
        }
    }

    public String getOrg() {
        return preferences == null ? "" : preferences.getString("org", "");
    }

    public void setOrg(String value) {
        if (preferences != null) {
            editor.putString("org", value);
            editor.commit();
        }
    }

    public String getAppName() {
        return preferences == null ? "" : preferences.getString("app_name", "");
    }

    public void setAppName(String value) {
        if (preferences != null) {
            editor.putString("app_name", value);
            editor.commit();
        }
    }

    public String getZipBucket() {
        return preferences == null ? "" : preferences.getString("zipBucket", "");
    }

    public void setZipBucket(String value) {
        if (preferences != null) {
            editor.putString("zipBucket", value);
            editor.commit();
        }
    }

    public String getImageBucket() {
        return preferences == null ? "" : preferences.getString("imageBucket", "");
    }

    public void setImageBucket(String value) {
        if (preferences != null) {
            editor.putString("imageBucket", value);
            editor.commit();
        }
    }

    public String getPkgDomain() {
        return preferences == null ? "" : preferences.getString("pkgDomain", "");
    }

    public void setPkgDomain(String value) {
        if (preferences != null) {
            if (!TextUtils.isEmpty(value) && !value.startsWith("http://")
                    && !value.startsWith("https://")) {
                value = "http://" + value;
            }
            editor.putString("pkgDomain", value);
            editor.commit();
        }
    }

    public long getExpireTime() {
        return preferences != null ? preferences.getLong("expireTime", 0) : 0;
    }

    public void setExpireTime(long value) {
        if (preferences != null) {
            editor.putLong("expireTime", value);
            editor.commit();
        }
    }

    /**
     * Returns null rather than an empty string when preferences are unavailable, unlike most
     * getters here.
     */
    public String getDeviceToken() {
        if (preferences == null)
            return null;

        // Example: if the expiry is now plus 12 hours, then now plus 24 hours is past it, so token
        // and expiry are cleared and an empty string is returned. With the default expiry of 0 the
        // token is always cleared, so a stored token survives only while the expiry is more than a
        // day ahead.
        long expire = getExpireTime();

        // Drop the token once it expires within the next day
        if (System.currentTimeMillis() + 1000 * 60 * 60 * 24 >= expire) {
            setDeviceToken("");
            setExpireTime(0);
        }
        return preferences.getString("devicr_token", "");
    }

    public void setDeviceToken(String value) {
        if (preferences != null) {
            editor.putString("devicr_token", value);
            editor.commit();
        }
    }

    /**
     * Like getDeviceToken, this yields null when preferences could not be opened.
     */
    public String getAuthToken() {
        return preferences == null ? null : preferences.getString("auth_token", "");
    }

    public void setAuthToken(String value) {
        if (preferences != null) {
            editor.putString("auth_token", value);
            editor.commit();
        }
    }

    public String getUid() {
        return preferences == null ? "" : preferences.getString("uid", "");
    }

    public void setUid(String value) {
        if (preferences != null) {
            editor.putString("uid", value);
            editor.commit();
        }
    }
}
