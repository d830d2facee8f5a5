/*
 * Parses a JSON document whose quit_list array holds items into QuitItem objects, each with an
 * icon, a target url and optional lists of impression and click log urls. A null or empty input,
 * or a JSON error anywhere in the document or its list structure, gives null rather than a partial
 * list. Errors inside one item are caught by that item's constructor, so the item is still added,
 * with whatever fields were read before the error.
 */
package com.mitenor.adslib.business.ads.quit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuitListParser {

	/**
	 * Example input showing the expected shape: one quit_list entry with icon, url and the two log
	 * url arrays.
	 */
	public static final String SAMPLE_RESPONSE = "{\n    \"quit_list\": [\n        {\n            \"icon\": \"http://files.iconhost.example/icon/2017/05/15/mAni.png\",\n            \"url\": \"http://apps.adnetwork.example/kbs.apk\",\n            \"impression_log_url\": [\n                \"http://www.baidu.com\",\n                \"http://www.sina.com\"\n            ],\n            \"click_log_url\": [\n                \"http://www.baidu.com\",\n                \"http://www.sina.com\"\n            ]\n        }\n    ]\n}";
	
	public static List<QuitItem> parseQuitList(String quitListJson){
		if (quitListJson==null || "".equals(quitListJson)) {
			// Null means either no input or a parse failure, so callers must check for it.
			return null;
		}
		List<QuitItem> quitList = null;
		try {
			JSONObject obj = new JSONObject(quitListJson);
			// A missing quit_list key throws here, which makes the whole result null.
			JSONArray quitListJsonArray = obj.getJSONArray("quit_list");
			int count = quitListJsonArray.length();
			quitList = new ArrayList<QuitItem>(count);
			for (int i = 0;i<count;i++) {
				// An element that is not an object aborts the loop and discards any items already
				// parsed.
				JSONObject quitItemJson = quitListJsonArray.getJSONObject(i);
				quitList.add(new QuitItem(quitItemJson));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			quitList = null;
		}
		return quitList;
	}
	
	
	public static class QuitItem{
		public String icon;
		public String url;
		public List<String> impressionLogUrls;
		public List<String> clickLogUrls;

		/**
		 * icon and url are required: if either is missing, the rest is skipped and the item keeps
		 * null fields. A log array that is absent leaves its list null, not empty.
		 */
		public QuitItem(JSONObject json) {
			try {
				icon = json.getString("icon");
				url = json.getString("url");
				JSONArray impressionLogJsonArray = json.optJSONArray("impression_log_url");
				if (impressionLogJsonArray!=null) {
					int count = impressionLogJsonArray.length();
					impressionLogUrls = new ArrayList<String>(count);
					for (int i=0;i<count;i++) {
						// This local url hides the url field, which was set above and is not
						// changed here; optString gives "" for null entries, and those are
						// skipped.
						String url = impressionLogJsonArray.optString(i);
						if (url!=null && !"".equals(url)) {
							impressionLogUrls.add(url);
						}
					}
				}
				JSONArray clickLogJsonArray = json.optJSONArray("click_log_url");
				if (clickLogJsonArray!=null) {
					int count = clickLogJsonArray.length();
					clickLogUrls = new ArrayList<String>(count);
					for (int i=0;i<count;i++) {
						String url = clickLogJsonArray.optString(i);
						if (url!=null && !"".equals(url)) {
							clickLogUrls.add(url);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
