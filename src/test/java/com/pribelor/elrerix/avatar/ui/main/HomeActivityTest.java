/*
 * Drives HomeActivity under Robolectric the way a user would, with taps, drags, key presses and
 * list scrolls, while the test controls the camera, the main looper and the HTTP hosts. Each test
 * gets a fresh trace file named by a system property. The engine calls it expects are awaited as
 * lines in that file, often only among lines written after a recorded index. setUp declares two
 * lenses, waits for the app's resources, may swap the store host's handler, then launches;
 * tearDown undoes these steps. Private fields with no getter are reached by reflection: the
 * camera, the host map and the grid's scroll listener.
 */
package com.pribelor.elrerix.avatar.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrerix.mengine.wrap.MaCamera;
import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.TestHost;
import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.pribelor.elrerix.avatar.ui.main.fragment.ContentFragment;
import com.pribelor.elrerix.avatar.ui.main.fragment.HomeAdjustFaceBeautifyFragment;
import com.pribelor.elrerix.avatar.ui.main.fragment.HomeAdjustFragment;
import com.pribelor.elrerix.avatar.ui.main.fragment.HomeMagicFragment;
import com.pribelor.elrerix.avatar.ui.main.fragment.MainBottomFragment;
import com.pribelor.elrerix.avatar.ui.main.fragment.MainFilterFragment;
import com.pribelor.elrerix.avatar.ui.main.presenter.ICameraPresenter;
import com.pribelor.elrerix.avatar.ui.main.presenter.MainBottomBarImpl;
import com.prirara.store.sdk.StoreSDK;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpHandler;

import stubserver.StoreServer;
import stubserver.StubServers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.pribelor.elrerix.avatar.TestHost.middle;
import static com.pribelor.elrerix.avatar.TestHost.tap;
import static com.pribelor.elrerix.avatar.TestHost.texts;
import static com.pribelor.elrerix.avatar.TestHost.touch;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen from the app's start: the launcher intent opens HomeActivity over a camera with
 * two lenses, the first preview frame starts the engine (the native stand-in, whose trace shows
 * what reaches it), and the panels talk to the activity through FragmentCallback.dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * A fresh folder per test holds that test's trace file, so lines from one test never match in
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Read in setUp to pick out the tests that run without the store.
     */
    @Rule
    public TestName name = new TestName();

    /**
     * The file named by the trace property; trace() reads it back whole, one engine call per line.
     */
    private File trace;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    /**
     * The handler the store host had before setUp replaced it; it stays null when nothing was
     * replaced, and tearDown then skips the restore.
     */
    private HttpHandler storeHandler;

    @BeforeClass
    public static void servers() {
        // Started once for the whole class, before any activity can make a request.
        StubServers.start();
    }

    @Before
    public void setUp() throws Exception {
        trace = tmp.newFile("trace");
        // Set before launch so the engine, started later by the first frame, finds the path;
        // tearDown clears it.
        System.setProperty("mkengine.trace", trace.getPath());
        // Declares two lenses with ids 0 and 1: facing 0 is Android's back camera, given
        // orientation 90, and facing 1 the front, given 270.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Resources are copied in the background at the app's start, and the activity must not
        // launch before they are ready.
        await(() -> App.getInstance().isResourcesReady());
        if (name.getMethodName().startsWith("withoutTheStore")) {
            // The store's host answers every call with an error while this test runs.
            storeHandler = hosts().put(StoreServer.API_HOST,
                    exchange -> StubServers.send(exchange, 503, "text/plain", new byte[0]));
        }
        launch();
    }

    /** The launcher intent opens the main screen; its texture view gets its surface. */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must point at HomeActivity, so the test opens the screen
        // the way the launcher would.
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume and makes the window visible.
        controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        activity = controller.get();
        TextureView view = activity.findViewById(R.id.textureView);
        // Robolectric creates no surface for a TextureView, so the listener is called by hand with
        // a 720 by 1280 surface.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
    }

    /** The camera's first frame starts the engine; the panels' defaults then load. */
    private void firstFrame() throws Exception {
        // The presenter's camera may not be open yet, so camera() is polled until it returns one.
        await(() -> camera() != null);
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one 640x480 frame in NV21, Android's
        // default preview format at 12 bits per pixel.
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Both default calls must appear before any test taps; later checks on -2 and -3 lines
        // build on these two ids.
        awaitTrace("updateEffect scene_window face_shape -2");
        awaitTrace("updateEffect scene_window beauty_smooth -3");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> hosts() throws Exception {
        // HOSTS is a private static map from host name to handler; get(null) reads it because the
        // field is static.
        Field field = StubServers.class.getDeclaredField("HOSTS");
        field.setAccessible(true);
        return (Map<String, HttpHandler>) field.get(null);
    }

    @After
    public void tearDown() throws Exception {
        // The store host is restored first, so the next test's launch meets the normal handler.
        if (storeHandler != null) {
            hosts().put(StoreServer.API_HOST, storeHandler);
        }
        // The back-key test already destroys its activity, so tearDown runs the lifecycle down
        // only for the others.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Clears the lens list so the next setUp's addCameraInfo starts from none.
        ShadowCamera.clearCameraInfo();
        System.clearProperty("mkengine.trace");
    }

    private Camera camera() throws Exception {
        // Two reflective hops: the presenter's MaCamera wrapper, then the android Camera inside
        // it, which ShadowCamera can feed frames to.
        Field maCamera = ICameraPresenter.class.getDeclaredField("mCamera");
        maCamera.setAccessible(true);
        Object wrapper = maCamera.get(activity.getPresenter());
        // The value is null until the presenter has opened a camera, which firstFrame waits out.
        if (wrapper == null) {
            return null;
        }
        Field camera = MaCamera.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(wrapper);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Every wait in this class passes the same two numbers to TestHost.await.
        TestHost.await(20000, 20, condition);
    }

    /** Runs the main thread's work for the given time: animations, delayed posts. */
    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, such as delayed posts
        // and animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> trace() throws Exception {
        return Files.readAllLines(trace.toPath(), StandardCharsets.UTF_8);
    }

    /** Waits for the engine to get a call: a trace line that is these words, or starts with them. */
    private String awaitTrace(String prefix) throws Exception {
        return awaitTrace(0, prefix);
    }

    /** The same, among the trace lines from the given one on. */
    private String awaitTrace(int from, String prefix) throws Exception {
        // A one-slot array lets the lambda store its match, since a lambda cannot assign a local
        // variable; the slot is never cleared, so a match in one poll ends the wait.
        String[] found = new String[1];
        try {
            await(() -> {
                List<String> lines = trace();
                // Math.min keeps subList in range while the file is shorter than from: with 5
                // lines and from 8 the list is empty, and polling goes on.
                for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) {
                    // Matches whole words: the prefix "adjustFaceValue scene_window -2" matches
                    // "... -2 1 1 1 1" but not "... -20". The loop keeps scanning, so the last
                    // matching line is the one returned.
                    if (line.equals(prefix) || line.startsWith(prefix + " ")) {
                        found[0] = line;
                    }
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            // When the wait fails, the new error names the missing line and prints the whole trace
            // to show what the engine did get.
            throw new AssertionError(prefix + " not in " + trace());
        }
        return found[0];
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Searches only the fragments of the activity's own manager and returns the first of the
        // given type, or null if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static View view(Fragment fragment, int id) {
        // Assumes the fragment already has a view; called earlier, it throws NullPointerException.
        return fragment.getView().findViewById(id);
    }

    private static void tapItem(RecyclerView list, int position) throws Exception {
        // Waits until the RecyclerView has bound a holder for the position, since layout can lag
        // behind an adapter update.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        tap(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static void tapItem(GridView grid, int position) throws Exception {
        // GridView children cover only the visible rows, so the adapter position is offset by the
        // first visible one: position 20 with first visible 17 is child 3.
        await(() -> grid.getChildAt(position - grid.getFirstVisiblePosition()) != null);
        tap(grid.getChildAt(position - grid.getFirstVisiblePosition()));
    }

    /** A finger's drag along a slider from its left end to the given share of its width. */
    private static void slide(SeekBar bar, float share) {
        // Runs pending main-thread work first, so the bar is laid out before its position is read.
        idleFor(100);
        // left is the track's start: the bar's centre x, minus half its width, plus its left
        // padding. With centre 300, width 600 and padding 20 on each side, left is 20 and the
        // track is 560 wide, so share 0.6 moves in ten steps of 33.6 and ends at x 356.
        int[] at = middle(bar);
        float left = at[0] - bar.getWidth() / 2f + bar.getPaddingLeft();
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        touch(bar, MotionEvent.ACTION_DOWN, left, at[1]);
        for (int step = 1; step <= 10; step++) {
            touch(bar, MotionEvent.ACTION_MOVE, left + width * share * step / 10, at[1]);
        }
        touch(bar, MotionEvent.ACTION_UP, left + width * share, at[1]);
        idleFor(100);
    }

    private void openPanel(int button) {
        // After the tap the bottom panel must show and the sticker button must be hidden; every
        // caller relies on this before it looks inside the panel.
        tap(activity.findViewById(button));
        assertTrue(activity.findViewById(R.id.bottom_content_rl).isShown());
        assertFalse(activity.findViewById(R.id.effect_btn).isShown());
    }

    @Test
    public void mainScreenOpensWithItsButtonsAndSwitchesCamera() throws Exception {
        for (int id : new int[]{R.id.camera_btn, R.id.effect_btn, R.id.magic_btn, R.id.camera_switch_btn}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertFalse(activity.findViewById(R.id.bottom_content_rl).isShown());
        assertNotNull(fragment(MainBottomFragment.class));
        assertNotNull(fragment(HomeMagicFragment.class));
        assertEquals(17, ((ViewPager) activity.findViewById(R.id.viewpager_filter)).getAdapter().getCount());
        firstFrame();

        // The switch button opens the other lens and rests for 250 ms.
        int lens = ShadowCamera.getLastOpenedCameraId();
        View button = activity.findViewById(R.id.camera_switch_btn);
        button.performClick();
        // The button is disabled at once on click and enabled again later; idling 300 ms covers
        // the 250 ms rest.
        assertFalse(button.isEnabled());
        await(() -> ShadowCamera.getLastOpenedCameraId() == 1 - lens);
        idleFor(300);
        assertTrue(button.isEnabled());
    }

    @Test
    public void stickerPanelShowsStoreCategoriesDownloadsAppliesAndCleans() throws Exception {
        firstFrame();
        openPanel(R.id.effect_btn);
        MainBottomFragment panel = fragment(MainBottomFragment.class);
        assertTrue(panel.isVisible());
        assertFalse(fragment(HomeMagicFragment.class).isVisible());

        // The store's categories; its stickers download, unzip and apply on a second tap, under
        // the sticker panel's id in the config.
        RecyclerView categories = (RecyclerView) view(panel, R.id.recycle_view);
        // These three names come from the store host; the no-store test shows the config's
        // different names instead.
        await(() -> texts(categories).equals(Arrays.asList("fun", "hats", "masks")));
        GridView grid = (GridView) view(fragment(ContentFragment.class), R.id.gridView);
        // Checks start at position 1, which holds the first store sticker, so a first page of 20
        // stickers gives a count of 21.
        await(() -> grid.getAdapter().getCount() > 1
                && ((StoreInfo) grid.getAdapter().getItem(1)).note.source.startsWith("fun"));
        // State 0 means listed but not yet downloaded.
        assertEquals(0, ((StoreInfo) grid.getAdapter().getItem(1)).downloadState);

        // The grid's end of list asks for the next page, which is added after the first 20.
        await(() -> grid.getAdapter().getCount() == 21);
        // The grid's scroll listener is private to AbsListView, so it is fetched and driven
        // directly. First visible 17 plus 4 visible reaches the total of 21, the end of the list,
        // and the idle state then loads the next page: three more items, 24 in all.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) listener.get(grid);
        scroll.onScroll(grid, 17, 4, 21);
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> grid.getAdapter().getCount() == 24);
        assertTrue(((StoreInfo) grid.getAdapter().getItem(1)).note.source.startsWith("fun"));

        // A download that can't be written is reported; one over an old file replaces it.
        assertTrue(new File(StoreSDK.getManager().getEffectFolderPath(),
                ((StoreInfo) grid.getAdapter().getItem(2)).note.source).mkdirs());
        tapItem(grid, 2);
        await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // A stale three-byte file at item 1's path must not block its download, which then
        // replaces it.
        File old = new File(StoreSDK.getManager().getEffectFolderPath(),
                ((StoreInfo) grid.getAdapter().getItem(1)).note.source);
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        tapItem(grid, 1);
        // The unzip's worker marks the item downloaded and then reads its record, which the tap
        // that applies it needs: the view is refreshed once both are there.
        await(() -> ((StoreInfo) grid.getAdapter().getItem(1)).downloadState == 1
                && ((StoreInfo) grid.getAdapter().getItem(1)).localRecord != null);
        // A second tap on a downloaded item applies it: the engine gets the unzipped folder under
        // the complete dir, with the sticker panel's id 250.
        tapItem(grid, 1);
        awaitTrace("updateEffect scene_window "
                + new File(App.getInstance().getCompleteDir(), "fun/fun01/fun01").getPath() + " 250");

        // The clean button clears the effect under the same id, 250.
        tap(view(panel, R.id.iv_clean));
        awaitTrace("clearEffect scene_window 250");

        // The store's categories come again with another first: its page starts from page 1.
        Bundle categoryAt0 = new Bundle();
        categoryAt0.putParcelable("value", panel.getCategory(1));
        categoryAt0.putInt("index", 0);
        panel.sendBroadcast(9, categoryAt0);
        await(() -> grid.getAdapter().getCount() == 4
                && ((StoreInfo) grid.getAdapter().getItem(1)).note.source.startsWith("hats"));
    }

    @Test
    public void withoutTheStoreTheConfigCategoriesShowAndTheirStickersApply() throws Exception {
        firstFrame();
        openPanel(R.id.effect_btn);
        RecyclerView categories = (RecyclerView) view(fragment(MainBottomFragment.class), R.id.recycle_view);
        // With the store answering 503, the categories are the config's own, and the grid shows 3
        // entries.
        await(() -> texts(categories).equals(Arrays.asList("萌颜", "3D")));
        GridView grid = (GridView) view(fragment(ContentFragment.class), R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 3);
        // The config's sticker at position 1 goes to the engine by its source name under the
        // sticker panel's 250.
        tapItem(grid, 1);
        awaitTrace("updateEffect scene_window cat_ears 250");

        // The sticker leaves no face shape to choose until the clean button takes it off.
        tap(view(fragment(MainBottomFragment.class), R.id.iv_clean));
        awaitTrace("clearEffect scene_window 250");
        // A tap on the preview closes the sticker panel, so the magic button can open the other
        // panel.
        tap(activity.findViewById(R.id.textureView));
        openPanel(R.id.magic_btn);
        tap(view(fragment(HomeMagicFragment.class), R.id.tv_beauty_face));
        // Only engine calls after this index count, so the face-shape default sent at the start
        // cannot satisfy the wait.
        int before = trace().size();
        tapItem((RecyclerView) view(fragment(HomeAdjustFragment.class), R.id.recycle_view), 2);
        awaitTrace(before, "adjustFaceValue scene_window -2");
    }

    @Test
    public void beautyPanelTabsSlidersShapesLevelsAndFilters() throws Exception {
        firstFrame();
        openPanel(R.id.magic_btn);
        HomeMagicFragment panel = fragment(HomeMagicFragment.class);
        assertTrue(panel.isVisible());
        assertFalse(fragment(MainBottomFragment.class).isVisible());

        // 美肤: its slider sends the smoothing from the start; the beauty levels, "off" too.
        int start = trace().size();
        slide((SeekBar) view(panel, R.id.beauty_seek_bar), 0.6f);
        awaitTrace(start, "updateFaceBeautifySmooth scene_window -3 0.4");
        HomeAdjustFaceBeautifyFragment levels = fragment(HomeAdjustFaceBeautifyFragment.class);
        assertTrue(levels.isVisible());
        RecyclerView levelList = (RecyclerView) view(levels, R.id.recycle_view);
        // Level taps reach the engine under the same -3 id as the slider.
        tapItem(levelList, 3);
        awaitTrace("updateFaceBeautifySmooth scene_window -3 0.5");
        tapItem(levelList, 0);
        awaitTrace("updateFaceBeautifySmooth scene_window -3 0");

        // 美型: a face shape, "off" too, whose sliders send no shape; then a shape's sliders.
        tap(view(panel, R.id.tv_beauty_face));
        HomeAdjustFragment shapes = fragment(HomeAdjustFragment.class);
        assertTrue(shapes.isVisible());
        assertFalse(levels.isVisible());
        RecyclerView shapeList = (RecyclerView) view(shapes, R.id.recycle_view);
        // before marks where the shape taps begin, so the check below looks only at their lines.
        int before = trace().size();
        tapItem(shapeList, 2);
        tapItem(shapeList, 0);
        // The engine takes face values inverted: "off" (all 0) arrives as all 1.
        awaitTrace("adjustFaceValue scene_window -2 1 1 1 1");
        // Shape 2 must have sent at least one adjustFaceValue line that is not all 1, that is,
        // real shape values before "off" reset them.
        List<String> shaped = trace().subList(before, trace().size());
        assertTrue(shaped.toString(), shaped.stream().anyMatch(
                l -> l.startsWith("adjustFaceValue scene_window -2 ") && !l.endsWith(" 1 1 1 1")));
        // Choosing "off" again keeps the adjust sliders visible, and the eye drag then sends
        // intensity 0 under -2.
        tapItem(shapeList, 0);
        assertTrue(view(panel, R.id.adjust_view).isShown());
        int off = trace().size();
        slide((SeekBar) view(panel, R.id.eye_seek_bar), 0.4f);
        awaitTrace(off, "updateIntensity scene_window -2 0");
        // Two taps on shape 2 leave the sliders showing; its eye drag must send some
        // updateIntensity under -2, with the value unchecked, and the face drag only needs any new
        // engine line.
        tapItem(shapeList, 2);
        tapItem(shapeList, 2);
        assertTrue(view(panel, R.id.adjust_view).isShown());
        int eye = trace().size();
        slide((SeekBar) view(panel, R.id.eye_seek_bar), 0.4f);
        awaitTrace(eye, "updateIntensity scene_window -2");
        int lines = trace().size();
        slide((SeekBar) view(panel, R.id.face_seek_bar), 0.7f);
        await(() -> trace().size() > lines);

        // 滤镜: a filter from the strip; the full-screen pager follows it.
        tap(view(panel, R.id.tv_beauty_filter));
        MainFilterFragment filters = fragment(MainFilterFragment.class);
        assertTrue(filters.isVisible());
        // Strip item 3 sends that filter's effect under -8 and, once the main looper has run,
        // moves the full-screen pager to page 3.
        tapItem((RecyclerView) view(filters, R.id.recycle_view), 3);
        awaitTrace("updateEffect scene_window jiaopian -8");
        idleFor(100);
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager_filter)).getCurrentItem());
        // Item 0 is origin02, the same filter file AppTest finds in the copied filter folder.
        tapItem((RecyclerView) view(filters, R.id.recycle_view), 0);
        awaitTrace("updateEffect scene_window origin02 -8");

        // The tabs are still within reach: back to 美肤, whose levels take a tap again.
        tap(view(panel, R.id.tv_beauty_fury));
        assertFalse(filters.isVisible());
        // again skips the earlier 0.5 line, so a fresh call must prove that the levels still
        // respond after the tab switch.
        int again = trace().size();
        tapItem(levelList, 3);
        awaitTrace(again, "updateFaceBeautifySmooth scene_window -3 0.5");

        // The panel's own strip of pages (below its sliders) opens them too: its third, the shapes.
        tapItem((RecyclerView) ((ViewGroup) panel.getView()).getChildAt(2), 2);
        assertTrue(shapes.isVisible());
    }

    @Test
    public void swipingThePagerChangesTheFilterAndItsName() throws Exception {
        firstFrame();
        ViewPager pager = activity.findViewById(R.id.viewpager_filter);
        TextView name = activity.findViewById(R.id.tv_tag);
        for (int page = 1; page <= 2; page++) {
            // A smooth scroll starts a Scroller, which moves the pager only when computeScroll is
            // called.
            pager.setCurrentItem(page, true);
            // The host draws no frames, so the pager's scroll is stepped as drawing would.
            for (int i = 0; i < 60; i++) {
                pager.computeScroll();
                idleFor(16);
            }
            assertEquals(page, pager.getCurrentItem());
            // The name label and the engine's -8 filter effect must both follow each page.
            assertEquals(page == 1 ? "糖纸" : "lomo", name.getText().toString());
            awaitTrace("updateEffect scene_window " + (page == 1 ? "tangzhi" : "lomo") + " -8");
        }
        assertTrue(fragment(MainFilterFragment.class).isVisible());
    }

    @Test
    public void backClosesThePanelAndTwiceLeaves() {
        openPanel(R.id.effect_btn);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back closes the open panel, and 300 ms lets the panel's hide run.
        activity.dispatchKeyEvent(back);
        idleFor(300);
        assertFalse(activity.findViewById(R.id.bottom_content_rl).isShown());
        assertTrue(activity.findViewById(R.id.effect_btn).isShown());

        // The second back only shows the exit toast; a third finishes the activity.
        activity.dispatchKeyEvent(back);
        assertEquals(activity.getString(R.string.sys_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        idleFor(100);
        assertTrue(activity.isFinishing());

        // Once destroyed, neither the screen nor its panels are left on the bus.
        List<Object> screen = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        screen.add(activity);
        controller.pause().stop().destroy();
        // Removing every object no longer registered must leave nothing; anything still on the bus
        // shows up in the failure message.
        screen.removeIf(o -> !EventBus.getDefault().isRegistered(o));
        assertEquals(new ArrayList<>(), screen);
    }

    /** A level-one menu whose class is missing gets no page; the menus after it keep their places. */
    @Test
    public void aMenuWithoutItsClassLeavesTheOthersInPlace() {
        CategoryInfo missing = new CategoryInfo();
        missing.className = "com.pribelor.elrerix.avatar.ui.main.fragment.MissingFragment";
        CategoryInfo magic = new CategoryInfo();
        magic.className = HomeMagicFragment.class.getName();
        // Called on a fresh MainBottomBarImpl with no activity; the list keeps one entry per menu,
        // so the magic page stays at index 1.
        List<Fragment> pages = new MainBottomBarImpl().generateFragment(Arrays.asList(missing, magic));
        assertEquals(2, pages.size());
        assertTrue(pages.get(1) instanceof HomeMagicFragment);
    }
}
