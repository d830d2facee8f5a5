/*
 * Shows a horizontal row of six beautify strength items and turns a tap into a strength dispatch
 * through the shared callback. initialize fills the adapter that findView creates with six
 * placeholder entries. The click listener maps the tapped position onto a fixed step table, where
 * position 0 means off. Broadcast event 6 makes it dispatch the first magic note's source URL
 * together with this page's category id.
 */
package com.pribelor.elrerix.avatar.ui.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.config.ParamKeys;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.mvp.CallbackMvpFragment;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.ui.main.adapter.BeautifyItemAdapter;
import com.prirara.basic.adapter.BaseRecyclerAdapter;
import com.prirara.basic.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 六档
 */

public class HomeAdjustFaceBeautifyFragment extends CallbackMvpFragment {

    /**
     * Strengths for items 1 to 5: item p uses progressSteps[p - 1], so item 3 sends 0.5f, while
     * item 0 has no entry here and sends 0f.
     */
    private static float[] progressSteps = {0.1f, 0.3f, 0.5f, 0.7f, 0.9f};

    private BeautifyItemAdapter adapter;

    private CategoryInfo categoryInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String bundleKey) {
        return inflater.inflate(R.layout.home_adjust, container, false);
    }

    @Override
    public void findView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getViewContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        //初始化
        adapter = new BeautifyItemAdapter(getContext());
        // Marks the tapped item first, so the row shows the choice even when no callback is set,
        // then dispatches code 5 with the strength and this page's category id.
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                adapter.setSelectedPosition(position);
                if (callback != null) {
                    if (position != 0) {
                        callback.dispatch(HomeAdjustFaceBeautifyFragment.this, 5, progressSteps[position - 1], getCategoryId());
                    } else {
                        callback.dispatch(HomeAdjustFaceBeautifyFragment.this, 5, 0f, getCategoryId());
                    }
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initialize() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            categoryInfo = bundle.getParcelable(ParamKeys.DATA);
            if (categoryInfo != null && !CollectionUtil.isEmpty(categoryInfo.magicNote)) {
                List<String> dataSource = new ArrayList<String>();
                // Only the count matters: six null entries give one off item plus one item per
                // step, and the row stays empty when the category has no magic notes.
                for (int i = 0; i < 6; i++) {
                    dataSource.add(null);
                }
                adapter.setDataSource(dataSource);
            }
        }
    }

    @Override
    public void onReceiveBroadcast(int event, Bundle bundle) {
        super.onReceiveBroadcast(event, bundle);
        switch (event) {
            case 6:
                if (callback != null && !CollectionUtil.isEmpty(categoryInfo.magicNote)) {
                    // Event 6 sends code 8 with the source of the first magic note only, ignoring
                    // any later notes.
                    String url = categoryInfo.magicNote.get(0).note.source;
                    callback.dispatch(this, 8, url, getCategoryId());
                }
                break;
        }
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }


    @Override
    public String getPageName() {
        return (categoryInfo != null && categoryInfo.categoryNote != null) ? categoryInfo.categoryNote.name : null;
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    public int getCategoryId() {
        // Falls back to 0 when the category data is absent; a non-numeric id makes
        // Integer.parseInt throw NumberFormatException.
        return (categoryInfo != null && categoryInfo.categoryNote != null) ? Integer.parseInt(categoryInfo.categoryNote.id) : 0;
    }
}
