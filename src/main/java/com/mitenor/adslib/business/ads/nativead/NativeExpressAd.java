/*
 * Public entry point for native ads: it checks its arguments, builds an AdLoader and sets the
 * listener on it before any load can run. The aid comes from AdIdStore, and the caller supplies
 * the sid. Any null context or listener, or any empty aid or sid, throws AdsConfigException, so a
 * constructed instance always has a loader. destroy and loadAds pass straight through to that
 * loader.
 */
package com.mitenor.adslib.business.ads.nativead;

import android.content.Context;

import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.nativead.contract.AdListener;
import com.mitenor.adslib.business.ads.nativead.contract.AdLoaderContract;
import com.mitenor.adslib.business.error.AdsConfigException;
import com.mitenor.adslib.util.StringUtils;

/**
 * 信息流广告的代理对象
 */
public class NativeExpressAd {

    private AdLoaderContract loader;

    public NativeExpressAd(Context context, String sid, AdListener listener){
        // The aid is looked up from the context before the null check below runs, so that lookup
        // gets the context as given.
        this(context, AdIdStore.getAid(context), sid, listener);
    }

    private NativeExpressAd(Context context, String aid, String sid, AdListener listener){
        if(null == context){
            throw new AdsConfigException(StringUtils.describe("context")
                    + ".this error happen in NativeExpressADType Constructor Method");
        }

        if(StringUtils.isEmpty(aid)){
            throw new AdsConfigException(StringUtils.describe("aid")
                    + ".this error happen in NativeExpressADType Constructor Method");
        }

        if(StringUtils.isEmpty(sid)){
            throw new AdsConfigException(StringUtils.describe("sid")
                    + ".this error happen in NativeExpressADType Constructor Method");
        }

        if(null == listener){
            throw new AdsConfigException(StringUtils.describe("listener")
                    + ".this error happen in NativeExpressADType Constructor Method");
        }

        // The listener is set right after the loader is built, so onAdLoaded and error callbacks
        // can already fire on the first loadAds.
        loader = new AdLoader(context, aid, sid);
        loader.setListener(listener);
    }

    public void destroy(){
        loader.destroy();
    }

    public void loadAds(int count){
        loader.loadAds(count);
    }
}
