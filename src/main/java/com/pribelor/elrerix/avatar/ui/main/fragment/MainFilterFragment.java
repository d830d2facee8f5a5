/*
 * Shows a horizontal strip of filters from the argument category's magicNote list, with a blank
 * entry inserted at position 0 for the original look. A tap, or a LabeledValueHolder event on
 * EventBus, highlights an item and dispatches code 1. That dispatch carries "origin02" for
 * position 0 or the item's note source otherwise, plus the category note id parsed as an int. A
 * tap also posts an IntHolder with the position, and broadcast code 6 sends the original filter
 * again. initialize uses the adapter created in findView, so findView has to run first.
 */
package com.pribelor.elrerix.avatar.ui.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.config.ParamKeys;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.mvp.CallbackMvpFragment;
import com.pribelor.elrerix.avatar.ui.main.adapter.FilterAdapter;
import com.pribelor.elrerix.avatar.ui.main.model.IntHolder;
import com.pribelor.elrerix.avatar.ui.main.model.LabeledValueHolder;
import com.pribelor.elrerix.avatar.ui.main.presenter.ContentPresenterImpl;
import com.common.log.LogUtil;
import com.prirara.basic.adapter.BaseRecyclerAdapter;
import com.prirara.basic.utils.CollectionUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainFilterFragment extends CallbackMvpFragment {
    private FilterAdapter filterAdapter;
    private RecyclerView recyclerView;
    //传入的category数据
    private CategoryInfo category;

    @Override
    public BasePresenter createPresenter() {
        return createPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String tag) {
        return inflater.inflate(R.layout.main_filter_fragment, container, false);
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    @Override
    public void findView() {
        // The guard avoids a second EventBus registration; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        filterAdapter = new FilterAdapter(getContext());
        recyclerView.setAdapter(filterAdapter);
        //选择滤镜切换资源(滤镜点击处理)
        filterAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                if (callback != null) {
                    LogUtil.log("time1:" + System.currentTimeMillis() / 1000);
                    // Position 0 holds the blank StoreInfo added in initialize, whose note is
                    // never read; only later positions use note.source.
                    StoreInfo sInfo = (StoreInfo) filterAdapter.getItem(position);
                    // The note id must be a decimal integer string, otherwise parseInt throws
                    // NumberFormatException.
                    int categoryId = Integer.parseInt(category.categoryNote.id);
                    filterAdapter.setSelectedPosition(position);
                    LogUtil.log("time2:" + System.currentTimeMillis() / 1000);
                    if (position == 0) {
                        //发送原滤镜
                        callback.dispatch(MainFilterFragment.this, 1, "origin02", categoryId);
                    } else {
                        String url = sInfo.note.source;
                        callback.dispatch(MainFilterFragment.this, 1, url, categoryId);
                    }
                    LogUtil.log("time3:" + System.currentTimeMillis() / 1000);
                    //然后发送选中的pos事件
                    EventBus.getDefault().post(new IntHolder(position));
                }

            }
        });
    }

    //接收传递的 滤镜选中位置  pos事件
    @Subscribe
    public void onPagerFilterSelectEvent(LabeledValueHolder labeledValueHolder) {
        // Does the same selection and dispatch as a tap, but posts no IntHolder.
        if (callback != null) {
            LogUtil.log("select pos:" + labeledValueHolder.getNumber());
            int pos = labeledValueHolder.getNumber();
            // pos comes from the event unchecked and must lie within the adapter's items.
            StoreInfo sInfo = (StoreInfo) filterAdapter.getItem(pos);
            int categoryId = Integer.parseInt(category.categoryNote.id);
            filterAdapter.setSelectedPosition(pos);
            if (pos == 0) {
                callback.dispatch(MainFilterFragment.this, 1, "origin02", categoryId);
            } else {
                String url = sInfo.note.source;
                callback.dispatch(MainFilterFragment.this, 1, url, categoryId);
            }
        }
    }


    /**
     * Gives 0 when the category or its note is absent, where the listeners' direct parseInt calls
     * would fail.
     */
    private int getCategoryIdValue() {
        return category != null && category.categoryNote != null ? Integer.parseInt(category.categoryNote.id) : 0;
    }


    @Override
    public void initialize() {
        //获取数据
        Bundle extras = getArguments();
        if (extras != null) {
            category = extras.getParcelable(ParamKeys.DATA);
            // Without a category, or with an empty magicNote list, the adapter gets no data.
            if (category != null && !CollectionUtil.isEmpty(category.magicNote)) {
                //设置默认图片路径
                filterAdapter.setDefaultImagePath(category.thumbnail);
                //原始空效果
                category.magicNote.add(0, new StoreInfo());
                filterAdapter.setDataSource(category.magicNote);
            }
        }
    }

    /**
     * Dispatches the original filter with the id from getCategoryIdValue.
     */
    private void applyOriginFilter() {
        if (callback != null) {
            Log.d("TAG", "回调");
            //发送原滤镜
            callback.dispatch(MainFilterFragment.this, 1, "origin02", getCategoryIdValue());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public ContentPresenterImpl createPresenterImpl() {
        return new ContentPresenterImpl();
    }

    @Override
    public void onReceiveBroadcast(int code, Bundle args) {
        super.onReceiveBroadcast(code, args);
        // Only code 6 is handled; it dispatches the original filter without changing the adapter's
        // selection.
        switch (code) {
            case 6:
                applyOriginFilter();
                break;
            default:
                break;
        }
    }

    @Override
    public String getPageName() {
        return category != null && category.categoryNote != null ? category.categoryNote.name : null;
    }
}
