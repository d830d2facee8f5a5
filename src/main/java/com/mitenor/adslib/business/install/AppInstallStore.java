/*
 * Persists pending app-install records in one shared-preferences string so a later install event
 * can be matched to click data saved earlier. Each record is serialized as a JSON object by
 * AppInstallRecord.toString, and records are joined with SPLIT_TAG; the value "-1" means no
 * records. save appends, and loadAll splits the string and parses each piece through the string
 * constructor. remove loads all records, drops the first one with the given package and rewrites
 * the rest.
 */
package com.mitenor.adslib.business.install;

import android.content.Context;
import android.text.TextUtils;

import com.mitenor.adslib.util.PrefsHelper;
import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 监听app安装过程中的操作，进行持久化
 * </p>
 */
public class AppInstallStore {
    /**
     * Separator between serialized records; String.split treats it as a regex, but it holds only
     * letters and underscores, so it matches literally.
     */
    private static final String SPLIT_TAG = AppInstallStore.class.getSimpleName() + "_TAG_SPLITE";

    private AppInstallStore(){};

    /**
     * Returns null, not an empty list, when nothing is stored, so callers must check both cases.
     */
    public static List<AppInstallRecord> loadAll(Context context) {
        String aidJsonArray = PrefsHelper.getString(context, "file_app_install", "key_app_install", "-1");
        List<AppInstallRecord> list = null;
        if (!"-1".equals(aidJsonArray)) {
            // For example, stored text "{A}" + SPLIT_TAG + "{B}" splits into two pieces and yields
            // two records in save order.
            String[] appInstallRecordStringArray = aidJsonArray.split(SPLIT_TAG);
            int arrayLen = appInstallRecordStringArray.length;
            list = new ArrayList<>(arrayLen);
            for (int i = 0; i < arrayLen; i++) {
                list.add(new AppInstallRecord(appInstallRecordStringArray[i]));
            }
        }
        return list;
    }

    /**
     * Appends without looking for an existing record of the same package, so one package can have
     * several records.
     */
    public static void save(Context context, AppInstallRecord record) {
        //读取目前上报事件的数据集合
        String aidJsonArray = PrefsHelper.getString(context, "file_app_install", "key_app_install", "-1");
        if ("-1".equals(aidJsonArray)) {
            //直接存储
            PrefsHelper.putString(context, "file_app_install", "key_app_install", record.toString());
        } else {
            //添加新项
            PrefsHelper.putString(context, "file_app_install", "key_app_install", aidJsonArray + SPLIT_TAG + record.toString());
        }

    }

    /**
     * Removes only the first record whose pkg matches; an unknown package or an empty store leaves
     * the preference unchanged.
     */
    public static void remove(Context context, String pkg) {
        //移除那些安装完成的广告
        List<AppInstallRecord> configList = loadAll(context);
        if (configList == null || configList.isEmpty()) {
            return;
        }
        int index = -1;
        for (int i = 0, size = configList.size(); i < size; i++) {
            if (pkg.equals(configList.get(i).pkg)) {
                index = i;
                break;
            }
        }
        if (-1 == index) {
            return;
        }
        //更新数据
        configList.remove(index);
        // Writing the "-1" sentinel when the last record goes keeps loadAll returning null instead
        // of parsing an empty string.
        if (configList.isEmpty()) {
            //直接存储
            PrefsHelper.putString(context, "file_app_install", "key_app_install", "-1");
        } else {
            StringBuilder sb = new StringBuilder();
            for (AppInstallRecord appInstallRecord : configList) {
                sb.append(appInstallRecord.toString() + SPLIT_TAG);
            }
            // Each record was appended with a trailing tag; trimming the last one leaves records
            // joined exactly as save writes them, e.g. "{B}" alone after removing "{A}" from two.
            sb.setLength(sb.length() - SPLIT_TAG.length());
            //更新数据
            PrefsHelper.putString(context, "file_app_install", "key_app_install", sb.toString());
        }
    }


    /**
     * One pending install: the package plus the click details used to report completion. action is
     * never set by the field constructor, so new records keep 9.
     */
    public static class AppInstallRecord {
        public String actionTypeId;
        public int action = 9;
        public String pkg;
        public int interactionType;
        public String clickUrl;
        public String sid;
        public String aid;
        public String clickId; //点击id
        public List<AdBean.ReplaceUrlBean> replaceUrlList;
        public AdBean.Coordinate coordinate;

        /**
         * Rebuilds a record from the JSON written by toString. Required keys use get accessors, so
         * a missing key throws JSONException, which is caught: fields parsed before it keep their
         * values and the rest keep their defaults.
         */
        public AppInstallRecord(String jsonO) {
            try {
                JSONObject jsonObject = new JSONObject(jsonO);

                actionTypeId = jsonObject.getString("key_action_type_id");
                action = jsonObject.getInt("key_action");
                pkg = jsonObject.getString("key_pkg");
                interactionType = jsonObject.getInt("key_interaction_type");
                clickUrl = jsonObject.getString("key_click_url");
                sid = jsonObject.getString("key_sid");
                aid = jsonObject.getString("key_aid");
                clickId = jsonObject.getString("key_clickid");

                // The replacement URL list is a JSON array stored as a string, whose elements are
                // JSON object strings; both layers are parsed here, and beans that parse to null
                // are skipped. A missing key gives an empty string and leaves the list null.
                String replaceUrlBeanListString = jsonObject.optString("key_replace_url_bean_list");
                if (!TextUtils.isEmpty(replaceUrlBeanListString)) {
                    JSONArray replaceUrlBeanListArray = new JSONArray(replaceUrlBeanListString);
                    replaceUrlList = new ArrayList<>(replaceUrlBeanListArray.length());
                    int length = replaceUrlBeanListArray.length();
                    AdBean.ReplaceUrlBean bean;
                    for (int i = 0; i < length; i++) {
                        String beanString = replaceUrlBeanListArray.getString(i);
                        bean = AdBean.ReplaceUrlBean.parse(new JSONObject(beanString));
                        if (bean != null) {
                            replaceUrlList.add(bean);
                            bean = null;
                        }
                    }
                }

                String coordinateString = jsonObject.optString("key_coordinate");
                if (!TextUtils.isEmpty(coordinateString)) {
                    coordinate = AdBean.Coordinate.parse(new JSONObject(coordinateString));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        public AppInstallRecord(String actionTypeId, String pkg, int interactionType, String clickUrl, String sid, String aid, List<AdBean.ReplaceUrlBean> replaceUrlList, AdBean.Coordinate coordinate, String clickId) {
            this.actionTypeId = actionTypeId;
            this.pkg = pkg;
            this.interactionType = interactionType;
            this.clickUrl = clickUrl;
            this.sid = sid;
            this.aid = aid;
            this.replaceUrlList = replaceUrlList;
            this.coordinate = coordinate;
            this.clickId = clickId;
        }


        /**
         * Serializes to the JSON read by the string constructor; sid, aid and clickId become empty
         * strings when null so their keys exist for getString on load.
         */
        @Override
        public String toString() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("key_action_type_id", actionTypeId);
                jsonObject.put("key_action", action);
                jsonObject.put("key_pkg", pkg);
                jsonObject.put("key_interaction_type", interactionType);
                jsonObject.put("key_click_url", clickUrl);
                jsonObject.put("key_sid", (sid == null) ? "" : sid);
                jsonObject.put("key_aid", (aid == null) ? "" : aid);
                jsonObject.put("key_clickid", (clickId == null) ? "" : clickId);

                if(replaceUrlList != null && !replaceUrlList.isEmpty()){
                    JSONArray replaceUrlBeanListArray = new JSONArray();
                    int size = replaceUrlList.size();
                    AdBean.ReplaceUrlBean replaceUrlBean;
                    for (int i = 0; i < size; i++) {
                        replaceUrlBean = replaceUrlList.get(i);
                        if (replaceUrlBean != null) {
                            // Each bean is stored as a string rather than a nested object,
                            // matching the getString read in the constructor.
                            replaceUrlBeanListArray.put(i, new JSONObject(replaceUrlBean.toString()).toString());
                            replaceUrlBean = null;
                        }
                    }
                    jsonObject.put("key_replace_url_bean_list", replaceUrlBeanListArray.toString());
                }

                if(coordinate != null){
                    jsonObject.put("key_coordinate", coordinate.toString());
                }
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On a JSONException, Object's default text is returned instead of JSON.
            return super.toString();
        }
    }


}
