/*
 * AppCompat version of the base activity: it forwards progress, finishing, broadcasts and launches
 * to a lazily created BaseHelper and to BaseUtils, and adds optional Toolbar setup. The
 * one-argument setContentView overloads call the boolean ones with true, which set the content,
 * then install the toolbar, then run the helper's init. The overload taking LayoutParams runs only
 * the helper's init, with no toolbar step. Unlike BaseActivity, getBaseHelper passes no status bar
 * settings to the helper.
 */
package com.prirara.basic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public abstract class BaseAppCompatActivity extends AppCompatActivity implements IBaseActivityExtend {
    private Intent mIntent = null;
    private BaseHelper mBaseHelper;
    /**
     * Cached once found; stays null when getToolBarRes returns 0 or the id is not in the layout.
     */
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate(savedInstanceState, getClass().getSimpleName());
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(layoutResID, true);
    }

    public void setContentView(int layoutResID, boolean init) {
        super.setContentView(layoutResID);
        if (init) {
            initToolBar();
            getBaseHelper().init();
        }
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, true);
    }

    public void setContentView(View view, boolean init) {
        super.setContentView(view);
        if (init) {
            initToolBar();
            getBaseHelper().init();
        }
    }

    private void initToolBar() {
        // getToolBar() must run first, because it fills mToolbar, which setSupportActionBar then
        // reads directly; this runs after super.setContentView so findViewById can see the
        // inflated layout.
        if (getToolBar() != null) {
            setSupportActionBar(mToolbar);
            getToolBar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Navigation clicks go to actionFinish, so a subclass overriding it changes
                    // what the toolbar's back button does.
                    actionFinish(view);
                }
            });
        }
    }

    /**
     * Return a view id to enable the toolbar; 0 disables it.
     */
    protected int getToolBarRes() {
        return 0;
    }

    protected Toolbar getToolBar() {
        // A failed lookup leaves mToolbar null, so the search is repeated on each later call.
        if (mToolbar == null && getToolBarRes() != 0) {
            mToolbar = findViewById(getToolBarRes());
        }
        return mToolbar;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        getBaseHelper().init();
    }

    @Override
    public void onReceiveBroadcast(int action, Bundle params) {
    }

    public void showLoadingProgress() {
        getBaseHelper().showLoadingProgress();
    }

    protected void showLoadingProgress(View... views) {
        getBaseHelper().showProgress(views);
    }

    public void dismissLoadingProgress() {
        getBaseHelper().dismissLoadingProgress();
    }

    public void finish(long makeEffectTimeMills) {
        getBaseHelper().finish(makeEffectTimeMills);
    }

    @Override
    public void requestExit() {
        BaseUtils.requestExit(this);
    }

    @Override
    public void sendBroadcast(int action) {
        sendBroadcast(action, null);
    }

    @Override
    public void sendBroadcast(int action, Bundle params) {
        BaseUtils.sendBroadcast(this, action, params);
    }

    @Override
    protected void onDestroy() {
        // Helper cleanup runs before the platform's onDestroy, creating the helper first if it
        // never existed.
        getBaseHelper().onDestory();
        super.onDestroy();
    }

    protected void dismissProgress(View... views) {
        getBaseHelper().dismissProgress(views);
    }

    public void addProgressView(View view) {
        getBaseHelper().addProgressView(view);
    }

    public void addProgressImage(ImageView image) {
        getBaseHelper().addProgressImage(image);
    }

    public void startIntent(Class<?> cls) {
        startIntent(this, cls);
    }

    public void startIntent(Class<?> cls, Bundle params) {
        startIntent(this, cls, params);
    }

    public void startIntent(Context context, Class<?> cls) {
        startIntent(context, cls, null);
    }

    /**
     * A null params skips putExtras; the activity is started through the given context.
     */
    public void startIntent(Context context, Class<?> cls, Bundle params) {
        mIntent = new Intent(context, cls);
        if (params != null) {
            mIntent.putExtras(params);
        }
        context.startActivity(mIntent);
    }

    public void startActivityForResult(Class<?> cls, int requestCode) {
        mIntent = new Intent(this, cls);
        startActivityForResult(mIntent, requestCode);
    }

    public void startActivityForResult(Class<?> cls, Bundle params, int requestCode) {
        mIntent = new Intent(this, cls);
        mIntent.putExtras(params);
        startActivityForResult(mIntent, requestCode);
    }

    @Keep
    @Override
    public void actionFinish(View view) {
        finish();
    }

    public BaseHelper getBaseHelper() {
        if (mBaseHelper == null) {
            mBaseHelper = new BaseHelper(this, this);
        }
        return mBaseHelper;
    }
}
