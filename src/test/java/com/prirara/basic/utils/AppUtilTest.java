package com.prirara.basic.utils;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pribelor.elrerix.avatar.util.StreamUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Saving a photo to the album (JpegSaveProcessor and the other presenters' photos; the main
 * screen's tap saves through ImageUtil alone, HomeCaptureTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void photoIsCopiedIntoTheAlbum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = tmp.newFile("1.jpg");
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        Files.write(photo.toPath(), jpeg);

        AppUtil.savePhotoToAlbum(app, photo.getPath());
        Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.MIME_TYPE}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("1.jpg", cursor.getString(1));
        assertEquals("image/jpeg", cursor.getString(2));
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        cursor.close();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(jpeg, StreamUtil.readBytes(in));
        }
    }
}
