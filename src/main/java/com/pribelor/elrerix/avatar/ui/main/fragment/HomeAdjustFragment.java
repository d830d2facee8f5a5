/*
 * Shows a horizontal row of face-shape presets and keeps it in step with the adjust panel on
 * HomeMagicFragment. initialize loads the presenter's default parameters behind a null first item.
 * A tap either toggles the panel, when the item is already selected, or hides the panel and
 * dispatches code 9 with the preset's face shape. Broadcasts switch the row's dimmed state and can
 * relay the first magic note's URL. The public progress methods let HomeMagicFragment map seek bar
 * positions to eye and face values and back through the presenter, based on the currently selected
 * item.
 */
package com.pribelor.elrerix.avatar.ui.main.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.pribelor.elrerix.avatar.ui.main.HomeActivity;
import com.pribelor.elrerix.avatar.ui.main.adapter.AdjustItemAdapter;
import com.pribelor.elrerix.avatar.ui.main.presenter.HomeAdjustPresenterImpl;
import com.prirara.basic.adapter.BaseRecyclerAdapter;
import com.prirara.basic.utils.CollectionUtil;

import java.util.List;

public class HomeAdjustFragment extends CallbackMvpFragment {

    private AdjustItemAdapter adapter;

    private CategoryInfo categoryInfo;
    /**
     * Item used by the reverse mappings from values back to seek progress; it is set on every
     * accepted tap, before the callback check, so it can run ahead of the adapter's selected
     * position when no callback is set.
     */
    private int selectedIndex = 1;

    @Override
    public BasePresenter createPresenter() {
        return createAdjustPresenter();
    }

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
        adapter = new AdjustItemAdapter(getContext());
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                // While the row is dimmed, taps change nothing: no selection, no panel change and
                // no dispatch.
                if (adapter.isDimmed()) {
                    return;
                }
                selectedIndex = position;
                HomeAdjustPresenterImpl.AdjustParam adjustParam = ((HomeAdjustPresenterImpl) getPresenter()).getParamForIndex(position);
                //界面改变
                if (getActivityPageFragment() instanceof HomeMagicFragment) {

                    HomeMagicFragment homeMagicFragment = (HomeMagicFragment) getActivityPageFragment();
                    //再次点击美型按钮，弹出美型调节框

                    if (position == adapter.getSelectedPosition()) {
                        // A second tap on the selected item only toggles the panel: when hidden,
                        // the seek bars are first moved to this preset's face through
                        // applyFaceShape and then faded in. Nothing is dispatched in either case.
                        if (homeMagicFragment.getAdjustViewVisibility() == View.VISIBLE) {
                            homeMagicFragment.hideAdjustView();
                        } else {
                            if (adjustParam != null) {
                                homeMagicFragment.applyFaceShape(adjustParam.mCurrFace);
                            }
                            homeMagicFragment.showAdjustView();
                        }
                        return;
                    } else {
                        // Choosing a different item closes the panel before the new preset is
                        // dispatched.
                        homeMagicFragment.hideAdjustView();
                    }
                }

                if (callback != null) {
                    // Position 0 is the null entry inserted by initialize and dispatches a null
                    // face in place of a preset shape.
                    if (position != 0) {
                        callback.dispatch(HomeAdjustFragment.this, 9, getCategoryId(), adjustParam.mCurrFace);
                    } else {
                        callback.dispatch(HomeAdjustFragment.this, 9, getCategoryId(), null);
                    }
                    // The selection only moves once a callback has received the choice.
                    adapter.setSelectedPosition(position);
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
                List<HomeAdjustPresenterImpl.AdjustParam> dataSource = ((HomeAdjustPresenterImpl) getPresenter()).getDefaultParam();
                // The null at index 0 moves every preset one place right so that position 0 is the
                // empty item; the same list object is handed to the adapter.
                dataSource.add(0, null);
                adapter.setDataSource(dataSource);
            }
        }
    }

    /**
     * Returns the host activity's page at index 1, or null when not hosted by HomeActivity; the
     * click handler only uses it when it is a HomeMagicFragment.
     */
    private Fragment getActivityPageFragment() {
        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            return ((HomeActivity) activity).getFragment(1);
        }
        return null;
    }


    @Override
    public void onReceiveBroadcast(int event, Bundle bundle) {
        super.onReceiveBroadcast(event, bundle);
        switch (event) {
            case 4:
                // Event 4 for this category passes false to setDimmed, undimming the row; event 7
                // passes true for any category.
                float categoryId = bundle.getInt(ParamKeys.RES_ID);
                if (categoryId == getCategoryId()) {

                    setAdapterEnabled(false);

                }
                break;
            case 6:
                if (callback != null && !CollectionUtil.isEmpty(categoryInfo.magicNote)) {
                    String url = categoryInfo.magicNote.get(0).note.source;
                    callback.dispatch(this, 8, url, getCategoryId());
                }
                break;
            case 7:
                setAdapterEnabled(true);
                break;
        }
    }

    /**
     * The argument goes straight to setDimmed, so true dims the row and makes the click handler
     * ignore taps.
     */
    private void setAdapterEnabled(boolean disabled) {
        if (adapter != null) {
            adapter.setDimmed(disabled);
        }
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
        return (categoryInfo != null && categoryInfo.categoryNote != null) ? Integer.parseInt(categoryInfo.categoryNote.id) : 0;
    }


    /**
     * Forward mappings use the adapter's selected position, while the two reverse mappings below
     * use selectedIndex.
     */
    public float getEyeValueForProgress(float progress) {
       return ((HomeAdjustPresenterImpl) getPresenter()).getEyeBySeekProgress(adapter.getSelectedPosition(), progress);
    }

    public HomeAdjustPresenterImpl.FaceShapeBeautify getFaceShapeForProgress(float progress) {
        return ((HomeAdjustPresenterImpl) getPresenter()).getFaceBySeekProgress(adapter.getSelectedPosition(), progress);
    }

    public float getSeekProgressForEye(float value){
        return ((HomeAdjustPresenterImpl) getPresenter()).getSeekProgressForEye(selectedIndex, value);
    }

    public float getSeekProgressForFace(HomeAdjustPresenterImpl.FaceShapeBeautify faceShapeBeautify){
        return ((HomeAdjustPresenterImpl) getPresenter()).getSeekProgressForFace(selectedIndex, faceShapeBeautify);
    }

    /**
     * createPresenter returns this, so every getPresenter cast to HomeAdjustPresenterImpl in this
     * class holds, also for overrides, given the return type.
     */
    public HomeAdjustPresenterImpl createAdjustPresenter() {
        return new HomeAdjustPresenterImpl();
    }
}
