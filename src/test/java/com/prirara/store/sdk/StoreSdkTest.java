package com.prirara.store.sdk;

import android.app.Application;
import android.content.Intent;

import com.pribelor.elrerix.avatar.util.StreamUtil;
import com.prirara.basic.utils.ZipUtil;
import com.prirara.http.listener.OnHttpListener;
import com.prirara.http.model.Request;
import com.prirara.http.model.Response;
import com.prirara.store.bean.RecordInfo;
import com.prirara.store.bean.StoreCategory;
import com.prirara.store.bean.StoreNote;
import com.prirara.store.bean.StoreNotePage;
import com.prirara.store.database.ConfigPrefs;
import com.prirara.store.download.DownloadManager;
import com.prirara.store.download.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's jobs against the stand-in store servers, driven as App.init and the presenters drive
 * them: StoreSDK.sdkInit off the main thread, StoreApiLogic for categories and pages,
 * DownloadLogic for packages. A plain Application, so that the tests start the SDK themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreSdkTest {

    private Application app;

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process for the SDK's singletons.
        for (Class<?> type : new Class<?>[]{ConfigPrefs.class, DownloadManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The host creates no bound service by itself: hand DownloadService's binder to
        // bindService, as the system does.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        Intent intent = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
    }

    @After
    public void tearDown() {
        StoreSDK.release();
    }

    @Test
    public void sdkStartsAndHoldsToken() throws Exception {
        StoreSDK sdk = startSdk(null, null, null);
        await(() -> sdk.isRefreshToken());

        assertFalse(sdk.getToken().isEmpty());
        assertFalse(sdk.getDeviceToken().isEmpty());
        assertEquals("pribelor", sdk.getOrgName());
        assertEquals("avatar", sdk.getAppName());
        assertEquals("http://oss.shop.example", ConfigPrefs.getInstance().getPkgDomain());
        assertEquals(new File(app.getDir("magic", 0).getPath()).getPath(), sdk.getEffectFolderPath());
    }

    @Test
    public void wrongSecretEndsInTokenFailure() throws Exception {
        StoreSDK sdk = startSdk(null, "avatar-camera", "not-the-secret");
        final boolean[] failed = {false};
        sdk.addRefreshTokenDelegate(new StoreSDK.RefreshTokenDelegate() {
            @Override
            public void onSuccess() {
                fail("token with a wrong secret");
            }

            @Override
            public void onFailure() {
                failed[0] = true;
            }
        });
        await(() -> failed[0]);

        assertFalse(sdk.isRefreshToken());
        assertTrue(ConfigPrefs.getInstance().getDeviceToken().isEmpty());
    }

    /** A certificate the servers don't have: the requests fail, the SDK fetches the servers' one and goes on. */
    @Test
    public void untrustedCertificateIsReplacedByTheServersOne() throws Exception {
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            cacerts.load(in, null);
        }
        File other = File.createTempFile("other", ".crt");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write(cacerts.getCertificate(cacerts.aliases().nextElement()).getEncoded());
        }
        StoreSDK sdk = startSdk(other.getPath(), null, null);
        await(() -> sdk.isRefreshToken());

        File crt = new File(sdk.getCrtFolderPath(), "star.shop.example.crt");
        assertEquals(crt.getPath(), ConfigPrefs.getInstance().getCrtPath());
        try (InputStream asset = app.getAssets().open("star.shop.example.crt")) {
            assertArrayEquals(StreamUtil.readBytes(asset), Files.readAllBytes(crt.toPath()));
        }
    }

    @Test
    public void categoriesComeBack() throws Exception {
        startAndHoldToken();
        StoreApiLogic logic = new StoreApiLogic();
        List<Response> responses = listen(logic);
        logic.getPublicRootNote();
        await(() -> !responses.isEmpty());

        Response response = responses.get(0);
        assertTrue(response.isResponseOK());
        List<String> names = new ArrayList<>();
        for (Object item : (List<?>) response.targetData) {
            StoreCategory category = (StoreCategory) item;
            names.add(category.id + ":" + category.number);
        }
        assertEquals(Arrays.asList("fun:23", "hats:3", "masks:2"), names);
    }

    @Test
    public void firstPageThenLoadMore() throws Exception {
        startAndHoldToken();
        StoreApiLogic logic = new StoreApiLogic();
        List<Response> responses = listen(logic);
        logic.getCategoryNote("fun", 1, 20);
        await(() -> responses.size() == 1);
        logic.getCategoryNote("fun", 2, 20);
        await(() -> responses.size() == 2);

        StoreNotePage first = responses.get(0).cast(StoreNotePage.class);
        assertEquals(20, first.notes.size());
        assertFalse(first.isLastPage);
        assertEquals("fun/fun01.zip", first.notes.get(0).source);
        StoreNotePage second = responses.get(1).cast(StoreNotePage.class);
        assertEquals(2, second.currentPage);
        assertEquals(3, second.notes.size());
        assertTrue(second.isLastPage);
        assertEquals("fun/fun21.zip", second.notes.get(0).source);
        assertEquals("fun-fun21", second.notes.get(0).id);
    }

    @Test
    public void stickerDownloadsIsRecordedAndBought() throws Exception {
        StoreSDK sdk = startAndHoldToken();
        DownloadLogic logic = new DownloadLogic();
        final List<List<String>> done = new ArrayList<>();
        logic.addObserver(new DownloadService.OnDwonalodDelegate() {
            @Override
            public void onSuccess(List<String> keys, List<String> paths) {
                done.add(keys);
                done.add(paths);
            }

            @Override
            public void onError(String... keys) {
                fail("download failed: " + Arrays.toString(keys));
            }
        });
        logic.download("hats/crown.zip", "hats-crown");
        await(() -> !done.isEmpty());

        String path = sdk.getEffectFolderPath() + File.separator + "hats/crown.zip";
        assertEquals(Arrays.asList("hats/crown.zip"), done.get(0));
        assertEquals(Arrays.asList(path), done.get(1));
        // The app unzips the package next to it and records where (ContentPresenterImpl).
        File unzipped = new File(sdk.getEffectFolderPath(), "hats/crown");
        ZipUtil.unZipFolder(path, unzipped.getPath());
        assertTrue(new File(unzipped, "crown/config.json").isFile());
        logic.updateJsonContent("hats/crown.zip", "{\"unZipPath\":\"" + unzipped + "/crown\"}");
        assertTrue(logic.isDownload("hats/crown.zip"));
        RecordInfo record = logic.getRecord("hats/crown.zip");
        assertEquals(path, record.localPath);
        assertEquals("hats-crown", record.id);
        assertEquals("{\"unZipPath\":\"" + unzipped + "/crown\"}", record.jsonContent);

        // The download is reported to the store as bought: the note's download count goes up.
        StoreApiLogic api = new StoreApiLogic();
        List<Response> pages = listen(api);
        await(() -> {
            if (pages.isEmpty()) {
                api.getCategoryNote("hats", 1, 20);
                return false;
            }
            StoreNote crown = null;
            for (StoreNote note : pages.remove(0).cast(StoreNotePage.class).notes) {
                crown = "hats-crown".equals(note.id) ? note : crown;
            }
            return crown.downloadNum == 1;
        });
        logic.unObserver(null);
    }

    @Test
    public void missingPackageReportsFailure() throws Exception {
        startAndHoldToken();
        DownloadLogic logic = new DownloadLogic();
        final List<String> failed = new ArrayList<>();
        logic.addObserver(new DownloadService.OnDwonalodDelegate() {
            @Override
            public void onSuccess(List<String> keys, List<String> paths) {
                fail("no such package, yet " + keys);
            }

            @Override
            public void onError(String... keys) {
                failed.addAll(Arrays.asList(keys));
            }
        });
        logic.download("hats/none.zip", "hats-none");
        await(() -> !failed.isEmpty());

        assertEquals(Arrays.asList("hats/none.zip"), failed);
        logic.unObserver(null);
    }

    /** As App.init: sdkInit off the main thread. */
    private StoreSDK startSdk(final String customPath, final String id, final String secret) throws Exception {
        Thread thread = new Thread(() -> StoreSDK.sdkInit(app, customPath, id, secret));
        thread.start();
        thread.join();
        return StoreSDK.getManager();
    }

    private StoreSDK startAndHoldToken() throws Exception {
        StoreSDK sdk = startSdk(null, null, null);
        await(() -> sdk.isRefreshToken());
        return sdk;
    }

    private static List<Response> listen(StoreApiLogic logic) {
        final List<Response> responses = new ArrayList<>();
        logic.setRequestListener(new OnHttpListener() {
            @Override
            public void onResponse(Request request, Response response) {
                responses.add(response);
            }
        });
        return responses;
    }

    /** Runs the main looper until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
