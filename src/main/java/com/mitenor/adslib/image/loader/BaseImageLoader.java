/*
 * Looks an image up in two steps, first load and then loadSized, and hands the request to loadInto
 * only when both miss. The subclass supplies all four of these steps.
 */
package com.mitenor.adslib.image.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mitenor.adslib.loader.BitmapLoader;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.mitenor.adslib.loader.LoadListener;

public abstract class BaseImageLoader implements LoadListener, BitmapLoader {

    /**
     * A hit from loadSized is passed to onLoadComplete, which in ImageCache puts it into memory,
     * so the next call is answered by load. A hit from load is returned as is.
     */
    private Bitmap loadBitmap(String url, int width, int height) {
        Bitmap bitmap = load(url);
        if (bitmap == null) {
            bitmap = loadSized(url, width, height);
            if (bitmap == null) return null;
            onLoadComplete(url, bitmap);
        }
        return bitmap;
    }

    public void display(String url, ImageView imageView, int width, int height, ImageDisplayer displayer) {
        Bitmap bitmap = loadBitmap(url, width, height);
        // On a miss nothing is drawn now; the displayer is reached later, when the asynchronous
        // fetch completes.
        if (bitmap == null) {
            loadInto(url, imageView, displayer);
        } else {
            // cacheBitmap may return a different bitmap, and that one is set on the view and given
            // to showOn. With a null view only the displayer sees the result.
            if (displayer != null) {
                bitmap = displayer.cacheBitmap(url, bitmap);
                if (imageView != null) imageView.setImageBitmap(bitmap);
                displayer.showOn(url, imageView, bitmap);
            } else if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
