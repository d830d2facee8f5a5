// Stand-in for the GDT ad SDK's com.qq.e.comm.pi.NEADI (the SDK isn't served): the native express
// ad delegate.
package com.qq.e.comm.pi;

import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;

public interface NEADI {
    void loadAd(int count);

    void setBrowserType(BrowserType type);

    void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy);

    void setVideoOption(VideoOption option);
}
