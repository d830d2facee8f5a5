package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent), which is not served.
 * The callers use the agent's short names: b(Context) when a page resumes, a(Context) when it
 * pauses. Nothing is reported.
 */
public class MobclickAgent {

    public static void b(Context context) {
    }

    public static void a(Context context) {
    }
}
