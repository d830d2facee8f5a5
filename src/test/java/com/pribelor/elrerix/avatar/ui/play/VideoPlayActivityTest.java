/*
 * Opens VideoPlayActivity through its launch helper from a plain host activity and drives its
 * buttons for a photo or a video file. Saving copies the file into the public DCIM or Movies
 * folder and inserts a MediaStore row naming it. Sharing goes through a sheet of platforms for a
 * photo and through the system chooser for a video, and close deletes the file and empties the ad
 * banner. host registers a MediaStore provider that records every inserted row in gallery, so
 * tests can compare a row's path with the saved copy. Platform results come back through the
 * activity result or, for the two WeChat items, through WeixinShare.
 */
package com.pribelor.elrerix.avatar.ui.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mitenor.adslib.AdsHost;
import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.TestHost;
import com.pribelor.elrerix.avatar.wxapi.WeixinShare;
import com.pribelor.elrerix.avatar.util.StorageManager;
import com.umeng.weixin.a.a_2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The result screen, opened as the main screen opens it (VideoPlayActivity.launch).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    /**
     * Filled by the provider's insert in the order rows arrive. JUnit builds a new instance for
     * each test, so each test starts with an empty list.
     */
    private final List<ContentValues> gallery = new ArrayList<>();

    /**
     * A phone's MediaStore as an app targeting SDK 22 sees it: it takes rows that name their
     * file (_data), which the host's scoped-storage fake refuses. A Wi-Fi network for the banner.
     */
    @Before
    public void host() {
        AdsHost.connectWifi();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            // query, getType, delete and update do nothing; only insert keeps data.
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) {
                gallery.add(values);
                // The row is added before the id is taken, so ids start at 1: the first insert
                // returns the URI with id 1.
                return ContentUris.withAppendedId(uri, gallery.size());
            }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    private static File photo() throws Exception {
        File file = new File(StorageManager.getInstance().getJpgPath());
        file.getParentFile().mkdirs();
        // A 32×24 bitmap compressed at quality 80 gives a small real JPEG. Its bytes are read back
        // before the screen opens and compared with the saved copy.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    private static File video() throws Exception {
        File file = new File(StorageManager.getInstance().getStorageDir(),
                StorageManager.getInstance().createMp4FileName());
        file.getParentFile().mkdirs();
        // Only an eight-byte MP4 box header, size 24 and type ftyp. That is enough for a file with
        // an .mp4 name and content, but not a playable video.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return file;
    }

    /** Opens the screen through launch() from a host activity. */
    private static ActivityController<VideoPlayActivity> open(File file, int type) {
        // The host is a plain Activity, so the intent launch starts is read back from it and
        // replayed to build the real screen with exactly the extras launch wrote.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayActivity.launch(host, file.getPath(), type);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
    }

    private static void installClient(String pkg) {
        installClient(pkg, "image/*");
    }

    private static void installClient(String pkg, String type) {
        ComponentName component = new ComponentName(pkg, pkg + ".ShareActivity");
        // Registers pkg.ShareActivity with a filter for ACTION_SEND, DEFAULT and the given MIME
        // type, so share queries of that type match the package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A malformed MIME type fails the test instead of leaving the filter without a data
            // type.
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches by substring across every log item of any tag; items without a message are
            // skipped.
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void showsThePhotoSavesItToTheGalleryAndCloses() throws Exception {
        File photo = photo();
        byte[] bytes = Files.readAllBytes(photo.toPath());
        VideoPlayActivity activity = open(photo, VideoPlayActivity.TYPE_IMAGE).get();
        assertEquals(View.GONE, activity.findViewById(R.id.play_btn).getVisibility());
        final ImageView content = (ImageView) activity.findViewById(R.id.content_image);
        TestHost.await(() -> content.getDrawable() != null);

        TestHost.tap(activity.findViewById(R.id.save_btn));
        // The screen finishes on the save tap itself, while the copy and its toast come later,
        // hence the await.
        assertTrue(activity.isFinishing());
        TestHost.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File[] saved = dcim.listFiles();
        // Exactly one file lands in DCIM. It must be byte-for-byte the JPEG that photo wrote, and
        // the first gallery row's _data must name it.
        assertEquals(1, saved.length);
        assertArrayEquals(bytes, Files.readAllBytes(saved[0].toPath()));
        assertEquals(saved[0].getPath(), gallery.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
    }

    @Test
    public void playsPausesAndSavesTheVideo() throws Exception {
        File video = video();
        VideoPlayActivity activity = open(video, VideoPlayActivity.TYPE_VIDEO).get();
        View videoView = activity.findViewById(R.id.video_view);
        ShadowVideoView player = shadowOf((android.widget.VideoView) videoView);
        // Idling for a second runs the screen's delayed start of the video before the checks.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(Uri.fromFile(video).toString(), player.getVideoURIString());

        View play = activity.findViewById(R.id.play_btn);
        TestHost.tap(play);
        // Each tap toggles the state: START to PAUSE, then back to START.
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        TestHost.tap(play);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        TestHost.tap(activity.findViewById(R.id.save_btn));
        TestHost.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        // The row is read through the video _data column, not the image one.
        assertEquals(saved[0].getPath(), gallery.get(0).getAsString(MediaStore.Video.Media.DATA));
    }

    /**
     * Each platform of the sheet: WeChat answers through its callback activity (WeixinShare), the
     * others through the activity result; Weibo's client is missing, which the listener hears.
     */
    @Test
    public void sharesThePhotoToEachPlatformOfTheSheet() throws Exception {
        installClient("com.tencent.mm");
        installClient("com.tencent.mobileqq");
        ActivityController<VideoPlayActivity> controller = open(photo(), VideoPlayActivity.TYPE_IMAGE);
        final VideoPlayActivity activity = controller.get();
        int[] items = {R.id.ll_pengyouquan, R.id.ll_wechat, R.id.ll_weibo, R.id.ll_zone, R.id.ll_qq};
        String[] platforms = {"WEIXIN_CIRCLE", "WEIXIN", "SINA", "QZONE", "QQ"};
        for (int i = 0; i < items.length; i++) {
            // Resetting first makes getLatestDialog null until this round's sheet shows, so the
            // await sees the new sheet and not the previous round's.
            ShadowDialog.reset();
            TestHost.tap(activity.findViewById(R.id.share_btn));
            TestHost.await(() -> ShadowDialog.getLatestDialog() != null);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            TestHost.tap(sheet.findViewById(items[i]));
            assertTrue(!sheet.isShowing());
            // Only the com.tencent.mm and com.tencent.mobileqq clients are installed, so the Weibo
            // item logs its failure and starts nothing.
            if (platforms[i].equals("SINA")) {
                assertTrue(logged("分享失败啦"));
                continue;
            }
            Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            File copy = new File(stream.getPath());
            // The shared stream must point at an existing file in the kemeng folder of external
            // storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "kemeng"), copy.getParentFile());
            assertTrue(copy.exists());
            if (platforms[i].startsWith("WEIXIN")) {
                // WeChat's answer arrives as a new WeixinShare carrying error code 0 under
                // a_2.EXTRA_ERR_CODE, and that activity must finish as soon as it is set up.
                Intent answer = new Intent(activity, WeixinShare.class).putExtra(a_2.EXTRA_ERR_CODE, 0);
                assertTrue(Robolectric.buildActivity(WeixinShare.class, answer).setup().get().isFinishing());
            } else {
                // The other platforms get RESULT_OK back for the exact intent that was started.
                shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, null);
            }
            // The success log line ends with the platform name, so each round checks its own
            // platform and not an earlier one.
            assertTrue(logged("分享成功啦platform=" + platforms[i]));
        }
    }

    @Test
    public void sharesTheVideoThroughTheChooser() throws Exception {
        installClient("com.example.player", "video/*");
        VideoPlayActivity activity = open(video(), VideoPlayActivity.TYPE_VIDEO).get();
        TestHost.tap(activity.findViewById(R.id.share_btn));
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A video share skips the sheet: the first started activity is the chooser, which wraps
        // the SEND intent under EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser offers the apps that take a video.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0)
                .stream().anyMatch(r -> "com.example.player".equals(r.activityInfo.packageName)));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith(".mp4"));
        assertTrue(new File(stream.getPath()).exists());
    }

    /** Closed within a second of opening, the video screen's delayed start finds no view. */
    @Test
    public void closesTheVideoBeforeItStarts() throws Exception {
        ActivityController<VideoPlayActivity> controller = open(video(), VideoPlayActivity.TYPE_VIDEO);
        // Close, destroy, then let the delayed start fall due; the test passes only if that run
        // throws nothing.
        TestHost.tap(controller.get().findViewById(R.id.close_btn));
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void showsTheBannerAndCloseLeavesAndDropsTheFile() throws Exception {
        File photo = photo();
        ActivityController<VideoPlayActivity> controller = open(photo, VideoPlayActivity.TYPE_IMAGE);
        VideoPlayActivity activity = controller.get();
        final ViewGroup banner = (ViewGroup) activity.findViewById(R.id.iv_kapp_banner);
        // Waits until the banner is visible and holds exactly one child view.
        TestHost.await(() -> banner.getVisibility() == View.VISIBLE && banner.getChildCount() == 1);

        TestHost.tap(activity.findViewById(R.id.close_btn));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the closed screen must delete the photo file and remove the banner's child.
        assertTrue(!photo.exists());
        assertEquals(0, banner.getChildCount());
    }

    /** At xhdpi the rotating banner's 6 dp page dots are the 12 px images themselves. */
    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsTheRotatingBannerAtXhdpi() throws Exception {
        // Native graphics mode draws real pixels. The test passes when drawing the whole window at
        // xhdpi throws nothing.
        VideoPlayActivity activity = open(photo(), VideoPlayActivity.TYPE_IMAGE).get();
        final ViewGroup banner = (ViewGroup) activity.findViewById(R.id.iv_kapp_banner);
        TestHost.await(() -> banner.getChildCount() == 1);
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
