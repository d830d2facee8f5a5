package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for Umeng's share request (com.umeng.socialize.ShareAction), which is not served. share()
 * reports onStart, then sends the image to the platform's client app (ACTION_SEND, image/*). No
 * client installed, no image or no platform: onError. Otherwise the client's answer comes back
 * through UMShareAPI.onActivityResult (or the WeChat callback activity) as onResult or onCancel.
 */
public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMImage image;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        listener.onStart(platform);
        if (platform == null || image == null || image.getFile() == null || !image.getFile().exists()) {
            listener.onError(platform, new IllegalArgumentException("nothing to share"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(platform.getClientPackage());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image.getFile()));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onError(platform, new IllegalStateException(platform.getClientPackage() + " is not installed"));
            return;
        }
        UMShareAPI.get(activity).addPending(platform, listener);
        activity.startActivityForResult(intent, platform.getRequestCode());
    }
}
