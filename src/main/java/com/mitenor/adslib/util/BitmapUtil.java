/*
 * Small bitmap helpers for decoding an asset by name, scaling to an exact size, and recycling.
 */
package com.mitenor.adslib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {


  private static final Matrix matrix = new Matrix();

  /**
   * Returns null when the asset can't be opened or decoded; the stream is closed in every case.
   */
  public static Bitmap loadAsset(Context context, String name) {

    Bitmap bitmap = null;
    AssetManager assets = context.getAssets();
    InputStream inputStream = null;
    try {
      inputStream = assets.open(name);
      bitmap = BitmapFactory.decodeStream(inputStream);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return bitmap;
  }

  public static Bitmap scale(Bitmap src, int newWidth, int newHeight, boolean isRecycle) {
    int width = src.getWidth();
    int height = src.getHeight();
    Bitmap resizedBitmap = null;
    Matrix matrix = new Matrix();
    // Separate x and y factors stretch the image to exactly newWidth by newHeight, so the aspect
    // ratio isn't kept. For example, 200x100 to 100x100 scales by 0.5 and 1.0, and the final true
    // argument turns on filtering.
    matrix.postScale(((float) newWidth) / width, ((float) newHeight) / height);
    resizedBitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);

    // When isRecycle is true, src is recycled unless createBitmap returned src itself.
    if (isRecycle && resizedBitmap != src) {
      recycle(src);
    }
    return resizedBitmap;
  }

  /**
   * 用于本地Bitmap释放
   */
  public static void recycle(Bitmap bitmap) {
    // Skips null or already recycled bitmaps, so repeated calls are harmless, and then requests a
    // garbage collection.
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
    System.gc();
  }

}
