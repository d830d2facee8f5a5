package com.mitenor.adslib.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Bitmap加载器，加载图片到ImageView中进行显示
 */
public interface BitmapLoader {

  /**
   * 加载图片
   */
  Bitmap load(String url);

  /**
   * 下载制定尺寸图片
   */
  Bitmap loadSized(String url, int dstWidth, int dstHeight);

  /**
   * 加载图片到imageView中进行展示
   */
  void loadInto(String url, ImageView imageView, ImageDisplayer displayer);
}
