/*
 * Wraps Runtime.exec for a single command string and logs the call and its result through AdLog.
 */
package com.mitenor.adslib.util;

import com.mitenor.adslib.business.logging.AdLog;

import java.io.IOException;

/**
 * Runs linux shell commands.Wrapper for shell relative class: <br>
 * @see Runtime#exec(String)
 */
public class ShellUtil {

    private static final String tag = ShellUtil.class.getSimpleName();

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ShellUtil() {
    }

    /**
     * @see Runtime#exec(String)
     */
    public static Process exec(String command) {
        // Returns null when exec throws IOException, and the attempt is logged either way; the
        // caller must handle the returned process's streams and wait for it.
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            logError("exec Runtime commond:" + command + ", IOException" + e);
            e.printStackTrace();
        }
        logInfo("exec Runtime commond:" + command + ", Process:" + proc);
        return proc;
    }

    private static void logInfo(String msg) {
        AdLog.logInfo(tag, msg);
    }

    private static void logError(String msg) {
        AdLog.logWarning(tag, msg);
    }
}
