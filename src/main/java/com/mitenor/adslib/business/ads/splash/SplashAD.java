/*
 * Public entry point for a splash ad. The constructors check the host activity, ad id, session id,
 * container and listener, and throw AdsConfigException on the first one missing. They then hand
 * everything to a SplashAdPresenterImpl. Wiring the presenter starts the ad request at once, so
 * creating a SplashAD begins loading; destroy() later tears down what the presenter built.
 */
package com.mitenor.adslib.business.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mitenor.adslib.util.StringUtils;
import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.callback.AdContainerListener;
import com.mitenor.adslib.business.ads.callback.AdEventListener;
import com.mitenor.adslib.business.error.AdsConfigException;

/**
 * 开屏广告
 */

public class SplashAD {

    private AdContainerListener presenter;

    /**
     * @param activity    要展现广告的宿主页面
     * @param sessionId   标记当前请求广告标识
     * @param adContainer 广告要展示的容器
     * @param customView  自定义跳过按钮
     */
    public SplashAD(Activity activity, String sessionId, ViewGroup adContainer,
                    View customView, AdEventListener listener, int showType) {
        // The ad id comes from AdIdStore for this activity, not from the caller; an empty result
        // fails the aid check below.
        this(activity, AdIdStore.getAid(activity), sessionId, adContainer, customView, listener, showType);
    }

    /**
     * @param activity    要展现广告的宿主页面
     * @param sessionId   标记当前请求广告标识
     * @param adContainer 广告要展示的容器
     */
    public SplashAD(Activity activity, String sessionId, ViewGroup adContainer,
                    AdEventListener listener, int showType) {
        this(activity, sessionId, adContainer, null, listener, showType);
    }

    /**
     * 开屏广告
     */
    private SplashAD(Activity activity, String adId, String sessionId, ViewGroup adContainer,
                     View customView, AdEventListener listener, int showType) {
        if (activity == null) {
            throw new AdsConfigException(StringUtils.describe("activity") + ".this error happen in SplashAD Constructor Method");
        }
        if (StringUtils.isEmpty(adId)) {
            throw new AdsConfigException(StringUtils.describe("aid") + ".this error happen in SplashAD Constructor Method");
        }
        if (StringUtils.isEmpty(sessionId)) {
            throw new AdsConfigException(StringUtils.describe("sid") + ".this error happen in SplashAD Constructor Method");
        }
        if (adContainer == null) {
            throw new AdsConfigException(StringUtils.describe("adContainer") + ".this error happen in SplashAD Constructor Method");
        }
        if (listener == null) {
            throw new AdsConfigException(StringUtils.describe("adListener") + ".this error happen in SplashAD Constructor Method");
        }
        // Order matters: the custom view and listener are set before attachContainer, because that
        // call starts the request and its callbacks read both.
        presenter = new SplashAdPresenterImpl(activity, adId, sessionId, showType);
        presenter.attachView(customView);
        presenter.setListener(listener);
        presenter.attachContainer(adContainer);
    }

    /**
     * 销毁
     */
    public void destroy() {
        // onReady is the presenter's teardown: it clears the ad layout, releases the web view and
        // cancels the countdown.
        presenter.onReady();
    }
}
