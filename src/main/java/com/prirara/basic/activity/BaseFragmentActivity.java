/*
 * FragmentActivity base with the same helper wiring as BaseActivity: view setup, progress
 * indicators, delayed finishing, broadcasts and launches all go through a lazily created
 * BaseHelper and BaseUtils. Every setContentView variant calls the platform method first and then
 * the helper's init, unless the boolean overload is given false. Four overridable hooks supply
 * status bar settings, which getBaseHelper reads once, when it first builds the helper. onDestroy
 * cleans up the helper before calling the platform's onDestroy.
 */
package com.prirara.basic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirara.basic.status.StatusBarInfo;

public abstract class BaseFragmentActivity extends FragmentActivity implements IBaseActivityExtend {
    /**
     * Replaced on every launch, so it only ever refers to the last Intent built here.
     */
    private Intent mIntent = null;
    private BaseHelper mBaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands the simple class name, such as "HomeActivity" for a subclass of that name, to the
        // two-argument onCreate.
        onCreate(savedInstanceState, getClass().getSimpleName());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getBaseHelper().init();
    }

    public void setContentView(int layoutResID, boolean init) {
        super.setContentView(layoutResID);
        if (init) {
            getBaseHelper().init();
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        getBaseHelper().init();
    }

    public void setContentView(View view, boolean init) {
        super.setContentView(view);
        if (init) {
            getBaseHelper().init();
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // This overload has no boolean variant, so it always runs init.
        super.setContentView(view, params);
        getBaseHelper().init();
    }

    @Override
    public void onReceiveBroadcast(int action, Bundle params) {
    }

    /**
     * Defaults are 0 and false; these hooks are read only once, in getBaseHelper, so a value that
     * changes afterwards has no effect.
     */
    public int getStatusBarColor() {
        return 0;
    }

    public boolean isTranslucentForImage() {
        return false;
    }

    public int getTranslucentForImageAlpha() {
        return 0;
    }

    public boolean isModifyStatusBarTextColor() {
        return false;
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
        // Called even if no helper exists yet, in which case getBaseHelper creates one first.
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
     * A null params skips putExtras; the start goes through the supplied context.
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
        // Built on the first call; the status bar hooks are called only here.
        if (mBaseHelper == null) {
            mBaseHelper = new BaseHelper(this, this);
            mBaseHelper.setStatusBarInfo(new StatusBarInfo(
                    getStatusBarColor(),
                    isTranslucentForImage(),
                    getTranslucentForImageAlpha(),
                    isModifyStatusBarTextColor()
            ));
        }
        return mBaseHelper;
    }

}
