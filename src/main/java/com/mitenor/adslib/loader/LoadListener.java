package com.mitenor.adslib.loader;

import android.graphics.Bitmap;

/**
 * 图片加载监听，加载结束后回调
 */
public interface LoadListener {

  /**
   * 下载好的图片回调
   * @param imgUrl 图片地址
   * @param bm 下载的图片资源
   */
  void onLoadComplete(String imgUrl, Bitmap bm);
}
