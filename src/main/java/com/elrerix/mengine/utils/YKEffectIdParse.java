/*
 * Parses a JSON effect description whose top-level "param" array holds typed entries. From it the
 * methods pull the prompt, the first audio entry, the distortion and morph entries, and the screen
 * or face effects. Each method parses the string afresh, so they can be called in any order on the
 * same text. On a JSONException they print the trace and return what they have so far. For the
 * string getters that is null; for the list getters it is the entries collected before the
 * failure.
 */
package com.elrerix.mengine.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YKEffectIdParse {

    /**
     * FileTool.fileToString also checks for an empty path, so a null or empty path gives null.
     */
    public static String fileToString(String path) {
        String temp = null;
        if (!TextUtils.isEmpty(path)) {
            temp = FileTool.fileToString(path);
        }
        return temp;
    }

    public static String getYKPrompt(String param) {
        String prompt = null;
        try {
            JSONObject jo = new JSONObject(param);
            // optString gives an empty string, not null, when "prompt" is missing; null is
            // returned when param fails to parse.
            prompt = jo.optString("prompt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return prompt;
    }

    public static String getAudio(String param) {
        String mRet = null;
        try {
            JSONObject jo = new JSONObject(param);
            // getJSONArray throws JSONException when "param" is missing or is not an array, which
            // leaves the result null.
            JSONArray ja = jo.getJSONArray("param");
            if (ja.length() > 0) {
                JSONObject subJo;
                for (int i = 0; i < ja.length(); i++) {
                    subJo = ja.getJSONObject(i);
                    // Only the first entry typed "audio" is used, because the loop breaks after
                    // it. "loop" is copied as a string, so a JSON true becomes "true".
                    if ("audio".equals(subJo.optString("type"))) {
                        JSONObject audioJo = new JSONObject();
                        audioJo.put("audioPath", subJo.optString("file"));
                        audioJo.put("loop", subJo.optString("loop"));
                        audioJo.put("subType", "background");
                        mRet = audioJo.toString();
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mRet;
    }

    public static List<SpecialEffectParam> getDistortionIds(String param) {
        List<SpecialEffectParam> mRet = new ArrayList<>();
        SpecialEffectParam spParam;
        try {
            JSONObject jo = new JSONObject(param);
            JSONArray ja = jo.getJSONArray("param");
            int size = ja.length();
            JSONObject subJo;
            String type;
            String id;
            String strName;
            for (int i = 0; i < size; i++) {
                subJo = ja.getJSONObject(i);
                type = subJo.optString("type");
                // The null default makes a missing id fail the isEmpty check below, so that entry
                // is skipped; an empty id is skipped too.
                id = subJo.optString("id", null);
                if(!TextUtils.isEmpty(id) && "distortion".equals(type)){
                    strName = subJo.optString("name", null);
                    spParam = new SpecialEffectParam();
                    // A non-empty name replaces the id, so {"id":"7","name":"nose"} yields id
                    // "nose".
                    spParam.id = TextUtils.isEmpty(strName) ? id : strName;
                    // personid is read as a string, defaulting to "0", and parsed in base 10. A
                    // non-numeric value makes parseInt throw NumberFormatException, which the
                    // JSONException catch does not handle, so it reaches the caller.
                    spParam.personId = Integer.parseInt(subJo.optString("personid", "0"), 10);
                    mRet.add(spParam);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mRet;
    }


    /**
     * Same filter and fields as getDistortionIds, but for entries whose type is "morph".
     */
    public static List<SpecialEffectParam> getMorphIds(String param) {
        List<SpecialEffectParam> mRet = new ArrayList<>();
        SpecialEffectParam spParam;
        try {
            JSONObject jo = new JSONObject(param);
            JSONArray ja = jo.getJSONArray("param");
            int size = ja.length();
            JSONObject subJo;
            String type;
            String id;
            String strName;
            for (int i = 0; i < size; i++) {
                subJo = ja.getJSONObject(i);
                type = subJo.optString("type");
                id = subJo.optString("id", null);
                if(!TextUtils.isEmpty(id) && "morph".equals(type)){
                    strName = subJo.optString("name", null);
                    spParam = new SpecialEffectParam();
                    spParam.id = TextUtils.isEmpty(strName) ? id : strName;
                    spParam.personId = Integer.parseInt(subJo.optString("personid", "0"), 10);
                    mRet.add(spParam);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mRet;
    }


    public static List<EffectParam> getEffectIds(String param) {
        List<EffectParam> mRet = new ArrayList<>();
        EffectParam effectParam;
        try {
            JSONObject jo = new JSONObject(param);
            JSONArray ja = jo.getJSONArray("param");
            int size = ja.length();
            JSONObject subJo;
            String subType;
            String id;
            for (int i = 0; i < size; i++) {
                subJo = ja.getJSONObject(i);
                // Unlike the two parsers above, this one filters on "subType", not "type", and
                // keeps "screen" and "face" entries. A missing id reads as an empty string and is
                // skipped.
                subType = subJo.optString("subType");
                id = subJo.optString("id");
                if (!TextUtils.isEmpty(id) && ("screen".equals(subType) || "face".equals(subType))) {
                    effectParam = new EffectParam();
                    effectParam.id = id;
                    // A missing metadata field becomes an empty string.
                    effectParam.metadata = subJo.optString("metadata");
                    mRet.add(effectParam);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mRet;
    }

    /**
     * Filled by getDistortionIds and getMorphIds, which set id and personId and leave resId at 0.
     */
    public static class SpecialEffectParam {
        public int resId;   //res id
        public int personId; //personid
        public String id; //id = name
    }

    public static class EffectParam {
        public String id;
        public String metadata;
    }
}
