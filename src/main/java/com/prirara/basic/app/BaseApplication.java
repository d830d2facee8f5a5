package com.prirara.basic.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;

import com.prirara.basic.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Application base: runs init() once at start and onDestory() at exit, keeps the stack of base
 * pages (BaseHelper pushes and removes them) and gives the status bar defaults that BaseHelper reads.
 */
public class BaseApplication extends Application {
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.setEnabled(isDebugModel());
        init();
    }

    @Override
    public void onTerminate() {
        onDestory();
        super.onTerminate();
    }

    protected void init() {
    }

    protected boolean isDebugModel() {
        return false;
    }

    protected void onDestory() {
    }

    public void pushActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The most recently pushed activity of exactly this class, or null.
     */
    public Activity getActivity(Class cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass() == cls) {
                return activities.get(i);
            }
        }
        return null;
    }

    public boolean isTranslucentStatus() {
        return false;
    }

    public int getStatusBarColor() {
        return Color.BLACK;
    }

    public int getStatusBarTextColor() {
        return Color.WHITE;
    }
}
