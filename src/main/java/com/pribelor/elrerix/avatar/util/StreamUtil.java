/*
 * Reads whole input streams into strings or byte arrays and closes Closeables, printing any
 * IOException instead of throwing it.
 */
package com.pribelor.elrerix.avatar.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtil {

    public static String readAsString(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = "";
        StringBuilder sb = new StringBuilder();
        try {
            // Line terminators are dropped; on a read error the text read so far is returned, and
            // the stream is closed in either case.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException exp) {
            exp.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException exp) {
                exp.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is accepted and ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] readBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer;
        try {
            int b;
            while (true) {
                // Reads one byte per call, returns null on an IOException and leaves in open for
                // the caller to close.
                b = in.read();
                if (b == -1)
                    break;
                out.write(b);
            }
            buffer = out.toByteArray();
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            buffer = null;
        }

        return buffer;
    }

}
