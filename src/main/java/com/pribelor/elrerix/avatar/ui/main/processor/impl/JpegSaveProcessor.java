/*
 * Turns one preview frame into a rotated JPEG photo on disk off the calling thread, then reports
 * its path on the main thread. process copies the frame, and an RxJava chain on the io scheduler
 * converts the NV21 bytes to a Bitmap through an in-memory JPEG, rotates it by rotation, writes it
 * to the storage directory and adds it to the album. The subscriber then sets outputPath and
 * notifies the listener. width, height and rotation are read when each step runs, not when process
 * is called.
 */
package com.pribelor.elrerix.avatar.ui.main.processor.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.pribelor.elrerix.avatar.ui.main.processor.FrameProcessor;
import com.pribelor.elrerix.avatar.util.StorageManager;
import com.prirara.basic.utils.AppUtil;
import com.prirara.basic.utils.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JpegSaveProcessor extends FrameProcessor
{
    public JpegSaveProcessor(Context context) {
        super(context);
    }
    @Override
    public void process(byte[] data)
    {
        // The copy is taken at call time because the chain runs later on an io thread, while the
        // caller may already be refilling data.
        Observable.just(Arrays.copyOf(data, data.length))
                .map(new Func1<byte[], Bitmap>() {
            @Override
            public Bitmap call(byte[] srcBytes)
            {
                ByteArrayOutputStream baos = null;
                try {
                    // Frames are read as NV21 at the current width and height, e.g. 1280x720 needs
                    // 1280*720*3/2 = 1382400 bytes. Any exception in this step yields null instead
                    // of a bitmap, and the save ends in the error handler below.
                    YuvImage yuvImage = new YuvImage(srcBytes, ImageFormat.NV21, width, height, null);

                    baos = new ByteArrayOutputStream();
                    // Quality 80 on the 0 to 100 scale, over the whole frame; the JPEG bytes are
                    // then decoded back into a Bitmap that can be rotated.
                    yuvImage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
                    byte[] rawImage = baos.toByteArray();

                    return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This null then fails the rotate step at bitmap.getWidth().
                return null;
            }
        })
                .map(new Func1<Bitmap, Bitmap>()
                {
                    @Override
                    public Bitmap call(Bitmap bitmap)
                    {
                        Matrix matrix = new Matrix();
                        // The rotation pivots on the bitmap's centre, and createBitmap with this
                        // matrix sizes the result to the rotated bounds, so 90 degrees turns a
                        // 1280x720 bitmap into 720x1280.
                        matrix.setRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                        // Create the rotated image
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        // At rotation 0 the same bitmap comes back, and it is still to be saved.
                        if (rotatedBitmap != bitmap) bitmap.recycle();
                        return rotatedBitmap;
                    }
                })
                .map(new Func1<Bitmap, String>()
                {
                    @Override
                    public String call(Bitmap bitmap)
                    {
                        String photoDir = StorageManager.getInstance().getStorageDir();
                        String jpgFileName = StorageManager.getInstance().createJpgFileName();
                        // The returned path is what the album step and the subscriber receive.
                        String path = ImageUtil.saveBitmap(context, bitmap, 1, photoDir, jpgFileName, true);
                        // The rotated bitmap is not needed once it is written, so its pixel memory
                        // is freed before the album step.
                        bitmap.recycle();

                        // Save photo to album
                        AppUtil.savePhotoToAlbum(context, path);

                        return path;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String path) {
                        // observeOn makes this run on the main thread; if several process calls
                        // overlap, each one notifies the listener, and outputPath ends up holding
                        // whichever save finished last.
                        outputPath = path;
                        if (listener != null) listener.onProcessFinish(JpegSaveProcessor.this);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A frame that could not be read or saved gives no photo.
                        throwable.printStackTrace();
                    }
                });
    }
}
