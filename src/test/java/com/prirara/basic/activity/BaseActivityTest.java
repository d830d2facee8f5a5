/*
 * Robolectric tests for the base page classes, each driven through a small subclass. Page,
 * FragmentPage and Part append every template hook and received broadcast to their own calls list,
 * so a test can check the order and count of calls. Each lays out progressLayout, so the progress
 * views exist for the show and hide broadcasts. Broadcasts are delivered through the main looper,
 * so the tests idle it before asserting.
 */
package com.prirara.basic.activity;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prirara.basic.R;
import com.prirara.basic.app.BaseApplication;
import com.prirara.basic.widget.GifView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base pages as the app runs them: the template, the progress views and the broadcast channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseActivityTest.TestApplication.class)
public class BaseActivityTest {

    @Test
    public void applicationCreationRunsInit() {
        // Robolectric makes the configured TestApplication before the test runs, so a count of
        // exactly 1 shows that BaseApplication's start calls init once.
        assertEquals(1, ((TestApplication) RuntimeEnvironment.getApplication()).inits);
    }

    @Test
    public void activityRunsTemplateAndStaysOnStackUntilDestroyed() {
        ActivityController<Page> controller = Robolectric.buildActivity(Page.class).setup();
        Page page = controller.get();
        BaseApplication app = (BaseApplication) page.getApplication();

        // The order shows that the base onCreate passes the class's simple name ("Page") as the
        // tag, then calls findView and then initialize.
        assertEquals(Arrays.asList("onCreate:Page", "findView", "initialize"), page.calls);
        // The application finds a live activity by its class, and destroying it takes that entry
        // away.
        assertSame(page, app.getActivity(Page.class));
        controller.destroy();
        assertNull(app.getActivity(Page.class));
    }

    @Test
    public void progressShowsOnBroadcastAndHidesForTheNamedPage() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        ProgressBar bar = page.findViewById(R.id.base_progress_bar);
        ImageView image = page.findViewById(R.id.base_progress_iv);
        View gif = page.findViewById(R.id.base_progress_gv);

        BaseUtils.sendProgressBroadcast(page, true);
        // The show broadcast arrives only once the main looper runs, so the views are checked
        // after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.VISIBLE, gif.getVisibility());
        // Showing starts an animation on the image view, and hiding must clear it again.
        assertNotNull(image.getAnimation());

        // The hide aimed at Page.class is checked without idling, so it has to change the views
        // before this call returns.
        BaseUtils.sendProgressBroadcast(page, false, Page.class);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());
        assertEquals(View.INVISIBLE, gif.getVisibility());
        assertNull(image.getAnimation());
    }

    @Test
    public void broadcastsReachEveryPageAndExitEndsThemAll() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        FragmentPage other = Robolectric.buildActivity(FragmentPage.class).setup().get();
        Bundle params = new Bundle();
        params.putString("name", "x");

        page.sendBroadcast(9, params);
        shadowOf(Looper.getMainLooper()).idle();
        // Action 9 and the "name" extra "x" arrive unchanged after the three template calls.
        assertEquals(Arrays.asList("onCreate:Page", "findView", "initialize", "receive:9:x"), page.calls);
        // Index 3 is the first entry after FragmentPage's three template calls, so the broadcast
        // also reached the second page.
        assertEquals("receive:9:x", other.calls.get(3));

        // The exit request comes from one page, yet it must finish both pages.
        other.requestExit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void aFragmentBackFromTheBackStackHearsABroadcastOnce() {
        FragmentPage page = Robolectric.buildActivity(FragmentPage.class).setup().get();
        FragmentManager fragments = page.getSupportFragmentManager();
        Part part = new Part();
        fragments.beginTransaction().add(android.R.id.content, part).commitNow();
        // Part is replaced and kept on the back stack, and popping brings it back. Its view is
        // made again, and it must still receive the broadcast only once.
        fragments.beginTransaction().replace(android.R.id.content, new Part()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();

        page.sendBroadcast(9, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(part.calls, "receive:9"));
    }

    @Test
    public void aDelayedFinishOfAFragmentThatHasLeftEndsQuietly() {
        FragmentPage page = Robolectric.buildActivity(FragmentPage.class).setup().get();
        FragmentManager fragments = page.getSupportFragmentManager();
        Part part = new Part();
        fragments.beginTransaction().add(android.R.id.content, part).commitNow();
        // The finish is scheduled 1000 ms ahead, but the fragment is removed first. Idling for 2
        // seconds runs it, and the test passes if nothing throws.
        part.finish(1000);
        fragments.beginTransaction().remove(part).commitNow();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static class TestApplication extends BaseApplication {
        int inits;

        @Override
        protected void init() {
            inits++;
        }
    }

    /**
     * Builds the four views with the ids the base classes use, all invisible, so a test can see
     * the show broadcast make them visible.
     */
    private static View progressLayout(android.content.Context context) {
        FrameLayout root = new FrameLayout(context);
        View[] views = {new ProgressBar(context), new ImageView(context), new GifView(context, null), new View(context)};
        int[] ids = {R.id.base_progress_bar, R.id.base_progress_iv, R.id.base_progress_gv, R.id.base_progress_view};
        for (int i = 0; i < views.length; i++) {
            views[i].setId(ids[i]);
            views[i].setVisibility(View.INVISIBLE);
            root.addView(views[i]);
        }
        return root;
    }

    public static class Page extends BaseActivity {
        /**
         * Every hook call is appended here in order, so the tests can compare whole sequences.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState, String tag) {
            calls.add("onCreate:" + tag);
            setContentView(progressLayout(this));
        }

        @Override
        public void findView() {
            calls.add("findView");
        }

        @Override
        public void initialize() {
            calls.add("initialize");
        }

        @Override
        public void onReceiveBroadcast(int action, Bundle params) {
            calls.add("receive:" + action + ":" + params.getString("name"));
        }
    }

    public static class FragmentPage extends BaseFragmentActivity {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState, String tag) {
            calls.add("onCreate:" + tag);
            setContentView(progressLayout(this));
        }

        @Override
        public void findView() {
            calls.add("findView");
        }

        @Override
        public void initialize() {
            calls.add("initialize");
        }

        @Override
        public void onReceiveBroadcast(int action, Bundle params) {
            calls.add("receive:" + action + ":" + params.getString("name"));
        }
    }

    public static class Part extends BaseFragment {
        final List<String> calls = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String tag) {
            // Built from the hosting activity, so the progress views share its context.
            return progressLayout(getActivity());
        }

        @Override
        public void findView() {
        }

        @Override
        public void initialize() {
        }

        @Override
        public void onReceiveBroadcast(int action, Bundle params) {
            // Records only the action, because the back-stack test sends an empty Bundle.
            calls.add("receive:" + action);
        }
    }
}
