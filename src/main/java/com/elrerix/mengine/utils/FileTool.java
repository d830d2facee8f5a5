/*
 * Reads a file or stream into one String and checks whether a path exists. fileToString opens the
 * file and hands the stream to inputStreamToString, which closes it. Both print any exception and
 * return null instead of throwing.
 */
package com.elrerix.mengine.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileTool {
    public static String fileToString(String path) {
        String temp = null;
        // A null or empty path skips the read and returns null.
        if (!TextUtils.isEmpty(path)) {
            try {
                FileInputStream fin = new FileInputStream(new File(path));
                temp = inputStreamToString(fin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    public static String inputStreamToString(InputStream is) {
        String temp = null;
        if (is != null) {
            // No charset is given, so the platform default charset is used.
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines that are empty or only whitespace are dropped. Kept lines are appended
                    // untrimmed and with no separator, so "a", "", " b" becomes "a b".
                    if (!"".equals(line.trim())) {
                        sb.append(line);
                    }
                }
                isr.close();
                br.close();
                // Reached only when every read succeeds; a read error leaves temp null.
                temp = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    isr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return temp;
    }

    public static boolean exists(String path) {
        // A null path makes the File constructor throw NullPointerException.
        return new File(path).exists();
    }
}
