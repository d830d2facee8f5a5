/*
 * Fragment counterpart of the base activities: it forwards progress indicators, delayed finishing,
 * broadcasts and launches to a lazily created BaseHelper and to BaseUtils, using the host activity
 * wherever a Context is needed. onCreateView hands off to a four-argument version with the class's
 * simple name, and the helper's init runs in onActivityCreated, after the view has been created.
 * Unlike the activities, onDestroy runs the platform's teardown before the helper's.
 */
package com.prirara.basic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public abstract class BaseFragment extends Fragment implements IBaseFragmentExtend {
    private Intent mIntent = null;
    private BaseHelper mBaseHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, this.getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this callback onCreateView has already returned, so the helper can reach the
        // fragment's views.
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

    @Override
    public void requestExit() {
        // getActivity() returns null when the fragment is not attached, so call these only while
        // it is attached.
        BaseUtils.requestExit(getActivity());
    }

    @Override
    public void sendBroadcast(int action) {
        sendBroadcast(action, null);
    }

    @Override
    public void sendBroadcast(int action, Bundle params) {
        BaseUtils.sendBroadcast(getActivity(), action, params);
    }

    protected final View findViewById(int id) {
        // Only valid while the fragment has a view: getView() is null before onCreateView returns
        // one and after the view is destroyed, and this line would then throw
        // NullPointerException.
        return getView().findViewById(id);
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

    @Keep
    @Override
    public void actionFinish(View view) {
        // Finishes the whole host activity, not just this fragment.
        getActivity().finish();
    }

    public void startIntent(Class<?> cls) {
        startIntent(getActivity(), cls);
    }

    public void startIntent(Class<?> cls, Bundle params) {
        startIntent(getActivity(), cls, params);
    }

    public void startIntent(Context context, Class<?> cls) {
        startIntent(context, cls, null);
    }

    public void startIntent(Context context, Class<?> cls, Bundle params) {
        mIntent = new Intent(context, cls);
        // A null params skips putExtras.
        if (params != null) {
            mIntent.putExtras(params);
        }
        context.startActivity(mIntent);
    }

    public void startActivityForResult(Class<?> cls, int requestCode) {
        // Uses the fragment's own startActivityForResult, so the result comes back to this
        // fragment's onActivityResult.
        mIntent = new Intent(getActivity(), cls);
        startActivityForResult(mIntent, requestCode);
    }

    public void startActivityForResult(Class<?> cls, Bundle params, int requestCode) {
        mIntent = new Intent(getActivity(), cls);
        mIntent.putExtras(params);
        startActivityForResult(mIntent, requestCode);
    }

    public void finish(long makeEffectTimeMills) {
        getBaseHelper().finish(makeEffectTimeMills);
    }

    public BaseHelper getBaseHelper() {
        if (mBaseHelper == null) {
            mBaseHelper = new BaseHelper(this, this);
        }
        return mBaseHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getBaseHelper().onDestory();
    }
}
