/*
 * Builds absolute file paths under a chosen directory, creating that directory first, and lists or
 * clears directory contents. Both path builders pick a directory based on the external storage
 * state, fall back to the app cache directory, make sure it exists, and join it to the file name
 * with one slash. Clearing walks a tree recursively, and the listing helpers return null when the
 * path is not a directory.
 */
package com.prirara.basic.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class FilePathUtil {
    public static String makeFilePath(Context context, String dirPath, String fileName) {
        File file;
        // Falls back to the app cache directory when external storage is not mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // dirPath is used exactly as given, whereas makeSdCardFilePath resolves it under the
            // external storage root.
            file = new File(dirPath);
        } else {
            file = context.getApplicationContext().getCacheDir();
        }
        if (!file.exists() || !file.isDirectory()) {
            // Creates any missing parent directories; the path is returned whether or not creation
            // succeeded.
            file.mkdirs();
        }
        StringBuilder path = new StringBuilder(file.getAbsolutePath());
        // Example: directory /data/cache and name a.txt give /data/cache/a.txt, while a null
        // fileName gives /data/cache/ with the trailing slash.
        if(!path.toString().endsWith("/")) {
            path.append("/");
        }
        if(fileName != null) {
            path.append(fileName);
        }
        return path.toString();
    }

    public static String makeSdCardFilePath(Context context, String dirPath, String fileName) {
        File file;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // dirPath is treated as relative to the external storage root, so "app/logs" becomes
            // <root>/app/logs.
            file = new File(Environment.getExternalStorageDirectory(), dirPath);
        } else {
            file = context.getApplicationContext().getCacheDir();
        }
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        StringBuilder path = new StringBuilder(file.getAbsolutePath());
        if(!path.toString().endsWith("/")) {
            path.append("/");
        }
        if(fileName != null) {
            path.append(fileName);
        }
        return path.toString();
    }

    /**
     * Deletes every regular file beneath file through recursion, but keeps all directories,
     * including file itself, so the folder structure remains.
     */
    public static void clearFilePath(Context context, File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    clearFilePath(context, files[i]);
                }
            }
        }
    }

    public static ArrayList<String> getChildDirectory(String parentPath) {
        File parentFile = new File(parentPath);
        return getChildDirectory(parentFile);
    }

    public static ArrayList<String> getChildFile(String parentPath) {
        File parentFile = new File(parentPath);
        ArrayList<String> result = null;
        if(parentFile.isDirectory()) {
            result = new ArrayList<>();
            // Adds the paths of both files and subdirectories, with no filtering and no guaranteed
            // order.
            for(File file : parentFile.listFiles()) {
                result.add(file.getPath());
            }
        }
        return result;
    }

    /**
     * Collects only immediate subdirectories; nested levels are not scanned.
     */
    public static ArrayList<String> getChildDirectory(final File fileParent) {
        ArrayList<String> dirs = null;
        if(fileParent != null && fileParent.isDirectory()) {
            dirs = new ArrayList<String>();
            for (File file : fileParent.listFiles()) {
                if(file.isDirectory()) {
                    dirs.add(file.getPath());
                }
            }
        }
        return dirs;
    }
}
