// Stand-in for the GDT ad SDK's com.qq.e.comm.pi.POFactory (the SDK isn't served): it makes a plain
// delegate that serves no ads (there is no ad service).
package com.qq.e.comm.pi;

import android.content.Context;

import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.comm.adevent.ADListener;
import com.qq.e.comm.util.GDTLogger;

public class POFactory {

    public NEADI getNativeExpressADDelegate(Context context, ADSize size, final String appId,
                                            final String posId, ADListener listener) {
        return new NEADI() {
            @Override
            public void loadAd(int count) {
                GDTLogger.e("No ad service: " + count + " ads for " + appId + "/" + posId + " not loaded", null);
            }

            @Override
            public void setBrowserType(BrowserType type) {
            }

            @Override
            public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy p) {
            }

            @Override
            public void setVideoOption(VideoOption o) {
            }
        };
    }
}
