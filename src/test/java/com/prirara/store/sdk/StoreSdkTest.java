package com.prirara.store.sdk;

import android.app.Application;
import android.os.Looper;

import com.pribelor.elrerix.avatar.util.StreamUtil;
import com.prirara.http.HttpClient;
import com.prirara.http.listener.OnHttpListener;
import com.prirara.http.model.Request;
import com.prirara.http.model.Response;
import com.prirara.store.bean.RecordInfo;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import stubserver.StoreServer;
import stubserver.StubServers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.pribelor.elrerix.avatar.TestHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store SDK against the stand-in store servers, driven as App.init and the presenters drive
 * it (StoreSDK.sdkInit off the main thread): its start, its error paths (wrong secret, a token
 * answer without a token, an expired token, a certificate the servers don't have, a missing
 * package), a download's purchase report, the records and a download beside a batch; the
 * categories, pages and downloads themselves are HomeActivityTest's store sticker test. A plain
 * Application, so that the tests start the SDK themselves.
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
        // An earlier test class's App start may still be in sdkInit, or may have made its SDK
        // after that test had released: wait for it, then release that SDK, which is not this test's.
        await(() -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals(StoreSDK.class.getName()) && frame.getMethodName().equals("sdkInit")) {
                        return false;
                    }
                }
            }
            return true;
        });
        StoreSDK.release();
        // Each test is a new process for the SDK's singletons, made anew once the earlier tests'
        // requests (HttpClient's pool) have ended: one that ends while no SDK is there makes
        // ConfigPrefs without preferences for good.
        ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(HttpClient.class, "EXECUTOR");
        await(() -> requests.getActiveCount() == 0);
        for (Class<?> type : new Class<?>[]{ConfigPrefs.class, DownloadManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        newRecordCache();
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
        // A note's cover is in the image bucket at that host, also for a domain given with https.
        ConfigPrefs.getInstance().setPkgDomain("https://oss.shop.example");
        StoreNote note = new StoreNote();
        note.cover = "hats/crown.png";
        assertEquals("http://covers.oss.shop.example/hats/crown.png", note.getThumbnail());
        assertEquals(new File(app.getDir("magic", 0).getPath()).getPath(), sdk.getEffectFolderPath());
    }

    @Test
    public void wrongSecretEndsInTokenFailure() throws Exception {
        StoreSDK sdk = startSdk(null, "avatar-camera", "not-the-secret");
        awaitTokenFailure(sdk);

        assertFalse(sdk.isRefreshToken());
        assertTrue(ConfigPrefs.getInstance().getDeviceToken().isEmpty());
    }

    /** The store answers the token calls without a token: the SDK gives up after its retries. */
    @Test
    public void tokenAnswerWithoutTokenEndsInFailure() throws Exception {
        HttpHandler api = hosts().put(StoreServer.API_HOST, exchange -> StubServers.send(exchange, 200,
                "application/json", "{\"code\":200,\"entities\":[],\"description\":\"\"}".getBytes(StandardCharsets.UTF_8)));
        try {
            awaitTokenFailure(startSdk(null, null, null));
        } finally {
            hosts().put(StoreServer.API_HOST, api);
        }
    }

    /** The store has forgotten the token: the request is answered once, with its page, under a new one. */
    @Test
    public void expiredTokenIsRenewedForTheRequest() throws Exception {
        startAndHoldToken();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(StoreServer.class, "ACCESS_TOKENS")).clear();
        StoreApiLogic api = new StoreApiLogic();
        List<Response> pages = listen(api);
        api.getCategoryNote("hats", 1, 20);
        await(() -> !pages.isEmpty());
        ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(HttpClient.class, "EXECUTOR");
        await(() -> requests.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pages.size());
        assertEquals(3, pages.get(0).cast(StoreNotePage.class).notes.size());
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
        HttpHandler api = hosts().get(StoreServer.API_HOST);
        List<Boolean> overTls = new ArrayList<>();
        hosts().put(StoreServer.API_HOST, exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/cert/")) {
                overTls.add(exchange instanceof HttpsExchange);
            }
            api.handle(exchange);
        });
        StoreSDK sdk = startSdk(other.getPath(), null, null);
        await(() -> sdk.isRefreshToken());
        hosts().put(StoreServer.API_HOST, api);

        assertEquals(Arrays.asList(true), overTls);
        File crt = new File(sdk.getCrtFolderPath(), "star.shop.example.crt");
        assertEquals(crt.getPath(), ConfigPrefs.getInstance().getCrtPath());
        try (InputStream asset = app.getAssets().open("star.shop.example.crt")) {
            assertArrayEquals(StreamUtil.readBytes(asset), Files.readAllBytes(crt.toPath()));
        }
    }

    /**
     * A download is reported to the store as bought: the note's download count goes up. (The
     * download, its record and its unzipping are HomeActivityTest's store sticker test.)
     */
    @Test
    public void downloadIsReportedAsBought() throws Exception {
        startAndHoldToken();
        DownloadLogic logic = new DownloadLogic();
        final List<List<String>> done = downloads(logic);
        logic.download("hats/crown.zip", "hats-crown");
        await(() -> !done.isEmpty());

        StoreApiLogic api = new StoreApiLogic();
        List<Response> pages = listen(api);
        // The report may reach the store after a page's request: one request at a time, the next
        // once the answer has come, until the note counts it.
        api.getCategoryNote("hats", 1, 20);
        await(() -> {
            if (pages.isEmpty()) {
                return false;
            }
            StoreNote crown = null;
            for (StoreNote note : pages.remove(0).cast(StoreNotePage.class).notes) {
                crown = "hats-crown".equals(note.id) ? note : crown;
            }
            if (crown.downloadNum == 1) {
                return true;
            }
            api.getCategoryNote("hats", 1, 20);
            return false;
        });
        logic.unObserver(null);
    }

    @Test
    public void missingPackageReportsFailure() throws Exception {
        startAndHoldToken();
        DownloadLogic logic = new DownloadLogic();
        final List<String> failed = new ArrayList<>();
        logic.addObserver(new DownloadService.OnDownloadDelegate() {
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
        // A call after unObserver is dropped, not waited for.
        Thread late = new Thread(() -> logic.deleteDownloadRecord("hats/none.zip"));
        late.setDaemon(true);
        late.start();
        late.join(5000);
        assertFalse(late.isAlive());
    }

    /** A download in a later run of the app: the earlier run's record is still listed. */
    @Test
    public void earlierRecordIsListedBesideANewOne() throws Exception {
        startAndHoldToken();
        DownloadLogic logic = new DownloadLogic();
        logic.download("masks/cat.zip", "masks-cat");
        await(() -> logic.getRecord("masks/cat.zip") != null && logic.getRecord("masks/cat.zip").localPath != null);
        newRecordCache();
        logic.download("hats/none.zip", "hats-none");
        await(() -> logic.isDownload("hats/none.zip"));

        List<String> keys = new ArrayList<>();
        for (RecordInfo record : logic.getDownloadRecord()) {
            keys.add(record.objectKey);
        }
        assertEquals(Arrays.asList("masks/cat.zip"), keys);
        logic.unObserver(null);
    }

    /** A single download started beside a batch is fetched once. */
    @Test
    public void downloadBesideABatchIsFetchedOnce() throws Exception {
        startAndHoldToken();
        HttpHandler oss = hosts().get("oss.shop.example");
        CountDownLatch batchDone = new CountDownLatch(1);
        AtomicInteger foxFetches = new AtomicInteger();
        hosts().put("oss.shop.example", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("masks/fox.zip")) {
                foxFetches.incrementAndGet();
                try {
                    batchDone.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            oss.handle(exchange);
        });
        DownloadLogic logic = new DownloadLogic();
        final List<List<String>> done = downloads(logic);
        logic.download("masks/fox.zip", "masks-fox");
        logic.download(Arrays.asList("hats/cap.zip", "hats/party.zip"), Arrays.asList("hats-cap", "hats-party"), null);
        await(() -> done.size() == 1);
        batchDone.countDown();
        await(() -> done.size() == 2);
        hosts().put("oss.shop.example", oss);

        assertEquals(Arrays.asList(Arrays.asList("hats/cap.zip", "hats/party.zip"), Arrays.asList("masks/fox.zip")), done);
        assertEquals(1, foxFetches.get());
        logic.unObserver(null);
    }

    private static void awaitTokenFailure(StoreSDK sdk) throws Exception {
        final boolean[] failed = {false};
        sdk.addRefreshTokenDelegate(new StoreSDK.RefreshTokenDelegate() {
            @Override
            public void onSuccess() {
                fail("a token");
            }

            @Override
            public void onFailure() {
                failed[0] = true;
            }
        });
        await(() -> failed[0]);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> hosts() {
        return (Map<String, HttpHandler>) ReflectionHelpers.getStaticField(StubServers.class, "HOSTS");
    }

    /** The records' cache of a new process: none yet. */
    private static void newRecordCache() throws Exception {
        ReflectionHelpers.setStaticField(Class.forName("com.prirara.store.database.RecordQueries"), "cache", null);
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

    /** The keys of each download that the logic reports done; a failure fails the test. */
    private static List<List<String>> downloads(DownloadLogic logic) {
        final List<List<String>> done = new ArrayList<>();
        logic.addObserver(new DownloadService.OnDownloadDelegate() {
            @Override
            public void onSuccess(List<String> keys, List<String> paths) {
                done.add(keys);
            }

            @Override
            public void onError(String... keys) {
                fail("download failed: " + Arrays.toString(keys));
            }
        });
        return done;
    }
}
