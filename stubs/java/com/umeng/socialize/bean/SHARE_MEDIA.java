package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng's share platforms (com.umeng.socialize.bean.SHARE_MEDIA), which is not
 * served: the platforms the app shares to, each with the package of its client app.
 */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    SINA("com.sina.weibo"),
    QZONE("com.tencent.mobileqq"),
    QQ("com.tencent.mobileqq");

    private final String clientPackage;

    SHARE_MEDIA(String clientPackage) {
        this.clientPackage = clientPackage;
    }

    public String getClientPackage() {
        return clientPackage;
    }

    /**
     * The request code a share to this platform is started with; its result comes back under it.
     */
    public int getRequestCode() {
        return 10100 + ordinal();
    }
}
