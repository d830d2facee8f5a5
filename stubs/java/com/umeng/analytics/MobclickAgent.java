package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent), which is not served.
 * The callers use the agent's short names: b(Context) when a page resumes, a(Context) when it
 * pauses. It counts the sessions and keeps the page that is on screen.
 */
public class MobclickAgent {

    private static String currentPage;
    private static int sessionCount;

    public static synchronized void b(Context context) {
        currentPage = context.getClass().getName();
        sessionCount++;
    }

    public static synchronized void a(Context context) {
        if (context.getClass().getName().equals(currentPage)) {
            currentPage = null;
        }
    }
}
