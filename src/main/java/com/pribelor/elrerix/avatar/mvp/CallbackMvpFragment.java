/*
 * Fragment base with a back-press hook that does not consume the event by default, a
 * FragmentCallback set from outside, and a page name that subclasses assign.
 */
package com.pribelor.elrerix.avatar.mvp;

import com.pribelor.elrerix.avatar.mvp.callback.FragmentCallback;

/**
 * Callback分发模式的Fragment
 */
public abstract class CallbackMvpFragment<T extends BasePresenter> extends BaseMvpFragment<T> {
    protected FragmentCallback callback;
    protected String pageName;

    public boolean handleBackPressed(){
        return false;
    }

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    public String getPageName(){
        return pageName;
    }
}
