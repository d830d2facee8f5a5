/*
 * Joins map entries into key=value pairs separated by "&", in the map's iteration order, without
 * encoding the keys or values.
 */
package com.mitenor.adslib.query;

import java.util.Map;

public class QueryBuilder {

    /**
     * Adds a leading "?"; for example {a=1, b=2} gives "?a=1&b=2". An empty map gives "?" while
     * null gives "".
     */
    public static String buildQuery(Map<String, String> params) {
        if (params == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        // drop the trailing "&"
        return "?" + (sb.length() > 0 ? sb.substring(0, sb.length()-1) : "");
    }

    /**
     * Gives the same pairs without the "?"; both an empty map and null give "".
     */
    public static String buildParams(Map<String, String> params) {
        if (params == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        // drop the trailing "&"
        return sb.length() > 0 ? sb.substring(0, sb.length()-1) : "";
    }
}
