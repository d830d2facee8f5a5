/*
 * Turns the ad server's JSON reply into AdBean records and carries them, with their nested types,
 * across Parcels. parseBeans checks the reply's "res" flag and hands each ad object to parseBean.
 * parseBean reads required fields with throwing getters, optional ones with opt getters, and
 * tracking URL arrays through ReplaceUrlBean.parseList. Each ReplaceUrlBean keeps a URL plus the
 * placeholder tokens that may appear in it. At click time, replaceCoordinates writes a
 * Coordinate's values into those tokens; the Coordinate comes either from a click location or from
 * createInvalid, which sets every coordinate to -999. Every Parcel constructor reads fields in
 * exactly the order its writeToParcel writes them, so each pair must change together.
 */
package com.mitenor.adslib.business.ads.common_ad.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mitenor.adslib.business.logging.AdLog;
import com.mitenor.adslib.business.widget.ClickTrackingImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad from the server reply; all fields are public and are set directly by parseBean, the copy
 * constructor or the Parcel constructor.
 */
public class AdBean implements Parcelable {
    public int interactionType;

    public String title;
    public String imageUrl;
    public ReplaceUrlBean clickUrl;

    /**
     * Each tracking list stays null, not empty, when its JSON key is missing or its array has no
     * entries, so readers must check for null.
     */
    public List<ReplaceUrlBean> impressionLogUrls;
    public List<ReplaceUrlBean> clickMonitorUrls;
    public List<ReplaceUrlBean> downloadStartUrls;
    public List<ReplaceUrlBean> downloadCompleteUrls;
    public List<ReplaceUrlBean> installStartUrls;
    public List<ReplaceUrlBean> installCompleteUrls;

    /**
     * Required in the JSON: parseBean throws JSONException if either key is absent.
     */
    public int width;
    public int height;

    /**
     * These three hold an empty string rather than null when the key is absent, since parseBean
     * reads them with optString.
     */
    public String html;
    public String deeplink;
    public String pkgName;

    /**
     * Never set by parsing; they only travel through the copy constructor and the Parcel.
     */
    public String extra;
    public String extraInfo;

    public AdBean() {
    }

    /**
     * Shallow copy: the new bean shares the same clickUrl object and the same tracking list
     * instances, so changing a list through one bean changes it for the other.
     */
    public AdBean(AdBean copy) {
        this.interactionType = copy.interactionType;
        this.title = copy.title;
        this.imageUrl = copy.imageUrl;
        this.clickUrl = copy.clickUrl;
        this.impressionLogUrls = copy.impressionLogUrls;
        this.clickMonitorUrls = copy.clickMonitorUrls;
        this.downloadStartUrls = copy.downloadStartUrls;
        this.downloadCompleteUrls = copy.downloadCompleteUrls;
        this.installStartUrls = copy.installStartUrls;
        this.installCompleteUrls = copy.installCompleteUrls;
        this.width = copy.width;
        this.height = copy.height;
        this.html = copy.html;
        this.deeplink = copy.deeplink;
        this.pkgName = copy.pkgName;
        this.extra = copy.extra;
        this.extraInfo = copy.extraInfo;
    }

    /**
     * Returns a list only when the top-level "res" value is the string "1". Any other value, a
     * missing key or malformed JSON yields null, and so does a JSONException thrown while parsing
     * any single ad, because the catch sits outside the loop. Example: {"res":"1","ads":[]} gives
     * an empty list, while {"res":"0"} gives null.
     */
    public static List<AdBean> parseBeans(String resultInfo) {
        try {
            JSONObject root = new JSONObject(resultInfo);
            if ("1".equals(root.getString("res"))) {
                JSONArray ads = root.getJSONArray("ads");
                // Presized to the array length; null beans from parseBean are skipped, so the
                // result can be shorter than the array.
                List<AdBean> list = new ArrayList<>(ads.length());
                for (int i = 0, icount = ads.length(); i < icount; i++) {
                    AdBean bean = parseBean(ads.getJSONObject(i));
                    if (bean != null) {
                        list.add(bean);
                    }
                }
                return list;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The keys interaction_type, title, image_url, click_url, width and height are read with get
     * methods that throw when the key is missing. The six tracking arrays, html, deeplink and
     * pkgname are optional.
     */
    private static AdBean parseBean(JSONObject ad) throws JSONException {
        if (ad == null) {
            return null;
        }
        AdBean bean = new AdBean();
        bean.interactionType = ad.getInt("interaction_type");
        bean.title = ad.getString("title");
        bean.imageUrl = ad.getString("image_url");
        // click_url must be a JSON object; its tokens are parsed the same way as the tracking
        // entries.
        bean.clickUrl = ReplaceUrlBean.parse(ad.getJSONObject("click_url"));

        JSONArray impression_log_url = ad.optJSONArray("impression_log_url");
        if (impression_log_url != null && impression_log_url.length() != 0) {
            bean.impressionLogUrls = ReplaceUrlBean.parseList(impression_log_url);
        }

        JSONArray click_monitor_url = ad.optJSONArray("click_monitor_url");
        if (click_monitor_url != null && click_monitor_url.length() != 0) {
            bean.clickMonitorUrls = ReplaceUrlBean.parseList(click_monitor_url);
        }

        JSONArray download_start_url = ad.optJSONArray("download_start_url");
        if (download_start_url != null && download_start_url.length() != 0) {
            bean.downloadStartUrls = ReplaceUrlBean.parseList(download_start_url);
        }

        JSONArray download_complete_url = ad.optJSONArray("download_complete_url");
        if (download_complete_url != null && download_complete_url.length() != 0) {
            bean.downloadCompleteUrls = ReplaceUrlBean.parseList(download_complete_url);
        }

        JSONArray install_start_url = ad.optJSONArray("install_start_url");
        if (install_start_url != null && install_start_url.length() != 0) {
            bean.installStartUrls = ReplaceUrlBean.parseList(install_start_url);
        }

        JSONArray install_complete_url = ad.optJSONArray("install_complete_url");
        if (install_complete_url != null && install_complete_url.length() != 0) {
            bean.installCompleteUrls = ReplaceUrlBean.parseList(install_complete_url);
        }

        bean.width = ad.getInt("width");
        bean.height = ad.getInt("height");
        bean.html = ad.optString("html");
        bean.deeplink = ad.optString("deeplink");
        bean.pkgName = ad.optString("pkgname");

        return bean;
    }


    /**
     * Reads in the same order writeToParcel writes. A list written as null by writeTypedList comes
     * back as null from createTypedArrayList, so absent tracking lists survive the round trip as
     * null.
     */
    protected AdBean(Parcel in) {
        interactionType = in.readInt();
        title = in.readString();
        imageUrl = in.readString();
        // The class loader of ReplaceUrlBean lets readParcelable resolve that class's CREATOR from
        // the class name written by writeParcelable.
        clickUrl = in.readParcelable(ReplaceUrlBean.class.getClassLoader());
        impressionLogUrls = in.createTypedArrayList(ReplaceUrlBean.CREATOR);
        clickMonitorUrls = in.createTypedArrayList(ReplaceUrlBean.CREATOR);
        downloadStartUrls = in.createTypedArrayList(ReplaceUrlBean.CREATOR);
        downloadCompleteUrls = in.createTypedArrayList(ReplaceUrlBean.CREATOR);
        installStartUrls = in.createTypedArrayList(ReplaceUrlBean.CREATOR);
        installCompleteUrls = in.createTypedArrayList(ReplaceUrlBean.CREATOR);
        width = in.readInt();
        height = in.readInt();
        html = in.readString();
        deeplink = in.readString();
        pkgName = in.readString();
        extra = in.readString();
        extraInfo = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(interactionType);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeParcelable(clickUrl, flags);
        dest.writeTypedList(impressionLogUrls);
        dest.writeTypedList(clickMonitorUrls);
        dest.writeTypedList(downloadStartUrls);
        dest.writeTypedList(downloadCompleteUrls);
        dest.writeTypedList(installStartUrls);
        dest.writeTypedList(installCompleteUrls);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(html);
        dest.writeString(deeplink);
        dest.writeString(pkgName);
        dest.writeString(extra);
        dest.writeString(extraInfo);
    }

    /**
     * Android looks up this static CREATOR to rebuild an AdBean from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Creator<AdBean> CREATOR = new Creator<AdBean>() {
        @Override
        public AdBean createFromParcel(Parcel in) {
            return new AdBean(in);
        }

        @Override
        public AdBean[] newArray(int size) {
            return new AdBean[size];
        }
    };


    /**
     * 结构: {"url":"...",
     * "replace": {"ST_DX_A":"...",
     * "ST_DY_A":"...",
     * "ST_UX_A":"...",
     * "ST_UY_A":"...",
     * "ST_DX_R":"...",
     * "ST_DY_R":"...",
     * "ST_UX_R":"...",
     * "ST_UY_R":"...",
     * "TIME_S":"..."}
     * }
     */
    public static class ReplaceUrlBean implements Parcelable {
        /**
         * url may contain placeholder tokens. The nine fields below hold those tokens, not
         * coordinate values: the Absolute fields are matched to Coordinate's absolute values, the
         * Relative fields to its relative values, and timeSpan to its timestamp.
         */
        public String url;
        public String dxAbsolute;
        public String dyAbsolute;
        public String uxAbsolute;
        public String uyAbsolute;
        public String dxRelative;
        public String dyRelative;
        public String uxRelative;
        public String uyRelative;
        public String timeSpan;

        public ReplaceUrlBean() {
        }

        protected ReplaceUrlBean(Parcel in) {
            url = in.readString();
            dxAbsolute = in.readString();
            dyAbsolute = in.readString();
            uxAbsolute = in.readString();
            uyAbsolute = in.readString();
            dxRelative = in.readString();
            dyRelative = in.readString();
            uxRelative = in.readString();
            uyRelative = in.readString();
            timeSpan = in.readString();
        }

        /**
         * A missing url gives an empty string. Without a "replace" object every token stays null,
         * and replaceCoordinates then returns the url unchanged. A token missing from an existing
         * "replace" object becomes an empty string, which replaceCoordinates also skips.
         */
        public static ReplaceUrlBean parse(JSONObject rawJson) {
            ReplaceUrlBean bean = new ReplaceUrlBean();

            bean.url = rawJson.optString("url");
            JSONObject replace = rawJson.optJSONObject("replace");
            if (replace != null) {
                bean.dxAbsolute = replace.optString("ST_DX_A");
                bean.dyAbsolute = replace.optString("ST_DY_A");
                bean.uxAbsolute = replace.optString("ST_UX_A");
                bean.uyAbsolute = replace.optString("ST_UY_A");
                bean.dxRelative = replace.optString("ST_DX_R");
                bean.dyRelative = replace.optString("ST_DY_R");
                bean.uxRelative = replace.optString("ST_UX_R");
                bean.uyRelative = replace.optString("ST_UY_R");
                bean.timeSpan = replace.optString("TIME_S");
            }

            return bean;
        }

        /**
         * Replaces each nonempty token found in the url with the matching Coordinate value, in a
         * fixed order: dx, dy, ux, uy absolute, then the relative four, then time. String.replace
         * swaps every occurrence. Example: url "c?x=__DX__&t=__TS__" with dxAbsolute "__DX__",
         * timeSpan "__TS__", coordinates.dxAbsolute 120 and timeMillis 1500 becomes
         * "c?x=120&t=1500". A coordinate of -999 is written as "-999". Returns null if either
         * argument is null.
         */
        public static String replaceCoordinates(ReplaceUrlBean bean, Coordinate coordinates) {
            if (bean == null || coordinates == null) {
                return null;
            }
            String finalUrl = bean.url;

            if (!TextUtils.isEmpty(bean.dxAbsolute) && finalUrl.contains(bean.dxAbsolute)) {
                finalUrl = replaceValue(finalUrl, bean.dxAbsolute, String.valueOf(coordinates.dxAbsolute));
            }
            if (!TextUtils.isEmpty(bean.dyAbsolute) && finalUrl.contains(bean.dyAbsolute)) {
                finalUrl = replaceValue(finalUrl, bean.dyAbsolute, String.valueOf(coordinates.dyAbsolute));
            }
            if (!TextUtils.isEmpty(bean.uxAbsolute) && finalUrl.contains(bean.uxAbsolute)) {
                finalUrl = replaceValue(finalUrl, bean.uxAbsolute, String.valueOf(coordinates.uxAbsolute));
            }
            if (!TextUtils.isEmpty(bean.uyAbsolute) && finalUrl.contains(bean.uyAbsolute)) {
                finalUrl = replaceValue(finalUrl, bean.uyAbsolute, String.valueOf(coordinates.uyAbsolute));
            }

            if (!TextUtils.isEmpty(bean.dxRelative) && finalUrl.contains(bean.dxRelative)) {
                finalUrl = replaceValue(finalUrl, bean.dxRelative, String.valueOf(coordinates.dxRelative));
            }
            if (!TextUtils.isEmpty(bean.dyRelative) && finalUrl.contains(bean.dyRelative)) {
                finalUrl = replaceValue(finalUrl, bean.dyRelative, String.valueOf(coordinates.dyRelative));
            }
            if (!TextUtils.isEmpty(bean.uxRelative) && finalUrl.contains(bean.uxRelative)) {
                finalUrl = replaceValue(finalUrl, bean.uxRelative, String.valueOf(coordinates.uxRelative));
            }
            if (!TextUtils.isEmpty(bean.uyRelative) && finalUrl.contains(bean.uyRelative)) {
                finalUrl = replaceValue(finalUrl, bean.uyRelative, String.valueOf(coordinates.uyRelative));
            }

            if (!TextUtils.isEmpty(bean.timeSpan) && finalUrl.contains(bean.timeSpan)) {
                finalUrl = replaceValue(finalUrl, bean.timeSpan, String.valueOf(coordinates.timeMillis));
            }


            AdLog.logTagged("hw", "rp " + finalUrl);
            return finalUrl;
        }

        //替换来自服务器的占位值,placeholder为null时直接返回原始串
        private static String replaceValue(String str, String placeholder, String value) {
            return placeholder != null ? str.replace(placeholder, value) : str;
        }


        /**
         * Null or empty input gives null rather than an empty list. A non-object element makes
         * getJSONObject throw, and the exception propagates to the caller.
         */
        public static List<ReplaceUrlBean> parseList(JSONArray rawList) throws JSONException {
            if (rawList == null || rawList.length() == 0) {
                return null;
            }
            List<ReplaceUrlBean> list = new ArrayList<>(rawList.length());
            for (int i = 0, icount = rawList.length(); i < icount; i++) {
                list.add(parse(rawList.getJSONObject(i)));
            }
            return list;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same field order as the Parcel constructor reads.
            dest.writeString(url);
            dest.writeString(dxAbsolute);
            dest.writeString(dyAbsolute);
            dest.writeString(uxAbsolute);
            dest.writeString(uyAbsolute);
            dest.writeString(dxRelative);
            dest.writeString(dyRelative);
            dest.writeString(uxRelative);
            dest.writeString(uyRelative);
            dest.writeString(timeSpan);
        }

        /**
         * Used by AdBean's createTypedArrayList calls, and found by readParcelable when clickUrl
         * is restored.
         */
        public static final Creator<ReplaceUrlBean> CREATOR = new Creator<ReplaceUrlBean>() {
            @Override
            public ReplaceUrlBean createFromParcel(Parcel in) {
                return new ReplaceUrlBean(in);
            }

            @Override
            public ReplaceUrlBean[] newArray(int size) {
                return new ReplaceUrlBean[size];
            }
        };

        /**
         * Writes the same JSON shape that parse reads, leaving out "replace" when all nine tokens
         * are empty; a JSONException falls back to Object's default string.
         */
        @Override
        public String toString() {
            /**
             * 结构: {"url":"...",
             * "replace": {"ST_DX_A":"...",
             * "ST_DY_A":"...",
             * "ST_UX_A":"...",
             * "ST_UY_A":"...",
             * "ST_DX_R":"...",
             * "ST_DY_R":"...",
             * "ST_UX_R":"...",
             * "ST_UY_R":"...",
             * "TIME_S":"..."}
             * }
             */
            try {
                JSONObject root = new JSONObject();
                root.put("url", url);
                // All nine tokens empty: only the url key is emitted.
                if (TextUtils.isEmpty(dxAbsolute) && TextUtils.isEmpty(dyAbsolute)
                        && TextUtils.isEmpty(uxAbsolute) && TextUtils.isEmpty(uyAbsolute)
                        && TextUtils.isEmpty(dxRelative) && TextUtils.isEmpty(dyRelative)
                        && TextUtils.isEmpty(uxRelative) && TextUtils.isEmpty(uyRelative)
                        && TextUtils.isEmpty(timeSpan)) {

                } else {
                    JSONObject replace = new JSONObject();
                    replace.put("ST_DX_A", dxAbsolute);
                    replace.put("ST_DY_A", dyAbsolute);
                    replace.put("ST_UX_A", uxAbsolute);
                    replace.put("ST_UY_A", uyAbsolute);
                    replace.put("ST_DX_R", dxRelative);
                    replace.put("ST_DY_R", dyRelative);
                    replace.put("ST_UX_R", uxRelative);
                    replace.put("ST_UY_R", uyRelative);
                    replace.put("TIME_S", timeSpan);
                    root.put("replace", replace);
                }
                return root.toString();
            } catch (JSONException exp) {
                exp.printStackTrace();
                return super.toString();
            }
        }
    }


    /**
     * Values written into the URL tokens. A coordinate of -999 marks one with no value, and
     * timeMillis is the moment the object was built.
     */
    public static class Coordinate implements Parcelable {
        public int dxAbsolute;
        public int dyAbsolute;
        public int uxAbsolute;
        public int uyAbsolute;
        public int dxRelative;
        public int dyRelative;
        public int uxRelative;
        public int uyRelative;
        public long timeMillis;

        public Coordinate() {
        }

        protected Coordinate(Parcel in) {
            dxAbsolute = in.readInt();
            dyAbsolute = in.readInt();
            uxAbsolute = in.readInt();
            uyAbsolute = in.readInt();
            dxRelative = in.readInt();
            dyRelative = in.readInt();
            uxRelative = in.readInt();
            uyRelative = in.readInt();
            timeMillis = in.readLong();
        }

        /**
         * Every coordinate is -999, but the time is still the current one, so a time token still
         * receives a real value.
         */
        public static Coordinate createInvalid() {
            Coordinate event = new Coordinate();
            event.dxAbsolute = -999;
            event.dyAbsolute = -999;
            event.uxAbsolute = -999;
            event.uyAbsolute = -999;
            event.dxRelative = -999;
            event.dyRelative = -999;
            event.uxRelative = -999;
            event.uyRelative = -999;
            event.timeMillis = System.currentTimeMillis();
            return event;
        }

        /**
         * Maps each -1 in the click location to -999 and copies any other value unchanged; for
         * example, downRawX of -1 becomes -999 while a downX of 35 stays 35. Raw positions fill
         * the absolute fields and the plain ones fill the relative fields. The time is taken when
         * this method runs, not from the event. event must be non-null.
         */
        public static Coordinate fromEvent(ClickTrackingImageView.ClickLocation event) {
            Coordinate coordinates = new Coordinate();
            coordinates.dxAbsolute = -1 == event.downRawX ? -999 : event.downRawX;
            coordinates.dyAbsolute = -1 == event.downRawY ? -999 : event.downRawY;
            coordinates.uxAbsolute = -1 == event.upRawX ? -999 : event.upRawX;
            coordinates.uyAbsolute = -1 == event.upRawY ? -999 : event.upRawY;

            coordinates.dxRelative = -1 == event.downX ? -999 : event.downX;
            coordinates.dyRelative = -1 == event.downY ? -999 : event.downY;
            coordinates.uxRelative = -1 == event.upX ? -999 : event.upX;
            coordinates.uyRelative = -1 == event.upY ? -999 : event.upY;
            coordinates.timeMillis = System.currentTimeMillis();
            return coordinates;
        }

        /**
         * Reads the keys that toString writes; every "Coordinate_"-prefixed key is required, and a
         * missing one throws JSONException.
         */
        public static Coordinate parse(JSONObject rawJson) throws JSONException {
            Coordinate event = new Coordinate();
            event.dxAbsolute = rawJson.getInt("Coordinate_ST_DX_A");
            event.dyAbsolute = rawJson.getInt("Coordinate_ST_DY_A");
            event.uxAbsolute = rawJson.getInt("Coordinate_ST_UX_A");
            event.uyAbsolute = rawJson.getInt("Coordinate_ST_UY_A");
            event.dxRelative = rawJson.getInt("Coordinate_ST_DX_R");
            event.dyRelative = rawJson.getInt("Coordinate_ST_DY_R");
            event.uxRelative = rawJson.getInt("Coordinate_ST_UX_R");
            event.uyRelative = rawJson.getInt("Coordinate_ST_UY_R");
            event.timeMillis = rawJson.getLong("Coordinate_TIME_S");
            return event;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order must match the Parcel constructor; timeMillis is a long, so it goes through
            // writeLong and readLong.
            dest.writeInt(dxAbsolute);
            dest.writeInt(dyAbsolute);
            dest.writeInt(uxAbsolute);
            dest.writeInt(uyAbsolute);
            dest.writeInt(dxRelative);
            dest.writeInt(dyRelative);
            dest.writeInt(uxRelative);
            dest.writeInt(uyRelative);
            dest.writeLong(timeMillis);
        }

        public static final Creator<Coordinate> CREATOR = new Creator<Coordinate>() {
            @Override
            public Coordinate createFromParcel(Parcel in) {
                return new Coordinate(in);
            }

            @Override
            public Coordinate[] newArray(int size) {
                return new Coordinate[size];
            }
        };

        /**
         * These key names carry a "Coordinate_" prefix that ReplaceUrlBean's token keys lack, and
         * they match what parse expects.
         */
        @Override
        public String toString() {
            try {
                JSONObject json = new JSONObject();
                json.put("Coordinate_ST_DX_A", dxAbsolute);
                json.put("Coordinate_ST_DY_A", dyAbsolute);
                json.put("Coordinate_ST_UX_A", uxAbsolute);
                json.put("Coordinate_ST_UY_A", uyAbsolute);

                json.put("Coordinate_ST_DX_R", dxRelative);
                json.put("Coordinate_ST_DY_R", dyRelative);
                json.put("Coordinate_ST_UX_R", uxRelative);
                json.put("Coordinate_ST_UY_R", uyRelative);
                json.put("Coordinate_TIME_S", timeMillis);
                return json.toString();
            } catch (JSONException exp) {
                exp.printStackTrace();
                return super.toString();
            }
        }
    }
}
