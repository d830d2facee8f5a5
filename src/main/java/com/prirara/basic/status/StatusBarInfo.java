package com.prirara.basic.status;

/**
 * A page's status bar wishes, read by BaseHelper: a colour (0 = unset), or a translucent bar over
 * an image with its alpha, and whether the bar's text colour is changed.
 */
public class StatusBarInfo {
    public int statusBarColor;
    public boolean isTranslucentForImage;
    public int translucentForImageAlpha;
    public boolean isModifyStatusBarTextColor;

    public StatusBarInfo(int statusBarColor, boolean isTranslucentForImage,
                         int translucentForImageAlpha, boolean isModifyStatusBarTextColor) {
        this.statusBarColor = statusBarColor;
        this.isTranslucentForImage = isTranslucentForImage;
        this.translucentForImageAlpha = translucentForImageAlpha;
        this.isModifyStatusBarTextColor = isModifyStatusBarTextColor;
    }
}
