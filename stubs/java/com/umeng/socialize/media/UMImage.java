package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Umeng's shared image (com.umeng.socialize.media.UMImage), which is not served: an
 * image file to share.
 */
public class UMImage {

    private final File file;

    public UMImage(Context context, File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
