package com.prirara.basic.utils;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pribelor.elrerix.avatar.util.StreamUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class AppUtilTest {

    @Test
    public void savedBitmapIsWrittenAndListedInTheAlbum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        String dir = new File(Environment.getExternalStorageDirectory(), "avatar").getPath();

        String path = ImageUtil.saveBitmap(app, bitmap, 1, dir, "1.jpg", true);
        assertEquals(new File(dir, "1.jpg").getAbsolutePath(), path);
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, saved.getWidth());
        assertTrue(Color.red(saved.getPixel(20, 15)) > 240 && Color.green(saved.getPixel(20, 15)) < 16);

        AppUtil.savePhotoToAlbum(app, path);
        Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.MIME_TYPE}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("1.jpg", cursor.getString(1));
        assertEquals("image/jpeg", cursor.getString(2));
        Uri photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        cursor.close();
        try (InputStream in = app.getContentResolver().openInputStream(photo)) {
            assertArrayEquals(jpeg, StreamUtil.readBytes(in));
        }
    }
}
