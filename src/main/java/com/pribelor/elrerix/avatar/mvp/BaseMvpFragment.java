/*
 * Fragment counterpart of BaseMvpActivity. Presenters are created and attached in onCreateView,
 * receive resume and pause, and are detached in onDestroyView, so they follow the view's lifetime
 * rather than the fragment's.
 */
package com.pribelor.elrerix.avatar.mvp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirara.basic.activity.BaseFragment;
import com.prirara.basic.utils.CollectionUtil;

import java.util.List;

public abstract class BaseMvpFragment<T extends BasePresenter> extends BaseFragment implements MvpView {

    private T presenter;

    private List<BasePresenter> presenters;

    public abstract T createPresenter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the base class builds the view, so each recreation of the view gets new
        // presenters attached to this fragment.
        attachViews();

        return super.onCreateView(inflater, container, savedInstanceState);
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
    public void onDestroyView() {
        // Here super runs first, the opposite order from the activity's onDestroy.
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }

        if (getPresenterList() != null) {
            int length = getPresenterList().size();

            for (int i = 0; i < length; i++) {
                getPresenterList().get(i).detachView();
            }

            // Clearing makes the next getPresenterList call build a new list through
            // createPresenterList.
            getPresenterList().clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If onCreateView has not run yet, getPresenter creates a presenter that has no view
        // attached.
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
    public void onPause() {
        super.onPause();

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

    public List<BasePresenter> createPresenterList() {
        return null;
    }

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
        if (presenter == null) {
            presenter = createPresenter();
        }

        return presenter;
    }

}
