/*
 * Singleton that builds output file paths under one app folder, named from the package name and
 * the app_name string, and cleans that folder. Paths come from getStorageDir, which uses external
 * storage when SDCardUtil reports it available and creates the folder there; otherwise it returns
 * a path under /data without creating it. File names are the current time in milliseconds plus an
 * extension.
 */
package com.pribelor.elrerix.avatar.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.app.App;
import com.prirara.basic.utils.FileUtil;
import com.prirara.basic.utils.SDCardUtil;

import java.io.File;

public class StorageManager {

    private static StorageManager instance;
    private String appFolderName;
    private Context appContext;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private final static long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private StorageManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static StorageManager getInstance() {
        if (instance == null) {
            synchronized (StorageManager.class) {
                instance = new StorageManager(App.getInstance());
            }
        }
        return instance;
    }

    private String getAppFolderName() {
        // Built once and cached; later calls reuse the same folder name.
        if (TextUtils.isEmpty(appFolderName)) {
            appFolderName = appContext.getPackageName() + "/" + App.getInstance().getString(R.string.app_name);
        }
        return appFolderName;
    }

    public String getJpgPath() {
        return getStorageDir() + File.separator + createJpgFileName();
    }

    public String getPngPath() {
        return getStorageDir() + File.separator + createPngFileName();
    }

    public String getGifPath() {
        return getStorageDir() + File.separator + createGifFileName();
    }

    public String getWebpPath() {
        return getStorageDir() + File.separator + createWebpFileName();
    }

    public String getMp4Path() {
        return getStorageDir() + File.separator + createMp4FileName();
    }

    public String getStorageDir() {
        String path;
        if (SDCardUtil.isSDCardAvaiable()) {
            path = Environment.getExternalStorageDirectory().getPath() + "/" + getAppFolderName();
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            path = "/data/" + getAppFolderName();
        }
        return path;
    }

    public final String createJpgFileName() {
        // Names are unique only to the millisecond: two calls within the same millisecond produce
        // the same name.
        return System.currentTimeMillis() + ".jpg";
    }

    public String createPngFileName() {
        return System.currentTimeMillis() + ".png";
    }

    public String createGifFileName() {
        return System.currentTimeMillis() + ".gif";
    }

    public String createWebpFileName() {
        return System.currentTimeMillis() + ".webp";
    }

    public String createMp4FileName() {
        return System.currentTimeMillis() + ".mp4";
    }


    /**
     * 删除存储目录下的所有文件和子目录。
     */
    public void clearStorageDir() {
        File dirFile = new File(getStorageDir());
        // list returns null when the directory is missing or unreadable, so nothing is deleted
        // then; each existing entry, file or folder, goes to FileUtil.deleteDir.
        String[] files = dirFile.list();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file = new File(dirFile.getAbsolutePath() + File.separator + files[i]);
                if (!file.exists()) {
                    continue;
                }
                FileUtil.deleteDir(file);
            }
        }
    }

    public void clearStorageDirAsync() {
        // Runs the clear on a new thread and returns at once; callers get no signal when it
        // finishes.
        new Thread(new Runnable() {

            @Override
            public void run() {
                clearStorageDir();
            }
        }).start();
    }

    /**
     * 删除存储目录下修改时间超过一天的文件。
     */
    public void deleteExpiredFiles() {
        String dir = getStorageDir();
        File parentDir = new File(dir);
        File[] files = parentDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                long lastModified = file.lastModified();
                // Only top-level entries are checked, by last-modified time; File.delete removes
                // files and empty folders, so a non-empty folder older than a day stays.
                if ((System.currentTimeMillis() - lastModified) > ONE_DAY_MILLIS) {
                    file.delete();
                }
            }
        }
    }


    public String getDiskCachePath(Context appContext) {
        // Uses the given context's cache dir, not the stored appContext.
        return appContext.getCacheDir() + File.separator + "image_manager_disk_cache";
    }

}
