/*
 * Keeps the aid and three slot ids (banner, KaiPing, ChaPing) as strings in one preferences file
 * through PrefsHelper, each under its own key. Each getter returns null until its setter has
 * stored a value. IconAdView reads the aid here, so setAid must run before one is built.
 */
package com.mitenor.adslib.business.ads.common_ad;

import android.content.Context;

import com.mitenor.adslib.util.PrefsHelper;

public class AdIdStore {
	/**
	 * Values are found by this file name plus a key, so renaming the file or any key below makes
	 * values already saved unreadable and the getters return null.
	 */
	private static final String PREFS_FILE_NAME = "com.mitenor.adslib.business.ad.Api_file";
	private static final String KEY_AID = "key_aid";
	private static final String KEY_BANNER_SID = "key_sid_banner";
	private static final String KEY_KAI_PING_SID = "key_sid_kai_ping";
	private static final String KEY_CHA_PING_SID = "key_sid_cha_ping";
	
	/**
	 * Null is the default, so a missing aid shows up as null rather than an empty string.
	 */
	public static String getAid(Context context){
		return PrefsHelper.getString(context, AdIdStore.PREFS_FILE_NAME, AdIdStore.KEY_AID, null);
	}
	public static void setAid(Context context, String aId){
		PrefsHelper.putString(context, AdIdStore.PREFS_FILE_NAME, AdIdStore.KEY_AID, aId);
	}
	public static String getBannerSid(Context context){
		return PrefsHelper.getString(context, AdIdStore.PREFS_FILE_NAME, AdIdStore.KEY_BANNER_SID, null);
	}
	/**
	 * Writes under the banner key only; the other slot ids stay as they were.
	 */
	public static void setBannerSid(Context context, String sId){
		PrefsHelper.putString(context, AdIdStore.PREFS_FILE_NAME, AdIdStore.KEY_BANNER_SID, sId);
	}
	public static String getKaiPingSid(Context context){
		return PrefsHelper.getString(context, AdIdStore.PREFS_FILE_NAME, AdIdStore.KEY_KAI_PING_SID, null);
	}
	public static void setKaiPingSid(Context context, String sId){
		PrefsHelper.putString(context, AdIdStore.PREFS_FILE_NAME, AdIdStore.KEY_KAI_PING_SID, sId);
	}
	public static String getChaPingSid(Context context){
		return PrefsHelper.getString(context, AdIdStore.PREFS_FILE_NAME, AdIdStore.KEY_CHA_PING_SID, null);
	}
	public static void setChaPingSid(Context context, String sId){
		PrefsHelper.putString(context, AdIdStore.PREFS_FILE_NAME, AdIdStore.KEY_CHA_PING_SID, sId);
	}
}
