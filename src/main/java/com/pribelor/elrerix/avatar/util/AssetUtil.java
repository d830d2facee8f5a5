/*
 * Reads assets from the APK as text or bytes and copies single asset files or whole asset trees to
 * the file system. Each method catches its I/O errors and prints them. The readers then return
 * null, copyAssetFile returns false, and copyAssetDir just stops that branch.
 */
package com.pribelor.elrerix.avatar.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetUtil {

    public static String readAssetText(Context context, String file) {
        BufferedReader reader = null;
        String data = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(file)));
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            // readLine strips line terminators and none are added back, so an asset holding "a"
            // and "b" on two lines yields "ab"; no charset is given, so the platform default
            // decodes the bytes.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            data = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    public static byte[] readAssetBytes(Context context, String file) {
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] buffer = null;
        try {
            in = new BufferedInputStream(context.getAssets().open(file));
            out = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int size = 0;
            // Copies in chunks of up to 1024 bytes; read returns -1 at the end of the asset, and
            // each write uses only the size bytes actually read.
            while( (size = in.read(temp)) != -1) {
                out.write(temp, 0, size);
            }
            buffer = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    public static void copyAssetDir(Context context, String srcDir, String dstDir) {
        if (TextUtils.isEmpty(srcDir) || TextUtils.isEmpty(dstDir)) {
            return;
        }

        String SEP = File.separator;
        try {
            AssetManager assets = context.getResources().getAssets();
            String[] assetFiles = assets.list(srcDir);
            // AssetManager.list returns a directory's entries and an empty array for a plain file,
            // so a non-empty result recurses into each child; anything else, an empty asset
            // directory included, is copied as a file.
            if (assetFiles.length > 0) {
                File file = new File(dstDir);
                if (file.exists() || file.mkdirs()) {
                    for (String fileName : assetFiles) {
                        // Example: srcDir "models" holding "a.bin" with dstDir "/x/models"
                        // recurses into ("models/a.bin", "/x/models/a.bin"), which lists empty and
                        // is copied. Children are skipped when the destination directory neither
                        // exists nor can be made.
                        copyAssetDir(context, srcDir + SEP + fileName, dstDir + SEP + fileName);
                    }
                }
            } else {
                copyAssetFile(context, srcDir, dstDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean copyAssetFile(Context context, String src, String dst) {
        BufferedInputStream in = null;
        FileOutputStream out = null;
        boolean ok = false;

        try {
            File file = new File(dst);
            File parent = file.getParentFile();
            // dst must name a parent directory, which is created here along with any missing
            // ancestors before the output is opened.
            parent.mkdirs();
            in = new BufferedInputStream(context.getAssets().open(src));
            out = new FileOutputStream(dst);
            int size = 0;
            byte[] temp = new byte[1024];
            while( (size = in.read(temp)) != -1) {
                out.write(temp, 0, size);
            }
            // Set only after the whole loop, so false means the open, a read or a write failed;
            // FileOutputStream truncates any existing file at dst.
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ok;
    }
}
