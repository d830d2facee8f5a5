// Stand-in for the GDT ad SDK's com.qq.e.ads.nativ.ADSize (the SDK isn't served): width and height.
package com.qq.e.ads.nativ;

public class ADSize {
    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
