/*
 * Default AdListener whose onCancel does nothing and whose parseEntity returns the AdBean list
 * parsed from the result's string form.
 */
package com.mitenor.adslib.business.ads.common_ad.listener;

import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;
import com.mitenor.adslib.business.logging.AdLog;

import java.util.List;

public abstract class AbstractAdListener implements AdListener {

    @Override
    public void onCancel(int requestId) {
    }

    @Override
    public Object parseEntity(int requestId, Object originalResult) {
        return parseBeans(requestId, originalResult);
    }

    /**
     * Logs the raw result, then returns null for a null result. Otherwise it returns
     * AdBean.parseBeans of the result's toString, which is null for a failed reply or one whose
     * "res" is not "1".
     */
    public List<AdBean> parseBeans(int requestId, Object originalResult) {
        AdLog.logInfo("BusinessClickEvent", "AbstractAdListener parseEntity: originalResult=" + (originalResult == null ? null : originalResult.toString()));
        return originalResult != null ? AdBean.parseBeans(originalResult.toString()) : null;
    }
}
