/*
 * Runs the bottom beauty panel: tab labels and a category row switch between child pages, and
 * three seek bars turn drags into callback dispatches. initialize asks the presenter for the child
 * categories, builds one page per category, makes itself their callback so their dispatches pass
 * up through dispatch, and shows page 0. showFragment keeps the shown page, the adjust panel, the
 * strength seek bar and the disabled tip in step, and records adjustFragment, which the eye and
 * face seek bars use to map progress to values. EventBus events and broadcasts move the panel to
 * the filter page, update the eye seek bar and toggle the disabled tip.
 */
package com.pribelor.elrerix.avatar.ui.main.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.config.ParamKeys;
import com.pribelor.elrerix.avatar.effect.SimpleAnimatorListener;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.mvp.CallbackMvpFragment;
import com.pribelor.elrerix.avatar.mvp.callback.FragmentCallback;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.ui.main.adapter.BottomTextAdapter;
import com.pribelor.elrerix.avatar.ui.main.model.CounterHolder;
import com.pribelor.elrerix.avatar.ui.main.model.LabeledValueHolder;
import com.pribelor.elrerix.avatar.ui.main.presenter.HomeAdjustPresenterImpl;
import com.pribelor.elrerix.avatar.ui.main.presenter.MainBottomBarImpl;
import com.pribelor.elrerix.avatar.util.NumberFormatUtil;
import com.common.log.LogUtil;
import com.prirara.basic.activity.BaseFragment;
import com.prirara.basic.adapter.BaseRecyclerAdapter;
import com.prirara.basic.utils.CollectionUtil;
import com.prirara.basic.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeMagicFragment extends CallbackMvpFragment implements FragmentCallback {

    /**
     * Length of both adjust panel fades, in milliseconds.
     */
    private static final int ANIMATION_DURATION_MS = 200;
    private BottomTextAdapter magicAdapter;
    /**
     * Pages in the order the presenter built them; showFragment indexes into this list, and
     * initialize places page 1 and the last page before showing page 0.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private CategoryInfo categoryInfo;

    private TextView beautyFuryTv, beautyFilterTv, beautyFaceTv;
    private FrameLayout filterContainer;
    /**
     * Index of the page last shown, used to show it again when this fragment is unhidden.
     */
    private int currentPage;
    /**
     * Only stored and logged from CounterHolder events; nothing else reads it.
     */
    private int reportedPage;
    private TextView progressTv, disabledTv;

    private SeekBar beautySeekBar, eyeSeekBar, faceSeekBar;
    private View adjustView;
    /**
     * 判断调节美型是否可用
     */
    private boolean showDisabledTip = true;

    /**
     * The adjust page showFragment last showed; while it is null the eye and face seek bars
     * dispatch nothing.
     */
    private HomeAdjustFragment adjustFragment;

    @Override
    public BasePresenter createPresenter() {
        return createBottomBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String bundleKey) {
        return inflater.inflate(R.layout.home_magic, container, false);
    }

    @Override
    public void findView() {
        disabledTv = (TextView)findViewById(R.id.disabled_tv);
        eyeSeekBar = (SeekBar) findViewById(R.id.eye_seek_bar);
        beautySeekBar = (SeekBar) findViewById(R.id.beauty_seek_bar);
        faceSeekBar = (SeekBar) findViewById(R.id.face_seek_bar);

        beautyFuryTv = (TextView) findViewById(R.id.tv_beauty_fury);
        beautyFaceTv = (TextView) findViewById(R.id.tv_beauty_face);
        beautyFilterTv = (TextView) findViewById(R.id.tv_beauty_filter);

        filterContainer = (FrameLayout) findViewById(R.id.frameLayout1);
        progressTv = (TextView) findViewById(R.id.tv_progress);
        adjustView = findViewById(R.id.adjust_view);
        // Only the first tab label keeps its default colour, matching page 0, which initialize
        // shows.
        beautyFaceTv.setTextColor(getResources().getColor(R.color.text_no_select));
        beautyFilterTv.setTextColor(getResources().getColor(R.color.text_no_select));
        progressTv.setVisibility(View.VISIBLE);

        // The isRegistered check keeps a repeated findView from registering twice, which EventBus
        // rejects with an exception; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Each tab label shows its page and whitens its own text while greying the other two;
        // beautyFuryTv (page 0) and beautyFilterTv (page 1) show filterContainer, beautyFaceTv
        // (page 2) hides it.
        beautyFuryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterContainer.setVisibility(View.VISIBLE);
                progressTv.setVisibility(View.INVISIBLE);
                showFragment(0);
                beautyFuryTv.setTextColor(Color.WHITE);
                beautyFaceTv.setTextColor(getResources().getColor(R.color.text_no_select));
                beautyFilterTv.setTextColor(getResources().getColor(R.color.text_no_select));
            }
        });

        beautyFaceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterContainer.setVisibility(View.INVISIBLE);
                progressTv.setVisibility(View.INVISIBLE);
                showFragment(2);
                beautyFuryTv.setTextColor(getResources().getColor(R.color.text_no_select));
                beautyFaceTv.setTextColor(Color.WHITE);
                beautyFilterTv.setTextColor(getResources().getColor(R.color.text_no_select));
            }
        });
        beautyFilterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterContainer.setVisibility(View.VISIBLE);
                progressTv.setVisibility(View.INVISIBLE);
                // showFragment sets the strength seek bar's visibility again from the page type
                // right after this.
                beautySeekBar.setVisibility(View.INVISIBLE);
                showFragment(1);
                beautyFuryTv.setTextColor(getResources().getColor(R.color.text_no_select));
                beautyFilterTv.setTextColor(Color.WHITE);
                beautyFaceTv.setTextColor(getResources().getColor(R.color.text_no_select));
            }
        });

        eyeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float scaling = 1.0f;
                // Only user drags dispatch, so setProgress calls from applyFaceShape and from the
                // event 3 broadcast move the bar without sending a value back.
                if (fromUser && adjustFragment != null && callback != null) {
                    if (progressTv.getVisibility() != View.VISIBLE) {
                        progressTv.setVisibility(View.VISIBLE);
                    }
                    // Progress is taken as a percentage: 40 gives 0.4, which the adjust page maps
                    // to an eye value for its selected preset before code 3 is sent with its
                    // category id.
                    scaling = progress * 1.0f / 100 * scaling;
                    progressTv.setText(progress + "%");
                    float value = adjustFragment.getEyeValueForProgress(scaling);
                    callback.dispatch(HomeMagicFragment.this, 3, value, adjustFragment.getCategoryId());
                    Log.d("beauty:",value+"; eyeprogress:"+scaling);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The percentage label is shown only while a bar is being dragged; each of the
                // three bars hides it when the touch ends.
                progressTv.setVisibility(View.INVISIBLE);
            }
        });

        faceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float scaling = 1.0f;
                if (fromUser && adjustFragment != null && callback != null) {
                    if (progressTv.getVisibility() != View.VISIBLE) {
                        progressTv.setVisibility(View.VISIBLE);
                    }
                    // Same 0 to 1 scaling as the eye bar; the adjust page turns it into a whole
                    // face shape, sent as code 9 with the category id, the code a preset tap also
                    // uses.
                    scaling = progress * 1.0f / 100 * scaling;
                    HomeAdjustPresenterImpl.FaceShapeBeautify beautify = adjustFragment.getFaceShapeForProgress(scaling);
                    callback.dispatch(HomeMagicFragment.this, 9, adjustFragment.getCategoryId(), beautify);
                    progressTv.setText(progress + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressTv.setVisibility(View.INVISIBLE);
            }
        });

        beautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float scaling = 1.0f;
                // Needs no adjust page; strength tops out at 0.8: progress 50 sends 0.4 and 100
                // sends 0.8, always under code 5 with -3 where the other bars pass a category id.
                if (fromUser && callback != null) {
                    if (progressTv.getVisibility() != View.VISIBLE) {
                        progressTv.setVisibility(View.VISIBLE);
                    }
                    //0.8 * [0,1]
                    scaling = 0.8f * progress * 1.0f / 100 * scaling;
                    //美颜
                    callback.dispatch(HomeMagicFragment.this, 5, scaling, -3);
                    progressTv.setText(progress + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressTv.setVisibility(View.INVISIBLE);
            }
        });

        magicAdapter = new BottomTextAdapter(getContext());
        // A row tap shows the page at the same index, so row items and pages must share the list
        // order that initialize gives them.
        magicAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                showFragment(position);
                magicAdapter.setSelectedPosition(position);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getViewContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(magicAdapter);

        //更新底部栏 高度
        findViewById(R.id.magic_content_ll).post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the view is laid out; it sends code 7 with 280 dp
                // converted to pixels, a fixed size rather than the measured height.
                int height = DisplayUtil.dip2px(getContext(), 280);
                callback.dispatch(HomeMagicFragment.this, 7, height);
            }
        });
    }

    /**
     * Child pages call this as their callback, so each of their dispatches reaches this fragment's
     * callback unchanged, with the child as sender; it is dropped when no callback is set.
     */
    @Override
    public void dispatch(BaseFragment fragment, Object... values) {
        if (callback != null) {
            callback.dispatch(fragment, values);
        }
    }

    @Override
    public void initialize() {
        LogUtil.debug("data" + ":" + "3");
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ParamKeys.DATA)) {
            categoryInfo = bundle.getParcelable(ParamKeys.DATA);
            if (categoryInfo != null) {
                    // The row and the pages come from the same child list, which keeps row
                    // positions and page indexes aligned.
                    List<CategoryInfo> dataSource = ((MainBottomBarImpl) getPresenter()).getChildNote(categoryInfo.categoryNote.id);
                    magicAdapter.setDataSource(dataSource);
                    //生成frament
                    List<Fragment> mFragList = ((MainBottomBarImpl) getPresenter()).generateFragment(dataSource);
                    // Needs at least two pages, since page 1 is added directly below; an empty
                    // list leaves the panel without pages.
                    if (!CollectionUtil.isEmpty(mFragList)) {
                        fragments.clear();
                        fragments.addAll(mFragList);
                        for (int i = 0; i < mFragList.size(); i++) {
                            Fragment f = mFragList.get(i);
                            // Pages that are not CallbackMvpFragment get no callback and so cannot
                            // dispatch through this fragment.
                            if (f instanceof CallbackMvpFragment) {
                                ((CallbackMvpFragment) f).setCallback(this);
                            }
                        }
                        // The last page is added to frameLayout, not frameLayout1, and is hidden
                        // before the first page is shown. The filter page is added hidden to its
                        // own frameLayout1, so that it takes pager swipes from the start.
                        attachFragment(fragments.get(fragments.size() - 1));
                        // Commits from the same FragmentManager run in the order they are made, so
                        // both placements happen before showFragment's transaction.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.frameLayout1, fragments.get(1)).hide(fragments.get(1)).commit();
                        //默认显示磨皮滤镜
                        showFragment(0);
                    }
            }
        }
    }

    /**
     * 打开滤镜window
     */
    @Subscribe
    public void onPagerFilterSelectEvent(LabeledValueHolder filterTableHolder) {
        // Mirrors the filter tab's click for a filter selection posted on EventBus; the
        // LabeledValueHolder itself is not read.
        progressTv.setVisibility(View.INVISIBLE);
        beautySeekBar.setVisibility(View.INVISIBLE);
        showFragment(1);
        beautyFuryTv.setTextColor(getResources().getColor(R.color.text_no_select));
        beautyFilterTv.setTextColor(Color.WHITE);
        beautyFaceTv.setTextColor(getResources().getColor(R.color.text_no_select));
        if (filterContainer.getVisibility() != View.VISIBLE) {
            filterContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Adds the page to frameLayout only when it is not yet added, and hides it in either case.
     */
    private void attachFragment(Fragment pageFragment) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fts = fm.beginTransaction();
        if (pageFragment != null && !pageFragment.isAdded()) {
            fts.add(R.id.frameLayout, pageFragment);
        }
        fts.hide(pageFragment);
        fts.commit();
    }

    @Subscribe
    public void onHidenViewEvent(CounterHolder counterHolder) {
        // Only logged; the page shown and restored is still currentPage.
        reportedPage = counterHolder.getValue();
        LogUtil.debug("currentpage" + "1111:" + reportedPage);
    }

    /**
     * position must be below fragments.size(), so every call throws until initialize fills the
     * list. All visible pages are hidden first, then the page at position is added if needed and
     * shown.
     */
    public synchronized void showFragment(int position) {
        // Pages live in the activity's FragmentManager rather than a child manager, so their
        // visibility does not follow this fragment's and is managed here and in onHiddenChanged.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fts = fm.beginTransaction();
        Fragment frag = fragments.get(position);
        if (frag != null) {
            for(Fragment item : fragments){
                // isVisible is true only for added, unhidden pages, so pages never added are
                // skipped.
                if(item != null && item.isVisible()){
                    fts.hide(item);
                    LogUtil.debug("fragment " + "hiden");
                }
            }
            if (!frag.isAdded()) {
                fts.add(R.id.frameLayout1, frag);
            }
            fts.show(frag);

            // The adjust page replaces the strength bar with the eye and face bars; other pages
            // hide the disabled tip and the adjust panel, and only MainFilterFragment also keeps
            // the strength bar hidden.
            if (frag instanceof HomeAdjustFragment) {
                adjustFragment = (HomeAdjustFragment) frag;
                adjustView.setVisibility(View.VISIBLE);
                beautySeekBar.setVisibility(View.INVISIBLE);
                updateDisabledView();
            } else {
                disabledTv.setVisibility(View.GONE);
                if (frag instanceof MainFilterFragment) {
                    beautySeekBar.setVisibility(View.INVISIBLE);
                } else {
                    beautySeekBar.setVisibility(View.VISIBLE);
                }
                adjustView.setVisibility(View.INVISIBLE);
            }
            fts.commit();
            // Set right after commit, so the page counts as current even before the transaction
            // has run.
            currentPage = position;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Restoring goes through showFragment, which also resets the seek bars, adjust panel and
        // tip for that page.
        if (hidden) {
            hideCurrentFragment();
        } else {
            restoreCurrentFragment();
        }
    }

    public void hideCurrentFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fts = fm.beginTransaction();
        Fragment frag = fragments.get(currentPage);
        // Only the current page is hidden, since showFragment leaves no other page visible.
        if (frag != null && frag.isVisible()) {
            fts.hide(frag);
        }
        fts.commit();
    }

    /**
     * Reverse-maps the face's eye value and shape to 0 to 1 through the adjust page, rounds, then
     * scales to the bar, where the int cast truncates: a rounded 0.4567 becomes 45. Requires
     * adjustFragment to be set.
     */
    public void applyFaceShape(HomeAdjustPresenterImpl.FaceShapeBeautify faceShapeBeautify) {
        float value1 = NumberFormatUtil.roundTo(4, adjustFragment.getSeekProgressForEye(faceShapeBeautify.eyeValue));
        float value2 = NumberFormatUtil.roundTo(4, adjustFragment.getSeekProgressForFace(faceShapeBeautify));
        eyeSeekBar.setProgress((int)(value1 * 100));
        faceSeekBar.setProgress((int)(value2 * 100));
    }

    /**
     * Reports VISIBLE for the whole fade-out, because hideAdjustView only sets INVISIBLE when the
     * fade ends.
     */
    public int getAdjustViewVisibility() {
        return adjustView.getVisibility();
    }

    public void showAdjustView() {
        // Fades in from fully transparent over 200 ms, making the panel visible when the fade
        // starts so it is drawn from the first frame.
        ObjectAnimator animator = ObjectAnimator
                .ofFloat(adjustView, "alpha", 0.0f, 1.0f);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addListener(new SimpleAnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                adjustView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        animator.start();
    }

    public void hideAdjustView() {
        // A panel that is not VISIBLE is left alone; during a running fade-out it still is, so a
        // second call starts another fade.
        if (adjustView.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator
                    .ofFloat(adjustView, "alpha", 1.0f, 0.0f);
            animator.setDuration(ANIMATION_DURATION_MS);
            animator.addListener(new SimpleAnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    adjustView.setVisibility(View.INVISIBLE);
                }
            });
            animator.start();
        }
    }

    @Override
    public void onReceiveBroadcast(int event, Bundle bundle) {
        super.onReceiveBroadcast(event, bundle);
        switch (event) {
            //美颜改变
            case 3:
                // Event 3 updates the eye bar only when its category matches the shown adjust
                // page, comparing the int id as a float, and then hides the disabled tip.
                float value = bundle.getFloat(ParamKeys.VALUE);
                float categoryId = bundle.getInt(ParamKeys.RES_ID);
                if (adjustFragment != null && adjustFragment.getCategoryId() == categoryId) {
                    float progress = adjustFragment.getSeekProgressForEye(value);
                    progress = NumberFormatUtil.roundTo(4, progress);
                    eyeSeekBar.setProgress((int)(progress * 100));
                    showDisabledTip = true;
                    updateDisabledView();
                }
                break;
            case 4:
                float value2 = bundle.getFloat(ParamKeys.VALUE);
                float categoryId2 = bundle.getInt(ParamKeys.RES_ID);
                if (adjustFragment != null && adjustFragment.getCategoryId() ==  categoryId2) {

                }
                break;
            case 7:
                // Event 7 shows the disabled tip; a matching event 3 hides it again.
                showDisabledTip = false;
                updateDisabledView();
                break;
        }
    }

    private void updateDisabledView(){
        // True means the tip is hidden, so the panel starts with the tip hidden until event 7.
        disabledTv.setVisibility(showDisabledTip ? View.GONE : View.VISIBLE);
    }

    private void restoreCurrentFragment() {
        // Reuses showFragment so the panel, seek bars and tip are rebuilt for the remembered page.
        showFragment(currentPage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the guarded registration in findView.
        EventBus.getDefault().unregister(this);
    }

    public MainBottomBarImpl createBottomBar() {
        // createPresenter returns this, which the MainBottomBarImpl casts in initialize rely on.
        return new MainBottomBarImpl();
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }
}
