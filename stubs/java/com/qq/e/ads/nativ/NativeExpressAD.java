// Stand-in for the GDT ad SDK's com.qq.e.ads.nativ.NativeExpressAD (the SDK isn't served): only the
// members that NativeExpressAD$1$1 uses. It sets its core up on the main thread through
// NativeExpressAD$1 and queues loadAD calls until then.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.adevent.ADListener;
import com.qq.e.comm.pi.NEADI;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
    NEADI a;
    private boolean b;
    List<Integer> e = new ArrayList<>();
    BrowserType g;
    DownAPPConfirmPolicy h;
    VideoOption i;

    public NativeExpressAD(Context context, ADSize size, String appId, String posId) {
        new Handler(Looper.getMainLooper()).post(new NativeExpressAD$1(this, context, appId, size, posId));
    }

    static void access$2500(NativeExpressAD ad, boolean ready) {
        ad.b = ready;
    }

    public void setBrowserType(BrowserType type) {
        g = type;
        if (a != null) {
            a.setBrowserType(type);
        }
    }

    public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
        h = policy;
        if (a != null) {
            a.setDownAPPConfirmPolicy(policy);
        }
    }

    public void setVideoOption(VideoOption option) {
        i = option;
        if (a != null) {
            a.setVideoOption(option);
        }
    }

    public void loadAD(int count) {
        if (!b || a == null) {
            e.add(count);
            return;
        }
        a.loadAd(count);
    }

    class ADListenerAdapter implements ADListener {
        ADListenerAdapter(byte unused) {
        }
    }
}
