/*
 * Holds the view a presenter works for and the Context taken from it. attachView must run before
 * getIView or getContext return anything, and detachView clears both.
 */
package com.pribelor.elrerix.avatar.mvp;

import android.content.Context;

public abstract class BasePresenter<T extends MvpView> {

    private T mView;
    private Context context;

    public void attachView(T mView) {
        this.mView = mView;
        // The context from the first view is kept across later attaches until detachView resets
        // it.
        if(context == null)
            context = this.mView.getViewContext();
    }

    public void detachView() {
        if (mView != null) {
            mView = null;
        }
        context = null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    protected Context getContext() {
        return context;
    }

    protected T getIView() {
        return mView;
    }

}
