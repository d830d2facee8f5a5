package com.mitenor.adslib.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片展示器
 */
public interface ImageDisplayer {

  /**
   * 缓存资源
   */
  Bitmap cacheBitmap(String url, Bitmap bm);

  /**
   * 加载图片到ImageView中展示
   */
  void showOn(String url, ImageView imageView, Bitmap bm);

  /**
   * 加载图片报错
   */
  void report(String url, int errCode, String message);
}
