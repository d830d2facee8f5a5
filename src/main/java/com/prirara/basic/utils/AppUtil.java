/*
 * Device helpers: one copies a picture file into the shared media store, one tells whether the
 * navigation bar is shown, and one reads its height.
 */
package com.prirara.basic.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;

import com.pribelor.elrerix.avatar.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtil {

    /**
     * Adds a copy of the picture file to the media store's images, so the gallery lists it.
     */
    public static void savePhotoToAlbum(Context context, String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
                path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        InputStream in = null;
        OutputStream out = null;
        try {
            // The insert creates the gallery entry first; the file's bytes are then streamed into
            // its returned content URI in 8 KB chunks.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            in = new FileInputStream(file);
            out = context.getContentResolver().openOutputStream(uri);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            // Any failure in the insert, the read or the write is only logged, and the caller is
            // not told.
            LogUtil.error(AppUtil.class, e.getMessage());
        } finally {
            StreamUtil.closeQuietly(in);
            StreamUtil.closeQuietly(out);
        }
    }

    /**
     * The navigation bar is shown when the display's real height exceeds the height the app gets.
     */
    public static boolean isNavigationBarShow(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        // getRealSize includes system decorations and getSize leaves them out. For example, 2340
        // against 2210 means a bar takes 130 px.
        return realSize.y != size.y;
    }

    public static int getNavigationBarHeight(Context context) {
        // Returns 0 when the platform has no such dimen; the value comes back whether or not the
        // bar is shown.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
