/*
 * Base activity that creates one main presenter and an optional list of extra presenters, and
 * attaches all of them to itself as the MvpView when content is set. It forwards resume and pause
 * to each presenter and detaches them on destroy. Subclasses supply the presenters through
 * createPresenter and createPresenterList.
 */
package com.pribelor.elrerix.avatar.mvp;

import android.view.View;
import android.view.ViewGroup;

import com.prirara.basic.activity.BaseFragmentActivity;
import com.prirara.basic.utils.CollectionUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public abstract class BaseMvpActivity<T extends BasePresenter> extends BaseFragmentActivity implements MvpView {

    //保存Presenter层
    private T presenter;
    private List<BasePresenter> presenters;

    public abstract T createPresenter();

    public List<BasePresenter> createPresenterList() {
        return null;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Presenters are created and attached before the layout is set, so presenter code reached
        // while the view inflates already has its view. Each setContentView call replaces them
        // with new instances.
        attachViews();

        super.setContentView(layoutResID);
    }

    private void attachViews() {
        presenter = createPresenter();
        presenters = createPresenterList();

        if (presenter != null) {
            presenter.attachView(this);
        }

        if (getPresenterList() != null) {
            int length = getPresenterList().size();

            for (int i = 0; i < length; i++) {
                getPresenterList().get(i).attachView(this);
            }
        }
    }

    @Override
    public void setContentView(View view) {
        attachViews();

        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        attachViews();

        super.setContentView(view, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.b(this);

        if (getPresenter() != null) {
            getPresenter().onResume();
        }

        if (getPresenterList() != null) {
            int length = getPresenterList().size();

            for (int i = 0; i < length; i++) {
                getPresenterList().get(i).onResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.a(this);

        if (getPresenter() != null) {
            getPresenter().onPause();
        }

        if (getPresenterList() != null) {
            int length = getPresenterList().size();

            for (int i = 0; i < length; i++) {
                getPresenterList().get(i).onPause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Presenters are detached before super.onDestroy, and the list is cleared afterwards.
        if (getPresenter() != null) {
            getPresenter().detachView();
        }

        if (getPresenterList() != null) {
            int length = getPresenterList().size();

            for (int i = 0; i < length; i++) {
                getPresenterList().get(i).detachView();
            }

            getPresenterList().clear();
        }

        super.onDestroy();
    }

    /**
     * A null or empty list is rebuilt from createPresenterList on each call, so with the default
     * null the factory runs on every access. After onDestroy clears the list, the next access
     * makes fresh presenters that are not attached.
     */
    protected final List<BasePresenter> getPresenterList() {
        if (CollectionUtil.isEmpty(presenters)) {
            presenters = createPresenterList();
        }

        return presenters;
    }

    /**
     * 获取p层对象
     */
    public T getPresenter() {
        // A presenter made here before setContentView is not attached, and it is replaced when
        // content is set.
        if (presenter == null) {
            presenter = createPresenter();
        }

        return presenter;
    }

}
