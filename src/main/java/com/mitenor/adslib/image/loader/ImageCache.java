/*
 * Process-wide image cache with two tiers, a bitmap LruCache in memory and a DiskLruCache on disk,
 * plus a pool that downloads misses. A display request goes through BaseImageLoader: memory first,
 * then a sampled decode from disk, and on a miss loadInto queues an ImageTask with this object as
 * its listener. The task calls onLoaded on its pool thread, which writes the bitmap to disk. It
 * later calls onDisplayed or onError on the main thread, and these fill the memory tier, serve the
 * displayer stored under the URL's generated key, and drop that key.
 */
package com.mitenor.adslib.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.mitenor.adslib.business.logging.AdLog;
import com.mitenor.adslib.cache.DiskBitmapCache;
import com.mitenor.adslib.cache.KeyGenerator;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache extends BaseImageLoader implements ImageTask.Listener {

    private static final String TAG = ImageCache.class.getSimpleName();
    private static ImageCache instance;
    private LruCache<String, Bitmap> memoryCache;
    private DiskLruCache diskCache;
    private String cacheDir;
    private ExecutorService executor;
    /**
     * Keyed by KeyGenerator.generate(url), while memoryCache is keyed by the raw URL. It holds a
     * download's displayer until onDisplayed or onError removes it.
     */
    private Map<String, ImageDisplayer> callbacks = new LinkedHashMap<>();
    /**
     * Uses the same key as callbacks; loadInto reads it to decide whether to queue a download.
     */
    private Map<String, ImageTask> tasks = new LinkedHashMap<>();

    private ImageCache() {}

    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check stops
     * two threads that both saw null from each building an instance.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) instance = new ImageCache();
            }
        }
        return instance;
    }

    private void execute(Runnable action){
        executor.execute(action);
    }

    private Bitmap getFromMemory(String url) {
        return memoryCache.get(url);
    }

    /**
     * Configures only while no cache directory is set: the first call and the first after
     * release(); other calls are ignored, whatever their arguments.
     * An empty cacheDir falls back to the app cache directory. A trailing separator is ensured so
     * "images" becomes a subdirectory.
     */
    private void initCache(Context context, String cacheDir, int maxCacheSize) {
        if (TextUtils.isEmpty(this.cacheDir)) {
            if (TextUtils.isEmpty(cacheDir)) {
                this.cacheDir = context.getCacheDir().getAbsolutePath()+File.separator;
            } else {
                this.cacheDir = cacheDir;
                if (!this.cacheDir.endsWith(File.separator)) {
                    this.cacheDir += File.separator;
                }
            }
            // Entries are sized in bytes (row bytes times height), so maxCacheSize is a byte
            // budget. For example, a 100x100 ARGB_8888 bitmap has 400 row bytes and costs 40,000.
            memoryCache = new LruCache<String, Bitmap>(maxCacheSize) {
                protected int bitmapSize(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return bitmapSize(key, value);
                }
            };
            // The disk tier lives in an "images" subdirectory of cacheDir and is bounded by
            // DiskBitmapCache's default size, not by maxCacheSize.
            diskCache = DiskBitmapCache.open(this.cacheDir + "images", context, DiskBitmapCache.DEFAULT_MAX_SIZE);
            // At most five downloads run at once; further tasks wait in the pool's queue.
            executor = Executors.newFixedThreadPool(5);
        }
    }

    /**
     * Looks only at the memory tier; loadSized below reads from disk.
     */
    @Override
    public Bitmap load(String url) {
        return getFromMemory(url);
    }

    @Override
    public Bitmap loadSized(String url, int width, int height) {
        return DiskBitmapCache.decodeSampled(url, diskCache, width, height);
    }

    public void init(Context context, String cacheDir, int maxCacheSize) {
        initCache(context, cacheDir, maxCacheSize);
    }

    /**
     * Runs on the main thread through ImageTask's handler. The displayer hears of the failure once
     * and is removed, so a later display of the same URL starts a fresh download.
     */
    @Override
    public void onError(String imageUrl, int statusCode, String errMsg) {
        AdLog.logInfo(TAG, "onImageRequestFail: imageUrl=" + imageUrl + ", code=" + statusCode + ", msg=" + errMsg);
        String key = KeyGenerator.generate(imageUrl);
        ImageDisplayer callback = callbacks.get(key);
        if (callback != null) {
            callback.report(imageUrl, statusCode, errMsg);
            callbacks.remove(key);
        }
        ImageTask task = tasks.get(key);
        if (task != null) tasks.remove(key);
    }

    @Override
    public void onLoaded(String imageUrl, Bitmap bitmap) {
        saveToDisk(imageUrl, bitmap);
    }

    /**
     * Fills the memory tier first, so a display call that comes after this one finds the bitmap
     * there. It then applies the same displayer steps as BaseImageLoader.display to the view held
     * by the task.
     */
    @Override
    public void onDisplayed(String imageUrl, ImageView view, Bitmap bitmap) {
        onLoadComplete(imageUrl, bitmap);
        String key = KeyGenerator.generate(imageUrl);
        ImageDisplayer displayer = callbacks.get(key);
        if (displayer != null) {
            bitmap = displayer.cacheBitmap(imageUrl, bitmap);
            if (view != null) view.setImageBitmap(bitmap);
            displayer.showOn(imageUrl, view, bitmap);
            callbacks.remove(key);
        } else if (view != null) {
            view.setImageBitmap(bitmap);
        }
        ImageTask task = tasks.get(key);
        if (task != null) tasks.remove(key);
    }

    public void display(String imageUrl, ImageView imageView, ImageTask.Listener listener) {
        execute(new ImageTask(imageUrl, imageView, listener));
    }

    @Override
    public void loadInto(String url, ImageView imageView, ImageDisplayer displayer) {
        // The displayer is stored before the task is queued, so it is already in callbacks when
        // the task's result is handled on the main thread.
        String key = KeyGenerator.generate(url);
        ImageTask task = tasks.get(key);
        if (task == null) {
            callbacks.put(key, displayer);
            execute(new ImageTask(url, imageView, this));
            tasks.put(key, task);
        }
    }

    /**
     * shutdown lets tasks that are already queued run to the end but refuses new ones.
     * memoryCache, callbacks and tasks keep their contents.
     */
    public void release() {
        try {
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
                executor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DiskBitmapCache.close(diskCache);
        cacheDir = null;
    }

    /**
     * Locked on this cache because onLoaded calls this from several pool threads at once; diskCache
     * is null when it could not be opened.
     */
    public void saveToDisk(String imageUrl, Bitmap bitmap) {
        synchronized (this) {
            DiskBitmapCache.put(imageUrl, bitmap, diskCache);
        }
    }

    @Override
    public void onLoadComplete(String url, Bitmap bitmap) {
        // Keeps the first bitmap stored for a URL, and a later one for the same URL does not
        // replace it. A null bitmap, as a failed decode returns, is never stored.
        if (load(url) == null && bitmap != null) {
            memoryCache.put(url, bitmap);
        }
    }
}
