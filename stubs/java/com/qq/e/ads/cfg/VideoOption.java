// Stand-in for the GDT ad SDK's com.qq.e.ads.cfg.VideoOption (the SDK isn't served): a plain option type.
package com.qq.e.ads.cfg;

public class VideoOption {
}
