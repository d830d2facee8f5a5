/*
 * Stores bitmaps as PNG entries in a DiskLruCache keyed by KeyGenerator.generateKey(url), and
 * decodes them back down-sampled to a requested size. open creates the cache directory and opens a
 * cache holding one value per entry. put and decodeSampled take that cache object as a parameter,
 * and close releases it. The class keeps no state of its own: the caller owns the DiskLruCache and
 * must open it before calling put or decodeSampled, and both return early when given null.
 */
package com.mitenor.adslib.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap缓存，缓存Bitmap资源文件到磁盘中，下次读取时可以从磁盘中直接读取并解码
 */
public class DiskBitmapCache {

  /**
   * 获取app versionCode，获取失败时返回1
   */
  private static int getVersionCode(Context context) {
    // Passed to DiskLruCache.open as the app version. Falls back to 1 when the package lookup fails.
    int appVersionCode;
    try {
      appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      appVersionCode = 1;
    }
    return appVersionCode;
  }

  /**
   * Picks a power-of-two sample size by doubling it while half the image still meets or exceeds
   * the requested size in both dimensions. Example: a 4000x3000 image with 1000x750 requested has
   * halves 2000x1500. Size 1 passes the check and becomes 2, size 2 passes (1000>=1000, 750>=750)
   * and becomes 4, and size 4 fails, so the result is 4 and the decode is 1000x750. A requested
   * width or height of zero skips sampling and returns 1.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
      int reqHeight) {
    int inSampleSize = 1;
    if (reqWidth != 0 && reqHeight != 0) {
      int height = options.outHeight;
      int width = options.outWidth;
      if (height > reqHeight || width > reqWidth) {
        int halfHeight = height / 2;
        int halfWidth = width / 2;
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
          inSampleSize *= 2;
        }
      }
    }
    return inSampleSize;
  }

  /**
   * 从磁盘缓存中解码图片
   */
  public static Bitmap decodeSampled(String url, DiskLruCache diskCache, int maxWidth, int maxHeight) {
    // Returns null when there is no cache, no entry for the key, or an IOException; otherwise it
    // decodes value index 0, the only value per entry that open configures.
    if (diskCache == null) return null;
    Bitmap result = null;
    String key = KeyGenerator.generateKey(url);
    try {
      DiskLruCache.Snapshot snapshot;
      snapshot = diskCache.get(key);
      if (snapshot != null) {
        // The cast expects the snapshot stream to be a FileInputStream, so that its file
        // descriptor can be handed to BitmapFactory for both decoding passes.
        FileInputStream fileInputStream = (FileInputStream) snapshot.getInputStream(0);
        FileDescriptor fd = fileInputStream.getFD();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, so the sample size can be chosen
        // without allocating pixels; the second pass then decodes at that size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        result = BitmapFactory.decodeFileDescriptor(fd, null, options);
        snapshot.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Used by open whenever the caller passes a max size of zero or less.
   */
  public static final long DEFAULT_MAX_SIZE = 100 * 1024 * 1024;    // 100M

  /**
   * 开启Bitmap本地缓存
   */
  public static DiskLruCache open(String diskCacheDir, Context context, long maxSize) {
    File cacheDir;
    // A null or empty directory falls back to a "bitmap" subfolder of the app cache directory.
    if (diskCacheDir == null || "".equals(diskCacheDir)) {
      cacheDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + "bitmap");
    } else {
      cacheDir = new File(diskCacheDir);
    }
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }

    DiskLruCache bitmapCache = null;
    try {
      // DiskLruCache discards its existing entries when this app version differs from the one it
      // recorded, and a value count of 1 matches the single stream index used by put and
      // decodeSampled. If opening fails, null is returned, and put and decodeSampled then do
      // nothing.
      bitmapCache = DiskLruCache.open(cacheDir, getVersionCode(context), 1,
          maxSize <= 0 ? DEFAULT_MAX_SIZE : maxSize);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bitmapCache;
  }

  /**
   * 关闭缓存回收资源
   */
  public static void close(DiskLruCache diskCache) {
    try {
      // Null or already closed caches are ignored, so calling close twice has no further effect.
      if (diskCache == null) return;
      if (diskCache.isClosed()) return;

      diskCache.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void closeQuietly(Closeable closeable) throws IOException {
    if (closeable != null) {
      closeable.close();
    }
  }

  /**
   * 存储Bitmap到本地
   */
  public static void put(String url, Bitmap bitmap, DiskLruCache diskCache) {
    // A null cache or a null bitmap makes this a no-op.
    if (diskCache == null || bitmap == null) return;

    String key = KeyGenerator.generateKey(url);
    DiskLruCache.Editor editor = null;
    BufferedOutputStream out = null;
    try {
      // DiskLruCache returns null while another edit of the same key is open, and in that case
      // this write is skipped.
      editor = diskCache.edit(key);
      if (editor == null) {
        return;
      }

      OutputStream fos = editor.newOutputStream(0);
      out = new BufferedOutputStream(fos, 8 * 1024);
      // The bitmap is encoded as PNG into value index 0; PNG is lossless, so the quality argument
      // has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      editor.commit();
    } catch (IOException e) {
      e.printStackTrace();
      // On an IOException the edit is aborted, so no half-written entry stays in the cache.
      try {
        if (editor != null) {
          editor.abort();
        }
      } catch (IOException ignored) {
        ignored.printStackTrace();
      }
    } finally {
      // This runs on every path, including the early return for a null editor: closeQuietly
      // ignores a null stream, and the journal is flushed.
      try {
        closeQuietly(out);
        if (diskCache != null) {
          diskCache.flush();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
