package com.mitenor.adslib.business.click;

import com.mitenor.adslib.business.logging.AdLog;
import com.mitenor.adslib.net.callback.Callback;

/**
 * Callback of a fire-and-forget report: the answer is only logged.
 */
class ReportCallback implements Callback<String> {

    private final String url;

    ReportCallback(String url) {
        this.url = url;
    }

    @Override
    public void onProgress(long total, long current) {
    }

    @Override
    public void onSuccess(String result) {
        AdLog.logInfo("BusinessClickEvent", "report done: url=" + url);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFailure(Throwable t, int errorNo, String strMsg) {
        AdLog.logInfo("BusinessClickEvent", "report failed: url=" + url + ",errorNo=" + errorNo + ",msg=" + strMsg);
    }

    @Override
    public String parseEntity(Object originalResult) {
        return String.valueOf(originalResult);
    }
}
