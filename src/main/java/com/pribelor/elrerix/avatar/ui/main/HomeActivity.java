/*
 * Runs the main camera screen. A full-screen TextureView hands its surface to the shared presenter
 * for rendering. A swipeable pager picks a filter, and the capture button takes a photo on tap or
 * records on long press. A sliding bottom panel hosts category fragments, which call back through
 * dispatch with a numeric type and arguments that become presenter calls or broadcasts. EventBus
 * carries filter and tab selections between the pager, the fragments and this activity. The
 * panel's show and hide animations share animState so only one runs at a time.
 */
package com.pribelor.elrerix.avatar.ui.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.config.ParamKeys;
import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.mvp.BaseMvpActivity;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.mvp.CallbackMvpFragment;
import com.pribelor.elrerix.avatar.mvp.callback.FragmentCallback;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.pribelor.elrerix.avatar.ui.main.adapter.FilterLabelPagerAdapter;
import com.pribelor.elrerix.avatar.ui.main.model.CounterHolder;
import com.pribelor.elrerix.avatar.ui.main.model.IntHolder;
import com.pribelor.elrerix.avatar.ui.main.model.LabeledValueHolder;
import com.pribelor.elrerix.avatar.ui.main.view.EditView;
import com.pribelor.elrerix.avatar.ui.main.presenter.HomeAdjustPresenterImpl;
import com.pribelor.elrerix.avatar.ui.main.presenter.MainBottomBarImpl;
import com.pribelor.elrerix.avatar.ui.main.presenter.SharedOESTexIdAsynImpl;
import com.pribelor.elrerix.avatar.ui.play.VideoPlayActivity;
import com.pribelor.elrerix.avatar.util.ResourceUtil;
import com.pribelor.elrerix.avatar.util.TapGestureListener;
import com.pribelor.elrerix.avatar.widget.VideoRecordProgressBar;
import com.common.log.LogUtil;
import com.prirara.basic.activity.BaseFragment;
import com.prirara.basic.utils.AppUtil;
import com.prirara.basic.utils.CollectionUtil;
import com.prirara.basic.utils.NetworkUtil;
import com.prirara.basic.utils.ScreenUtil;
import com.prirara.basic.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the view for two kinds of presenter. EditView callbacks are turned into keyed
 * broadcasts to the fragments, and FragmentCallback.dispatch turns fragment requests into calls on
 * the shared presenter.
 */
public class HomeActivity extends BaseMvpActivity
        implements View.OnClickListener, FragmentCallback, EditView {

    /**
     * Together with effectButton, this button is hidden and made unclickable while the bottom
     * panel is shown, and restored when the panel hides.
     */
    private ImageButton magicButton;

    private ImageButton effectButton;

    /**
     * Its current item is also set from outside through onFilterSelectEvent, which in turn fires
     * onPageSelected below.
     */
    private ViewPager viewPager;

    private View bottomMagicLayout;

    /**
     * Shows the selected filter's name after a swipe settles, then fades out.
     */
    private TextView tagView;
    //触摸状态：1为拍照，2为长按录制
    private int touchState = 0;

    /**
     * Stored in currentTab and used by selectTab as an index into fragments, so MODE_EFFECT (0)
     * opens the first fragment and MODE_MAGIC (1) the second.
     */
    public static final int MODE_MAGIC = 1;
    public static final int MODE_EFFECT = 0;

    private static final int TAB_MAGIC = 1;
    private static final int TAB_EFFECT = 2;

    /**
     * Index into fragments of the tab shown in the panel; it is also posted in CounterHolder and
     * LabeledValueHolder events.
     */
    private int currentTab;
    /**
     * Filled by showCategories in the order bottomBar generates them, and that order defines each
     * tab's index.
     */
    private List<Fragment> fragments = new ArrayList<>();
    //存放每一个fragment所对应的高度，以便于匹配相对应的高度
    private Map<Fragment, Integer> fragmentHeights = new HashMap<>();

    private int pagerPosition;

    /**
     * The capture button and progress ring. It is scaled and moved by the panel animations and
     * receives gestures through touchHelper.
     */
    private VideoRecordProgressBar _btnCamera;

    /**
     * Always in the range 0 to filterNames.length - 1. It indexes both filterNames and the
     * storeInfos list.
     */
    private int filterIndex;
    /**
     * STATE_ACTIVE means no panel animation is running. Each panel animation sets STATE_PAUSED at
     * its start and restores STATE_ACTIVE in onAnimationEnd.
     */
    private int animState = STATE_ACTIVE;

    /**
     * Source string of the selected filter, posted with the index in LabeledValueHolder.
     */
    private String currentSource;

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_PAUSED = 2;

    /**
     * Index 0 is the empty label used for the no-filter case in onPageSelected. The array length
     * (17) is the modulus that maps pager positions onto these labels.
     */
    private String[] filterNames = new String[]{"", "糖纸", "lomo", "胶片", "栗子", "吐司", "浅樱", "波子汽水",
            "月光", "秋霏", "薄桃", "暖杏", "琉璃", "奶茶", "妃色", "穆赫兰道",
            "冰菓"
    };

    /**
     * Duration in milliseconds for both panel animations and the matching scale and move of the
     * capture button.
     */
    private static final int EXIT_DELAY_MS = 200;
    /**
     * bottom view area
     */
    private View bottomContent;

    /**
     * Created once in createPresenterList. It supplies the top-level categories and builds the
     * panel fragments from them.
     */
    private MainBottomBarImpl bottomBar;

    /**
     * Set by showCategories and read by onPageSelected whenever a non-zero filter is chosen.
     */
    private List<CategoryInfo> _categories;

    /**
     * Attached to the capture button. dispatchTouchEvent also feeds it events directly when the
     * button must win over the panel.
     */
    private TapGestureListener touchHelper;

    /**
     * Position of the last ACTION_MOVE. It stays 0 when a gesture had no move, which
     * dispatchTouchEvent treats as a plain tap.
     */
    int lastMoveX = 0;
    int lastMoveY = 0;

    /**
     * Position of the last ACTION_DOWN, compared with lastMoveX/Y on ACTION_UP.
     */
    int downY = 0;
    int downX = 0;

    /**
     * Filter entries read from the category tree on each non-zero page selection.
     */
    private ArrayList<StoreInfo> storeInfos;

    /**
     * True for the 3 s after a first back press. A second back press inside that window exits.
     */
    private boolean exitPending = false;

    private int pendingIndex;

    /**
     * Every getPresenter() cast to SharedOESTexIdAsynImpl in this class relies on this returning
     * that type.
     */
    @Override
    public BasePresenter createPresenter() {
        return createSharedPresenter();
    }

    @Override
    public Context getViewContext() {
        return getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, String source) {

        // The check matters because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.home);
    }

    /**
     * Looks up and wires all views. It sizes the preview surface, attaches the pager, button and
     * surface listeners, and finally warns when no network is available.
     */
    @Override
    public void findView() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, so the logged size can be larger than
        // ScreenUtil's size used below.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        LogUtil.log("width:" + displayMetrics.widthPixels + ";" + "height:" + displayMetrics.heightPixels);

        bottomMagicLayout = findViewById(R.id.bottom_magic_rl);
        tagView = (TextView) findViewById(R.id.tv_tag);

        viewPager = (ViewPager) findViewById(R.id.viewpager_filter);
        viewPager.setCurrentItem(filterNames.length);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Runs for both swipes and programmatic setCurrentItem calls, including the one
                // made in onFilterSelectEvent.
                pagerPosition = position;
                // The result indexes filterNames (17 names) when the scroll settles. Example:
                // page 35 gives 35 % 17 = 1, which
                // shows the label at index 1. Index 0 maps to "origin02" without reading
                // _categories.
                filterIndex = position % filterNames.length;
                if (filterIndex == 0) {
                    currentSource = "origin02";
                } else {
                    // The source list is always the second child of the second top-level category,
                    // indexed directly by filterIndex 1 to 16, so it needs at least 17 entries.
                    storeInfos = _categories.get(1).childNote.get(1).magicNote;
                    currentSource = storeInfos.get(filterIndex).note.source;
                }
                LabeledValueHolder valueHolder = new LabeledValueHolder(filterIndex, currentSource, currentTab);
                // Subscribers receive the filter index, its source and the tab open at that
                // moment.
                EventBus.getDefault().post(valueHolder);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                LogUtil.log("pager scolled=>" + state);
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // The label updates once the swipe settles
                    // and then fades out over 2 s.
                    tagView.setText(filterNames[filterIndex]);
                    // Starting at 1.0 makes the label fully visible again on every settle, since
                    // the previous fade left its alpha at 0.
                    ObjectAnimator o = ObjectAnimator.ofFloat(tagView, "alpha", 1.0f, 0.0f);
                    o.setDuration(2000);
                    o.start();
                }
            }
        });
        FilterLabelPagerAdapter adapter = new FilterLabelPagerAdapter(this);
        viewPager.setAdapter(adapter);

        _btnCamera = (VideoRecordProgressBar) findViewById(R.id.camera_btn);
        _btnCamera.setEnabled(true);
        _btnCamera.setClickable(true);
        // On onProgress, the ring is finished only when progress has reached its maximum and the
        // button reports its scroll as finished. A finished recording (onRecordFinished with true)
        // stops the presenter's recorder.
        _btnCamera.setDelegate(new VideoRecordProgressBar.ProgressDelegate() {
            @Override
            public void onProgress(int progress, int maxProgress) {
                //结束
                if (maxProgress == progress && _btnCamera.isScrollFinished()) {
                    _btnCamera.finishProgress();
                }
            }

            @Override
            public void onRecordFinished(boolean recordFinished) {
                //录制结束
                if (recordFinished) {
                    ((SharedOESTexIdAsynImpl) getPresenter()).stopRecord();
                }
            }
        });
        // The listener removes itself on the first layout pass. Below API 16 it uses
        // removeGlobalOnLayoutListener, because the newer name does not exist there.
        _btnCamera.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    _btnCamera.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    _btnCamera.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        bottomContent = findViewById(R.id.bottom_content_rl);
        TextureView surfaceView = (TextureView) findViewById(R.id.textureView);
        int screenWidth = ScreenUtil.getInstance(App.getInstance()).getScreenWidth();
        int screenHeight = ScreenUtil.getInstance(App.getInstance()).getScreenHeight();
        // When the navigation bar is showing, the surface is stretched behind it. Example: a
        // 1080x1920 screen with a 126 px bar gives a 1080x2046 surface.
        if (AppUtil.isNavigationBarShow(this)) {

            screenHeight += AppUtil.getNavigationBarHeight(this);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        surfaceView.setLayoutParams(params);
        // Effectively-final copy for the listener below. The presenter receives this computed
        // height rather than the height the callback reports.
        int finalSurfaceHeight = screenHeight;
        // Surface parameters are passed to the presenter before the GL window is marked available.
        // Once the texture is destroyed it is marked unavailable.
        surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                ((SharedOESTexIdAsynImpl) getPresenter()).setTextureViewParam(surface, width, finalSurfaceHeight);
                ((SharedOESTexIdAsynImpl) getPresenter()).setGLWindowAvailable(true);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                ((SharedOESTexIdAsynImpl) getPresenter()).setGLWindowAvailable(false);

                // Returning false tells TextureView not to release the SurfaceTexture itself,
                // leaving its release to the code that holds it.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        // A single tap captures the current preview frame as a photo. A long press either closes
        // the panel or starts recording. onCancel ends the progress ring if a long-press recording
        // was running.
        touchHelper = new TapGestureListener();
        touchHelper.setCallback(new TapGestureListener.TapCallback() {
            @Override
            public void onSingleTap() {
                //截图
                touchState = 1;
                ((SharedOESTexIdAsynImpl) getPresenter()).takePicture(surfaceView.getBitmap());
            }

            @Override
            public void onDoubleTap() {

            }

            @Override
            public void onLongPress() {
                touchState = 2;
                // touchState is set to 2 before hiding, so hideEffectPanel's end callback calls
                // resumeRecording and starts recording once the panel is gone.
                if (bottomContent.isShown()) {
                    hideEffectPanel();
                } else {
                    //开始录制 并且开始进度条
                    startRecording();
                }
            }

            @Override
            public void onCancel() {
                //需要结束进度条的状态
                if (touchState == 2) {

                    _btnCamera.finishProgress();
                }
                // Resetting to 0 keeps onPause and resumeRecording from acting on a gesture that
                // has ended.
                touchState = 0;
            }
        });
        touchHelper.attachTo(_btnCamera);

        magicButton = (ImageButton) findViewById(R.id.magic_btn);
        magicButton.setOnClickListener(this);
        effectButton = (ImageButton) findViewById(R.id.effect_btn);
        effectButton.setOnClickListener(this);
        findViewById(R.id.camera_switch_btn).setOnClickListener(this);

        //检查网络是否可用
        if (!NetworkUtil.isNetworkAvaiable(App.getInstance())) {
            ToastUtil.show(App.getInstance(), R.string.please_check_network);
        }
    }

    /**
     * bottomBar already exists here because createPresenterList creates it. tops.get(0) needs a
     * non-empty list, and showCategories reads the same element.
     */
    @Override
    public void initialize() {
        final List<CategoryInfo> tops = bottomBar.getTopLevel();
        showCategories(tops);
        LogUtil.log("data7:" + tops.get(0).className);
    }

    /**
     * Only called when no view consumed the event. Example: a 1920 px screen with a 600 px panel
     * hides the panel for a touch at y=1000 (920 > 600) but not at y=1500 (420).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int curY = (int) event.getY();
        boolean handle = false;
        //touch到bottomContent区域之外
        if (ScreenUtil.getInstance(this).getScreenHeight() - curY
                > bottomContent.getHeight() && bottomContent.isShown()) {
            hideEffectPanel();
            handle = true;
        }
        return handle;
    }

    /**
     * Tracks down, move and up positions to spot a tap above the panel, which closes the panel. It
     * then routes touches on the capture button to touchHelper before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int curY = (int) event.getY();
        int curX = (int) event.getX();
        int action = event.getAction();
        int[] location = new int[2];
        // location[1] is the panel's top edge in window coordinates, used as the tap threshold on
        // ACTION_UP.
        bottomContent.getLocationInWindow(location);
        switch (action) {
            //按下的记录位置
            case MotionEvent.ACTION_DOWN:

                downY = (int) event.getY();
                downX = (int) event.getX();
                break;
            //移动的位置位置
            case MotionEvent.ACTION_MOVE:
                lastMoveX = (int) event.getX();
                lastMoveY = (int) event.getY();
                break;
            //离开结束记录位置
            case MotionEvent.ACTION_UP:
                //curY是当前点距离顶部的高度
                //location获取的内容区域的X,Y坐标的位置

                int downMoveXOffset = Math.abs(downX - lastMoveX);
                // Example: down at (100,500) and last move at (105,506) give offsets of 5 and 6,
                // both under 10, so this counts as a tap. With no move at all, the offsets equal
                // the down coordinates, which is why the second clause checks for zero moves.
                int downMoveYOffset = Math.abs(downY - lastMoveY);

                //在内容区域之上点击，或者没有移动记录
                if ((curY < location[1] && downMoveXOffset < 10 && downMoveYOffset < 10)
                        || (curY < location[1] && lastMoveX == 0 && lastMoveY == 0)) {

                    //执行隐藏的操作
                    if (bottomContent.isShown()) {
                        hideEffectPanel();
                    }
                }
                // Resetting to 0 makes the next gesture start clean and keeps "no move recorded"
                // detectable.
                lastMoveX = 0;
                lastMoveY = 0;
                downY = 0;
                downX = 0;
                break;
        }

        _btnCamera.isScrollFinished();
        //整个view是显示的 而且cameraButton符合touch区域的话
        if (bottomContent.isShown()) {
            int[] magicPos = new int[2];
            _btnCamera.getLocationOnScreen(magicPos);
            // A touch inside the button's on-screen rectangle is handed to touchHelper and
            // consumed, so the panel's fragments never see it.
            if (curX >= magicPos[0] && curX <= magicPos[0] + _btnCamera.getWidth()
                    && curY >= magicPos[1] && curY <= magicPos[1] + _btnCamera.getHeight()) {
                touchHelper.onTouch(_btnCamera, event);
                return true;
            }
        } else {
            //面板隐藏时 由touchHelper确定拍摄还是录制
            if (!_btnCamera.isScrollFinished()) {
                // While the panel is hidden, touchHelper takes the event and consumes it only
                // while the button reports its scroll as unfinished. Otherwise normal dispatch
                // delivers it through the listener attached by attachTo.
                touchHelper.onTouch(_btnCamera, event);
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Starts the presenter's recorder and the progress ring together. It is reached from a long
     * press, or through resumeRecording after the panel hides.
     */
    private void startRecording() {
        //开始录制
        ((SharedOESTexIdAsynImpl) getPresenter()).startRecord();
        _btnCamera.startProgress();
    }

    private void stopRecording() {
        //结束录制
        ((SharedOESTexIdAsynImpl) getPresenter()).stopRecord();
    }

    /**
     * The camera switch is disabled for 250 ms after each press. The effect and magic buttons
     * choose the tab before opening the panel. CounterHolder is posted for every click, camera
     * switch included.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_switch_btn:

                ((SharedOESTexIdAsynImpl) getPresenter()).switchCamera();
                //防止用户的频繁点击造成的问题
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 250);
                break;
            case R.id.effect_btn:
                currentTab = MODE_EFFECT;
                showEffectPanel();
                break;
            case R.id.magic_btn:
                //魔法的逻辑
                currentTab = MODE_MAGIC;
                showEffectPanel();
                break;
        }

        LogUtil.log("currentpager:" + currentTab);
        EventBus.getDefault().post(new CounterHolder(currentTab));
    }

    /**
     * EventBus subscriber. The null check covers events that arrive before findView creates the
     * pager, and moving the pager then fires onPageSelected.
     */
    @Subscribe
    public void onFilterSelectEvent(IntHolder intHolder) {

        int value = intHolder.getValue();
        if (viewPager != null) {
            viewPager.setCurrentItem(value);
        }
    }

    /**
     * True only while animState is STATE_ACTIVE, which each panel animation restores in its end
     * callback.
     */
    private boolean isAnimationIdle() {
        return animState == STATE_ACTIVE;
    }

    /**
     * Does nothing while another panel animation runs. Otherwise it selects the tab, slides the
     * panel up from its own height while fading it in, hides the mode buttons, and shrinks the
     * capture button to 0.7 while moving it down.
     */
    private void showEffectPanel() {

        if (!isAnimationIdle()) {
            return;
        }
        // Blocks repeated clicks during the 200 ms animation until onAnimationEnd sets
        // STATE_ACTIVE again.
        animState = STATE_PAUSED;
        selectTab(currentTab);

        //动画集合
        AnimationSet set = new AnimationSet(true);
        //动画是移动、透明度的隐藏和显示的过渡
        set.setDuration(EXIT_DELAY_MS);
        set.setInterpolator(new LinearInterpolator());
        //设置此属性，可以使其动画停留在结束位置的效果（默认false）
        set.setFillAfter(true);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                //显示布局
                bottomContent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                animState = STATE_ACTIVE;
                //重新布局cameraButton
                _btnCamera.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // If the panel has not been laid out yet, its height is 0 and the slide has no distance,
        // so only the fade is visible.
        int curHeight = bottomContent.getHeight();
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, curHeight, Animation.ABSOLUTE, 0.0f
        );
        set.addAnimation(translateAnimation);

        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        set.addAnimation(alpha);

        bottomContent.clearAnimation();
        bottomContent.startAnimation(set);

        //隐藏之前可以点击的按钮资源
        magicButton.setClickable(false);
        effectButton.setClickable(false);
        magicButton.setVisibility(View.INVISIBLE);
        effectButton.setVisibility(View.INVISIBLE);

        //cameraButton的缩放 控制最小的拍摄圆环的位置
        int buttonTapSize = (int) getResources().getDimension(R.dimen.dp_50);
        int bgSize = _btnCamera.getMinSize();
        int innerSize = _btnCamera.getMaxSize() - _btnCamera.getMinSize();

        float curScale = buttonTapSize * 1.0f / bgSize;
        //获取touch按钮的大小位置
        int[] scrollPos = new int[2];
        _btnCamera.getLocationOnScreen(scrollPos);

        //竖直方向上的偏移量
        int translateYDis = ScreenUtil.getInstance(this).getScreenHeight()
                - (int) getResources().getDimension(R.dimen.dp_225)
                + ResourceUtil.getDimensionPixels(this, R.dimen.dp_4) * 2
                + ResourceUtil.getDimensionPixels(this, R.dimen.dp_60) * 2
                + ResourceUtil.getDimensionPixels(this, R.dimen.dp_40)
                - scrollPos[1]
                - innerSize / 2
                - (int) ((1.0f - buttonTapSize * 1.0f / bgSize) * bgSize);
        // Property animators leave the scale and translation on the view after they end.
        // hideEffectPanel reads those values back as its starting point.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(_btnCamera, "scaleX", 1, 0.7f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(_btnCamera, "scaleY", 1, 0.7f);
        ObjectAnimator tY = ObjectAnimator.ofFloat(_btnCamera, "translationY", 0, translateYDis);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(scaleX).with(scaleY).with(tY);
        animSet.setDuration(EXIT_DELAY_MS);
        //结束的位置是缩小并下移cameraButton
        animSet.start();
    }

    /**
     * Runs when the hide animation ends. It starts recording only when a long press caused the
     * hide (touchState 2).
     */
    private void resumeRecording() {
        //touchState 长按完成的状态
        if (touchState == 2) {
            startRecording();
        }

    }

    /**
     * Mirrors showEffectPanel. The panel slides down by its height while fading out, the mode
     * buttons return, and the capture button animates from its current scale and offset back to 1
     * and 0.
     */
    private void hideEffectPanel() {

        if (!isAnimationIdle()) {
            return;
        }
        animState = STATE_PAUSED;
        AnimationSet set = new AnimationSet(true);
        set.setDuration(EXIT_DELAY_MS);
        set.setInterpolator(new LinearInterpolator());
        set.setAnimationListener(new Animation.AnimationListener() {
            // Limits hiding the panel and calling resumeRecording to the first onAnimationEnd on
            // this listener.
            private boolean handled = false;

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!handled) {
                    if (bottomContent != null) {
                        bottomContent.setVisibility(View.INVISIBLE);
                        //清除动画 在layout的时候不会出现动画
                        bottomContent.clearAnimation();
                    }
                    handled = true;

                    resumeRecording();
                }
                animState = STATE_ACTIVE;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        //动画结束之后保持动画的状态
        set.setFillAfter(true);
        int curHeight = bottomContent.getHeight();
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, curHeight
        );
        set.addAnimation(translateAnimation);

        //透明度的过渡
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        set.addAnimation(alpha);

        //隐藏包括动画的隐藏
        bottomContent.clearAnimation();
        bottomContent.startAnimation(set);

        //添加能够点击的按钮
        magicButton.setClickable(true);
        effectButton.setClickable(true);
        magicButton.setVisibility(View.VISIBLE);
        effectButton.setVisibility(View.VISIBLE);

        // Starting from the current values rather than 0.7 and the computed offset keeps the
        // return smooth even if the show animation did not finish.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(_btnCamera, "scaleX", _btnCamera.getScaleX(), 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(_btnCamera, "scaleY", _btnCamera.getScaleY(), 1);
        //竖直方向上的偏移量 回到原位置
        ObjectAnimator tY = ObjectAnimator.ofFloat(_btnCamera, "translationY", _btnCamera.getTranslationY(), 0);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(scaleX).with(scaleY).with(tY);
        animSet.setDuration(EXIT_DELAY_MS);
        animSet.start();
    }

    /**
     * touchState stays 2 until touchHelper reports onCancel, so a long-press recording still
     * running when the activity pauses is stopped here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (touchState == 2 && getPresenter() != null) {  //如果在录制中，需强制结束录制

            stopRecording();
        }
    }

    /**
     * Only the back key is consumed, and super.onKeyDown is never called, so back handling rests
     * entirely on handleBackKey.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                handled = handleBackKey(keyCode);
                break;
        }
        return handled;
    }

    /**
     * Example trace: first press with the panel open hides it. The next press shows the exit toast
     * and starts the 3 s window. Another press inside that window calls requestExit. Every back
     * press returns true.
     */
    public boolean handleBackKey(int keyCode) {

        boolean handled = false;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                //隐藏效果bottomContent效果面板
                if (bottomContent.isShown()) {
                    hideEffectPanel();
                    handled = true;
                    break;
                }
                if (!exitPending) {
                    ToastUtil.show(this, R.string.sys_exit);
                    exitPending = true;
                    //重置初始化状态
                    new CountDownTimer(3000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {

                            exitPending = false;
                        }
                    }.start();
                } else {
                    requestExit();
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Returns a new instance on every call.
     */
    public SharedOESTexIdAsynImpl createSharedPresenter() {

        return new SharedOESTexIdAsynImpl();
    }

    /**
     * bottomBar is created and listed only on the first call. A later call returns an empty list
     * and keeps the existing instance.
     */
    @Override
    public List<BasePresenter> createPresenterList() {
        LogUtil.log("data:4");

        List<BasePresenter> list = new ArrayList<BasePresenter>();
        if (bottomBar == null) {
            bottomBar = new MainBottomBarImpl();
            list.add(bottomBar);
        }
        return list;
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * args[0] is the request type. Each value is read through String.valueOf and then parsed, so
     * Integer or String arguments both work, but non-numeric text throws NumberFormatException.
     * For every request, page names starting with "3D" or equal to "AR" turn the sensor on, and
     * manual detection is turned on only for "AR". Any other name turns both off.
     */
    @Override
    public void dispatch(BaseFragment currentFragment, Object... args) {
        if (!(currentFragment instanceof CallbackMvpFragment)) {
            return;
        }
        CallbackMvpFragment callbackFragment = (CallbackMvpFragment) currentFragment;
        int type = Integer.parseInt(String.valueOf(args[0]));
        String categoryName = callbackFragment.getPageName();

        if (!TextUtils.isEmpty(categoryName) && (categoryName.startsWith("3D") || "AR".equals(categoryName))) {

            ((SharedOESTexIdAsynImpl) getPresenter()).setIsManualOpenDetect("AR".equals(categoryName));
            ((SharedOESTexIdAsynImpl) getPresenter()).openSensor();
        } else {

            ((SharedOESTexIdAsynImpl) getPresenter()).stopSensor();
            ((SharedOESTexIdAsynImpl) getPresenter()).setIsManualOpenDetect(false);
        }

        switch (type) {

            case 1:
                String hash = String.valueOf(args[1]);
                int resid1 = Integer.parseInt(String.valueOf(args[2]));
                ((SharedOESTexIdAsynImpl) getPresenter()).switchEffect(resid1, hash);
                break;
            // Type 2 clears the effect only if it is set up, then broadcasts key 1 with its
            // resource id.
            case 2:
                int resid2 = Integer.parseInt(String.valueOf(args[1]));
                if (((SharedOESTexIdAsynImpl) getPresenter()).isSetupEffect(resid2)) {
                    ((SharedOESTexIdAsynImpl) getPresenter()).clearEffect(resid2);
                    Bundle bundle = new Bundle();
                    bundle.putInt(ParamKeys.RES_ID, resid2);
                    sendBroadcast(1, bundle);
                }
                break;
            // Types 3 to 5 need the effect to be set up first. Otherwise the user gets a toast and
            // a broadcast carrying the type instead.
            case 3:
                int resid3 = Integer.parseInt(String.valueOf(args[2]));
                float value3 = Float.parseFloat(String.valueOf(args[1]));
                if (!((SharedOESTexIdAsynImpl) getPresenter()).isSetupEffect(resid3)) {
                    LogUtil.log("categoryname:" + categoryName);
                    showSelectEffectToast(categoryName, type);
                    break;
                }
                ((SharedOESTexIdAsynImpl) getPresenter()).updateIntensity(resid3, value3);
                break;
            case 4:
                int resid4 = Integer.parseInt(String.valueOf(args[2]));
                if (!((SharedOESTexIdAsynImpl) getPresenter()).isSetupEffect(resid4)) {
                    showSelectEffectToast(categoryName, type);
                    break;
                }
                float value4 = Float.parseFloat(String.valueOf(args[1]));
                ((SharedOESTexIdAsynImpl) getPresenter()).updateSlimStrength(resid4 , value4);
                break;
            case 5:
                int resid5 = Integer.parseInt(String.valueOf(args[2]));
                if (!((SharedOESTexIdAsynImpl) getPresenter()).isSetupEffect(resid5)) {
                    showSelectEffectToast(categoryName, type);
                    break;
                }
                // Keeps the first three characters, so "0.756" becomes 0.7 and "0.85" becomes 0.8.
                // The text must therefore have at least three characters.
                float value5 = Float.parseFloat(String.valueOf(args[1]).substring(0, 3));
                Log.d("beauty:=>", value5 + "curesid:" + resid5);
                ((SharedOESTexIdAsynImpl) getPresenter()).updateFaceBeautify(resid5 , value5);
                break;
            case 6:

                String hash2 = String.valueOf(args[1]);
                ((SharedOESTexIdAsynImpl) getPresenter()).updatePetModelAction(hash2);
                break;
            // Stores the height per fragment so selectTab can restore it when that tab is shown
            // again.
            case 7:

                int item_height = Integer.parseInt(String.valueOf(args[1]));
                //当选择menu大面板的item的时候显示对应子menu的高度
                setPanelHeight(item_height);
                fragmentHeights.put(currentFragment, item_height);
                break;
            case 8:
                String hash3 = String.valueOf(args[1]);
                int resid = Integer.parseInt(String.valueOf(args[2]));
                ((SharedOESTexIdAsynImpl) getPresenter()).appendEffect(resid, hash3);
                break;
            // A FaceShapeBeautify value updates eye intensity and four slimming strengths in one
            // step. Any other value resets slimming to 0.
            case 9:
                int resid6 = Integer.parseInt(String.valueOf(args[1]));
                Object value = args[2];
                if (value instanceof HomeAdjustPresenterImpl.FaceShapeBeautify) {
                    HomeAdjustPresenterImpl.FaceShapeBeautify beautify = (HomeAdjustPresenterImpl.FaceShapeBeautify) value;
                    ((SharedOESTexIdAsynImpl) getPresenter()).updateIntensity(resid6, beautify.eyeValue);
                    ((SharedOESTexIdAsynImpl) getPresenter()).updateSlimStrength(resid6,
                            beautify.faceSlim,
                            beautify.chinSlim,
                            beautify.chinUpSlim,
                            beautify.chinMidSlim);
                } else {
                    ((SharedOESTexIdAsynImpl) getPresenter()).updateSlimStrength(resid6, 0f);
                }
                break;
        }
    }

    /**
     * Besides the toast, broadcasts key 2 with the request type so the fragments can react.
     */
    private void showSelectEffectToast(final String categoryName, final int type) {
        ToastUtil.show(App.getInstance(), String.format("请选择%s特效", categoryName));
        Bundle bundle = new Bundle();
        bundle.putInt(ParamKeys.TYPE, type);
        sendBroadcast(2, bundle);
    }

    @Override
    public void showPhoto(String path) {
        VideoPlayActivity.launch(this, path, VideoPlayActivity.TYPE_IMAGE);
    }

    @Override
    public void showVideo(String path) {
        VideoPlayActivity.launch(this, path, VideoPlayActivity.TYPE_VIDEO);
    }

    /**
     * A value of exactly 0 is skipped. Non-zero values are broadcast under key 3 here, key 4 in
     * setItemOffset and key 5 in setItemScale, each carrying the value and resource id.
     */
    @Override
    public void setItemValue(int resourceId, float value) {

        if (value != 0.0f) {
            sendFloatBroadcast(3, value, resourceId);
        }
    }

    @Override
    public void setItemOffset(int resourceId, float value) {

        if (value != 0.0f) {
            sendFloatBroadcast(4, value, resourceId);
        }
    }

    @Override
    public void setItemScale(int resourceId, float value) {

        if (value != 0.0f) {
            sendFloatBroadcast(5, value, resourceId);
        }
    }

    @Override
    public void refresh() {
        //发送刷新广播
        sendBroadcast(6);
    }

    /**
     * Does nothing beyond storing the categories when no fragments are generated. Otherwise it
     * replaces the fragment list, registers this activity as each fragment's callback, resets to
     * tab 0, records the panel height for that tab, and adds any fragments not yet attached.
     */
    @Override
    public void showCategories(List<CategoryInfo> categories) {
        LogUtil.log("data:2:" + categories.get(0).className);
        this._categories = categories;
        final List<Fragment> fragments = bottomBar.generateFragment(categories);
        if (!CollectionUtil.isEmpty(fragments)) {
            this.fragments.clear();
            this.fragments.addAll(fragments);
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment instanceof CallbackMvpFragment) {
                    ((CallbackMvpFragment) fragment).setCallback(this);
                }
            }
            currentTab = 0;
            if (bottomContent.getHeight() == 0) {
                //布局完成后再记录高度
                bottomContent.post(new Runnable() {
                    @Override
                    public void run() {

                        fragmentHeights.put(HomeActivity.this.fragments.get(currentTab),
                                bottomContent.getHeight());
                    }
                });
            } else {
                fragmentHeights.put(this.fragments.get(currentTab), bottomContent.getHeight());
            }
            attachFragments(this.fragments);
        }
    }

    /**
     * 添加尚未添加的fragment
     *
     * @param fragments
     */
    private void attachFragments(List<Fragment> fragments) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment == null) {
                continue;
            }
            //这个fragment是否已经被添加
            if (fragment.isAdded()) {
                continue;
            } else {
                // Fragments are added into the same container without being hidden. selectTab
                // later hides all but the chosen one.
                fragmentTransaction.add(R.id.frameLayout, fragment);
            }
        }

        // commit is applied asynchronously. Like any fragment commit, it throws if made after the
        // activity's state has been saved.
        fragmentTransaction.commit();
    }

    private void sendFloatBroadcast(int key, float updateVal, int resId) {

        Bundle bundle = new Bundle();
        bundle.putFloat(ParamKeys.VALUE, updateVal);
        bundle.putInt(ParamKeys.RES_ID, resId);
        sendBroadcast(key, bundle);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list filled by showCategories.
     */
    public Fragment getFragment(int i) {


        return fragments.get(i);
    }

    /**
     * Hides every visible fragment, applies the chosen fragment's recorded height, adds it if
     * needed and shows it, all in one transaction. currentTab changes only when that fragment
     * exists.
     */
    public synchronized void selectTab(int position) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment curFragment = fragments.get(position);
        if (curFragment != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    fragmentTransaction.hide(fragment);
                }
            }
            // 已记录高度的fragment才设置面板高度
            if (fragmentHeights.get(curFragment) != null) {
                setPanelHeight(fragmentHeights.get(curFragment));
            }
            if (!curFragment.isAdded()) {
                fragmentTransaction.add(R.id.frameLayout, curFragment);
            }

            LogUtil.log("cuurent:" + position);
            fragmentTransaction.show(curFragment);
            fragmentTransaction.commit();
            currentTab = position;
        }
    }

    private void setPanelHeight(int item_height) {

        ViewGroup.LayoutParams layoutParams = bottomContent.getLayoutParams();
        layoutParams.height = item_height;
        bottomContent.setLayoutParams(layoutParams);
    }

    /**
     * Broadcasts key 7 with the index stored under the resource-id key.
     */
    @Override
    public void selectItem(int index) {

        Bundle bundle = new Bundle();
        bundle.putInt(ParamKeys.RES_ID, index);
        sendBroadcast(7, bundle);
    }

    /**
     * Unregisters from EventBus, stops the sensor and nulls both collections, so nothing may touch
     * fragments or fragmentHeights after this runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        ((SharedOESTexIdAsynImpl) getPresenter()).stopSensor();
        fragmentHeights.clear();
        fragmentHeights = null;
        fragments.clear();
        fragments = null;
    }

}
