// Stand-in for the GDT ad SDK's com.qq.e.ads.cfg.DownAPPConfirmPolicy (the SDK isn't served): a plain option type.
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    Default
}
