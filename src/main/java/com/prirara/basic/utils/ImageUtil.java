package com.prirara.basic.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.pribelor.elrerix.avatar.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Writes the bitmap to dir/fileName, as JPEG for type 1 and PNG otherwise, making dir first
     * when mkdirs is set. Returns the file's absolute path, or null when it could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, int type, String dir,
                                    String fileName, boolean mkdirs) {
        File folder = new File(dir);
        if (mkdirs && !folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(type == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogUtil.error(ImageUtil.class, e.getMessage());
            return null;
        } finally {
            StreamUtil.closeQuietly(out);
        }
    }
}
