/*
 * Checks SelfBrowser against the stub servers in three cases. The first is a download from its
 * page that ends in an install intent, tracking requests and a stored install record. The second
 * is a link to an app that is not installed, and the third an ad whose page url cannot be made.
 * Each test starts the browser the way the app does, through launchWithUrl, then takes the started
 * intent from the shadow application and builds it into an activity with Robolectric.
 */
package com.mitenor.adslib.business.browser;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.mitenor.adslib.AdsHost;
import com.mitenor.adslib.business.AdsSdk;
import com.mitenor.adslib.business.ads.common_ad.AdRequester;
import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;
import com.mitenor.adslib.business.ads.common_ad.listener.AbstractAdListener;
import com.mitenor.adslib.business.install.AppInstallStore;
import com.pribelor.elrerix.avatar.TestHost;
import com.pribelor.elrerix.avatar.util.StreamUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelfBrowserTest {

    @Test
    public void downloadLinkDownloadsTheAppAndHandsItToTheInstaller() throws Exception {
        // The servers and wifi are set up before the SDK is initialised and the banner is
        // requested.
        StubServers.start();
        AdsHost.connectWifi();
        Application app = RuntimeEnvironment.getApplication();
        AdsSdk.init(app, "aid-test", "460001234567890");
        // the banner's first ad from the ad server, as a banner click opens it
        final List<AdBean> ads = new ArrayList<>();
        // The result may arrive on another thread; the await below runs the main looper until the
        // list fills, and any failure ends the test with the server's message.
        AdRequester.loadBanner(app, "aid-test", "1055", new AbstractAdListener() {
            @Override
            public void onSuccess(int requestId, Object result) {
                ads.addAll((List<AdBean>) result);
            }

            @Override
            public void onFailure(int requestId, Throwable t, int errorNo, String strMsg) {
                throw new AssertionError(strMsg);
            }
        });
        TestHost.await(() -> !ads.isEmpty());
        SelfBrowser.launchWithUrl(app, 3, "http://api.adnetwork.example/ads/page_1.html", ads.get(0));
        Intent launch = shadowOf(app).getNextStartedActivity();
        SelfBrowser browser = Robolectric.buildActivity(SelfBrowser.class, launch).setup().get();
        // The WebView is the second child of the content view's first child, and the casts fail if
        // that layout changes.
        BrowserWebView webView = (BrowserWebView) ((android.view.ViewGroup) ((android.view.ViewGroup)
                browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Counts the server log lines so far, so since(mark, ...) later counts only requests made
        // after the download starts.
        final int mark = AdsHost.lines().size();

        // the page's link to the app, as the WebView hands a download over
        webView.onDownloadStart("http://api.adnetwork.example/ads/app_1.apk", "ua", "",
                "application/vnd.android.package-archive", 558);

        // The browser finishes itself once it has handed the file to the installer.
        TestHost.await(browser::isFinishing);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed over as a file provider Uri under download/, not as a file path, which
        // is why the read permission flag is checked next.
        assertEquals(Uri.parse("content://com.pribelor.elrerix.avatar.fileprovider/download/app_1.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the installer reads the app through the Uri it is handed
        assertArrayEquals(Files.readAllBytes(new File(StubServers.DATA, "ads/app_1.apk").toPath()),
                StreamUtil.readBytes(app.getContentResolver().openInputStream(install.getData())));

        // Waits for three tracking calls in all: download start, download complete and install
        // start, once each and all for ad 1.
        TestHost.await(() -> AdsHost.since(mark, "GET /track/").size() == 3);
        assertEquals("GET /track/download_start?ad=1", AdsHost.since(mark, "GET /track/download_start").get(0));
        assertEquals(1, AdsHost.since(mark, "GET /track/download_complete?ad=1").size());
        assertEquals(1, AdsHost.since(mark, "GET /track/install_start?ad=1").size());
        List<AppInstallStore.AppInstallRecord> records = AppInstallStore.loadAll(app);
        assertEquals(1, records.size());
        assertEquals("com.adnetwork.example.one", records.get(0).pkg);
        // The install-complete url is stored with the package name; it is not among the three
        // requests made so far.
        assertEquals("http://api.adnetwork.example/track/install_complete?ad=1", records.get(0).replaceUrlList.get(0).url);
    }

    /** A page's link to an app that isn't installed (weixin:): the browser keeps its page, not an error page. */
    @Test
    public void aLinkToAnAppNotInstalledKeepsThePage() {
        AdBean ad = new AdBean();
        ad.clickUrl = new AdBean.ReplaceUrlBean();
        ad.clickUrl.url = "http://api.adnetwork.example/ads/page_1.html";
        Application app = RuntimeEnvironment.getApplication();
        // A null url leaves the page to come from the ad's click url.
        SelfBrowser.launchWithUrl(app, 3, null, ad);
        SelfBrowser browser = Robolectric.buildActivity(SelfBrowser.class, shadowOf(app).getNextStartedActivity()).setup().get();
        android.webkit.WebView webView = TestHost.find(browser.findViewById(android.R.id.content), android.webkit.WebView.class);
        // Makes starting an activity that nothing resolves throw, as on a device, so the weixin
        // link's failure has to be handled inside the browser for this test to pass.
        shadowOf(app).checkActivities(true);
        // A true result means the browser handled the link itself, and the WebView did not load
        // it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://dl/business"));
    }

    /** A click url that can't be filled in is an error that shows, not a browser that quietly closes. */
    @Test(expected = NullPointerException.class)
    public void anAdWhosePageCantBeMadeFailsOpenly() {
        AdBean ad = new AdBean();
        ad.clickUrl = new AdBean.ReplaceUrlBean();
        // Only dxAbsolute is set and url stays unset, so no page url can be filled in.
        ad.clickUrl.dxAbsolute = "__DX_A__";
        Application app = RuntimeEnvironment.getApplication();
        SelfBrowser.launchWithUrl(app, 3, null, ad);
        // Building the activity is where the expected NullPointerException must come from.
        Robolectric.buildActivity(SelfBrowser.class, shadowOf(app).getNextStartedActivity()).setup();
    }
}
