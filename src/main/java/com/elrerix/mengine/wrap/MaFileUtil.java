/*
 * Copies bundled assets into app storage. getModelPath places a relative asset path under the
 * app's external files directory. copyAssets walks an asset directory recursively, mirrors its
 * tree under the target and hands each leaf to copyAssetsFile, which streams the bytes in 1 KB
 * chunks. copyFileFromAssets copies a single asset only when the target file is missing, and
 * returns its path, or null on failure.
 */
package com.elrerix.mengine.wrap;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MaFileUtil {
    private static String getModelPath(Context context, String filename) {
        // When external storage is unavailable this yields null, so both callers of getModelPath
        // return null as well.
        File externalFilesDir = context.getApplicationContext().getExternalFilesDir(null);
        if (externalFilesDir != null) {
            return externalFilesDir.getAbsolutePath() + File.separator + filename;
        }
        return null;
    }

    public static String copyAssets(Context context, String path) {
        return copyAssets(context, path, getModelPath(context, path));
    }

    public static String copyAssets(Context context, String path, String to) {
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(to)) {
            String separator = File.separator;
            try {
                // AssetManager.list returns an empty array for a plain file, so that case is
                // copied as a single file. For example, path "models" holding "a.bin" recurses
                // into "models/a.bin" copied to to/a.bin.
                String[] names = context.getResources().getAssets().list(path);
                if (names.length > 0) {
                    File dir = new File(to);
                    if (!dir.exists()) {
                        boolean result = dir.mkdirs();
                        if (!result) {
                            // If the target directory cannot be created, the method returns null
                            // instead of the path.
                            return null;
                        }
                    }
                    for (String next : names) {
                        String childTo = to + separator + next;
                        String childPath = path + separator + next;
                        copyAssets(context, childPath, childTo);
                    }
                } else {
                    // The boolean result is ignored, so the caller gets back `to` even when this
                    // copy fails.
                    copyAssetsFile(context, path, to);
                }
            } catch (Exception e) {
                // Exceptions thrown while listing or copying are only logged, and the method still
                // returns `to`.
                e.printStackTrace();
            }

            return to;
        } else {
            return null;
        }
    }

    /**
     * Returns true only after the whole stream has been written. After an IOException a partly
     * written file may remain, and both streams are closed in finally with any close errors only
     * logged.
     */
    public static boolean copyAssetsFile(Context context, String assetFileName, String to) {
        boolean isOK = false;
        BufferedInputStream input = null;
        FileOutputStream output = null;

        try {
            File file = new File(to);
            File parent = file.getParentFile();
            // The result of mkdirs is ignored; a missing directory shows up as an IOException when
            // the output stream is opened.
            parent.mkdirs();
            input = new BufferedInputStream(context.getAssets().open(assetFileName));
            output = new FileOutputStream(to);

            int len = 0;
            byte[] bytes = new byte[1024];

            while ((len = input.read(bytes)) != -1) {
                output.write(bytes, 0, len);
            }

            isOK = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return isOK;
    }

    public static String copyFileFromAssets(Context context, String file) {
        String newFile = getModelPath(context, file);
        if (newFile != null) {
            File modelFile = new File(newFile);
            // An existing file is reused without comparing its content, so a changed asset is not
            // copied again until the file is removed.
            if (!modelFile.exists()) {
                try {
                    if (modelFile.exists()) {
                        modelFile.delete();
                    }
                    if (!modelFile.getParentFile().exists()) {
                        modelFile.getParentFile().mkdirs();
                    }
                    modelFile.createNewFile();
                    InputStream is = context.getAssets().open(file);
                    if (is == null) {
                        Log.e("MultiTrack106", "the src module is not existed");
                    }

                    OutputStream os = new FileOutputStream(modelFile);
                    int bytesRead;
                    byte[] buffer = new byte[4096];

                    // The loop ends when read returns -1 at the end of the stream.
                    while ((bytesRead = is.read(buffer)) > 0) {
                        os.write(buffer, 0, bytesRead);
                    }

                    is.close();
                    os.close();
                } catch (IOException e) {
                    // A failed copy deletes the partial file and returns null, so callers never
                    // get a path to an incomplete file.
                    modelFile.delete();
                    newFile = null;
                }
            }
        }
        return newFile;
    }
}
