/*
 * Checks the activity, app id and slot id up front, then hands all work to an ExitAdDialog through
 * the AdControl interface. Calls must go loadAd() then show(), because show() maps to pause(),
 * which only displays a dialog that load() has already built. dismiss() maps to destroy().
 * release() maps to resume(), which also frees the check-mark bitmaps.
 */
package com.mitenor.adslib.business.ads.exit;

import android.app.Activity;

import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.listener.AdControl;
import com.mitenor.adslib.business.ads.listener.AdEventListener;
import com.mitenor.adslib.business.error.AdsConfigException;
import com.mitenor.adslib.util.StringUtils;

public class ExitAd{
    private AdControl delegate;

    /**
     * Takes the app id from AdIdStore for this activity, and the private constructor rejects it if
     * it is empty.
     */
    public ExitAd(Activity activity, String slotId) {
        this(activity, AdIdStore.getAid(activity), slotId);
    }

    /**
     * 初始化退出广告
     * @param activity 不能为空
     * @param appId 不能为空
     * @param slotId 不能为空
     * @throws AdsConfigException 会出现activity为空, appId或slotId为空
     */
    private ExitAd(Activity activity, String appId, String slotId) {
        // The checks run in the order activity, app id, slot id, and the first failure throws
        // AdsConfigException, so no dialog object is created for bad input.
        if (activity == null) {
            throw new AdsConfigException(StringUtils.requiredMessage("activity") + ".this error happen in ExitAd Constructor Method");
        }
        if(StringUtils.isEmpty(appId)) {
            throw new AdsConfigException(StringUtils.requiredMessage("aid") + ".this error happen in ExitAd Constructor Method");
        }
        if (StringUtils.isEmpty(slotId)) {
            throw new AdsConfigException(StringUtils.requiredMessage("sid") + ".this error happen in ExitAd Constructor Method");
        }
        delegate = new ExitAdDialog(activity, appId, slotId);
    }

    public void show() {
        delegate.pause();
    }

    public void setListener(AdEventListener listener) {
        delegate.setListener(listener);
    }

    public void dismiss() {
        delegate.destroy();
    }

    public void loadAd() {
        delegate.load();
    }

    /**
     * 关闭对话框并释放图片资源
     */
    public void release() {
        delegate.resume();
    }
}
