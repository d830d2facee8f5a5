/*
 * Data of one native ad for the renderers: the click target, an optional bitmap, a size, and the
 * text and image urls its layout needs. Each concrete class fixes its layout type through getType.
 */
package com.mitenor.adslib.business.ads.nativead.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Native ad items. The type picks the layout: 1 image left text right, 2 multi image, 3 text top
 * big image. Width and height are pixels; -1 means match parent.
 */
public class NativeAdModels {

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public abstract static class AdItem {
        public String clickUrl;
        public Bitmap bitmap;
        /**
         * Each item gets its own Size, built from the constructor's width and height.
         */
        public Size size;

        /**
         * Package-private, so only classes in this package can extend AdItem.
         */
        AdItem(String clickUrl, Bitmap bitmap, int width, int height) {
            this.clickUrl = clickUrl;
            this.bitmap = bitmap;
            this.size = new Size(width, height);
        }

        public abstract int getType();
    }

    public static class SingleImageAd extends AdItem {
        public String title;
        public String imageUrl;

        public SingleImageAd(String title, String clickUrl, String imageUrl, Bitmap bitmap, int width, int height) {
            super(clickUrl, bitmap, width, height);
            this.title = title;
            this.imageUrl = imageUrl;
        }

        @Override
        public int getType() {
            // Type 1: image left, text right.
            return 1;
        }
    }

    /**
     * Shares every field with SingleImageAd, so an instanceof SingleImageAd check also accepts it;
     * only getType, which returns 3, tells the two apart.
     */
    public static class BigImageAd extends SingleImageAd {

        public BigImageAd(String title, String clickUrl, String imageUrl, Bitmap bitmap, int width, int height) {
            super(title, clickUrl, imageUrl, bitmap, width, height);
        }

        @Override
        public int getType() {
            return 3;
        }
    }

    public static class MultiImageAd extends AdItem {
        public String title;
        public List<String> imageUrls;

        public MultiImageAd(String title, String clickUrl, List<String> imageUrls, Bitmap bitmap, int width, int height) {
            super(clickUrl, bitmap, width, height);
            this.title = title;
            // The list is kept as passed, not copied.
            this.imageUrls = imageUrls;
        }

        @Override
        public int getType() {
            // Type 2: several images, listed by url in imageUrls.
            return 2;
        }
    }
}
