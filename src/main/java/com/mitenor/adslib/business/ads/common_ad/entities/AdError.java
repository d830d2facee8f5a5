/*
 * Mutable holder for an integer error code and its message, both settable after construction.
 */
package com.mitenor.adslib.business.ads.common_ad.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class AdError {

    private int code;
    private String errMsg;

    public AdError(int code, String errMsg) {
        this.code = code;
        this.errMsg = errMsg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Serializes as {"code":...,"errMsg":...}; if JSONObject throws, it returns "AdError@" plus
     * the exception message instead.
     */
    @Override
    public String toString() {
        try {
            JSONObject root = new JSONObject();
            root.put("code", code);
            root.put("errMsg", errMsg);
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "AdError@" + e.getMessage();
        }
    }
}
