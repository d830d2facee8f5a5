/*
 * Extracts a zip archive into a folder by walking its entries in order and writing each file from
 * the one shared stream.
 */
package com.prirara.basic.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Unpacks every entry of the zip under outPath, making the folders it needs.
     */
    public static void unZipFolder(String zipPath, String outPath) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved against outPath as given, so a name like a/b.txt lands
                // in a subfolder a.
                File file = new File(outPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Not every archive lists a folder entry before the files inside it, so the parent
                // folders are made here.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // Reading the zip stream stops at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    // Each output is closed before the next entry opens, and the zip stream is
                    // closed once at the end, even on failure.
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
