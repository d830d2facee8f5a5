package com.download.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.download.core.listener.DownloadCallback;
import com.download.core.model.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the download library (com.download.core, not served): downloads an url on a worker
 * thread into files/download/ (named after the url's last segment) and reports start, progress,
 * failure and completion on the main thread.
 */
public class Downloader {

    public static void start(String url, Context context, final DownloadCallback callback) {
        String name = Uri.parse(url).getLastPathSegment();
        File dir = new File(context.getFilesDir(), "download");
        final DownloadTask task = new DownloadTask(url, new File(dir, name == null ? "download" : name).getAbsolutePath());
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart(task);
                    }
                });
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(task.url).openConnection();
                    final int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code);
                    }
                    final int total = conn.getContentLength();
                    File file = new File(task.filePath);
                    file.getParentFile().mkdirs();
                    int done = 0;
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            final int completed = done;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProgress(task, completed, total);
                                }
                            });
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    final int completed = done;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(task, completed);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(task, -1, e.getMessage());
                        }
                    });
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
