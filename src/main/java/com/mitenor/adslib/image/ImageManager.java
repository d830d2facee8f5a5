/*
 * Static entry point that forwards every call to the single ImageCache instance, so callers never
 * hold the cache themselves. init has to run before display or cache, because the memory map, disk
 * cache and download pool are only created there. release shuts down the pool and closes the disk
 * cache.
 */
package com.mitenor.adslib.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mitenor.adslib.loader.ImageDisplayer;
import com.mitenor.adslib.image.loader.ImageCache;
import com.mitenor.adslib.image.loader.ImageTask;

public class ImageManager {

    public static void release() {
        ImageCache.getInstance().release();
    }

    public static void init(Context context, String cacheDir, int maxCacheSize) {
        ImageCache.getInstance().init(context, cacheDir, maxCacheSize);
    }

    public static void cache(String imageUrl, Bitmap bitmap) {
        ImageCache.getInstance().saveToDisk(imageUrl, bitmap);
    }

    public static void display(String url, ImageView imageView, int width, int height, ImageDisplayer displayer) {
        ImageCache.getInstance().display(url, imageView, width, height, displayer);
    }

    public static void display(String url, ImageView imageView, ImageDisplayer displayer) {
        // Passes 0 by 0 as the requested size to the disk decode; what 0 means there is up to
        // DiskBitmapCache.decodeSampled.
        display(url, imageView, 0, 0, displayer);
    }

    /**
     * This overload skips both cache tiers and queues a download task whose three callbacks go
     * straight to the given listener.
     */
    public static void display(String url, ImageView imageView, ImageTask.Listener listener) {
        ImageCache.getInstance().display(url, imageView, listener);
    }
}
