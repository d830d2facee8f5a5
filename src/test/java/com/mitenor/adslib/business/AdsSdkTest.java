/*
 * Checks the SDK's entry point and its install tracking against the local ad servers started
 * before each test. init must store the aid and register the install monitor for package-added
 * broadcasts, and a null aid must throw and store nothing. The install test saves two install
 * records and then sends a package-added broadcast for one of them. It counts the server log
 * before the broadcast and compares only the lines after that mark. For that package it expects
 * both a stat POST and the ad's install-complete GET, and the other record must stay stored.
 */
package com.mitenor.adslib.business;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.mitenor.adslib.AdsHost;
import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;
import com.mitenor.adslib.business.click.ClickEventHandler;
import com.mitenor.adslib.business.error.AdsConfigException;
import com.mitenor.adslib.business.install.AppInstallStore;
import com.mitenor.adslib.business.monitor.PackageInstallMonitor;
import com.pribelor.elrerix.avatar.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsSdkTest {

    private Application app;

    /**
     * Servers start before the application is fetched so every test's requests find them.
     */
    @Before
    public void setUp() {
        StubServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initStoresTheAidAndWatchesInstalls() {
        AdsSdk.init(app, "aid-test", "460001234567890");

        assertEquals("aid-test", AdIdStore.getAid(app));
        // Any one registration of the monitor singleton whose filter has ACTION_PACKAGE_ADDED is
        // enough; |= keeps a match once found.
        boolean watching = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            watching |= receiver == PackageInstallMonitor.getInstance()
                    && wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED);
        }
        assertTrue("the install monitor listens for installs", watching);
    }

    @Test
    public void initWithoutAidThrowsAndStoresNothing() {
        try {
            AdsSdk.init(app, null, "460001234567890");
            fail("no aid was taken");
        } catch (AdsConfigException expected) {
            // The exception text is part of what is checked, so a change to its wording breaks
            // this test.
            assertTrue(expected.getMessage().contains("null or invalid"));
        }
        // Checked after the throw: init must fail before it writes the aid.
        assertNull(AdIdStore.getAid(app));
    }

    @Test
    public void installedPackageIsReportedAndItsRecordRemoved() throws Exception {
        AdsSdk.init(app, "aid-test", "460001234567890");
        // One ad whose install_complete_url maps TIME_S to the placeholder __T__, so the GET sent
        // on install carries a time in place of __T__.
        AdBean bean = AdBean.parseBeans("{\"res\":\"1\",\"ads\":[{\"interaction_type\":2,\"title\":\"t\","
                + "\"image_url\":\"\",\"width\":640,\"height\":100,"
                + "\"click_url\":{\"url\":\"http://api.adnetwork.example/ads/page_1.html\"},"
                + "\"install_complete_url\":[{\"url\":\"http://api.adnetwork.example/track/install_complete?ad=t&t=__T__\","
                + "\"replace\":{\"TIME_S\":\"__T__\"}}]}]}").get(0);
        AdBean.Coordinate coordinate = AdBean.Coordinate.createInvalid();
        ClickEventHandler.saveInstallRecord(3, app, bean, "com.example.first", coordinate);
        ClickEventHandler.saveInstallRecord(3, app, bean, "com.example.second", coordinate);
        // Taken after the records are saved, so only requests caused by the broadcast count.
        final int mark = AdsHost.lines().size();

        // Only the second package is installed; the first record must survive.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.second")));

        // Reporting runs off the test thread, so both requests are polled for rather than read at
        // once.
        TestHost.await(() -> AdsHost.since(mark, "POST https://api.adnetwork.example/v2/stat").size() == 1
                && AdsHost.since(mark, "GET /track/install_complete").size() == 1);
        assertEquals("GET /track/install_complete?ad=t&t=" + coordinate.timeMillis,
                AdsHost.since(mark, "GET /track/install_complete").get(0));
        String stat = AdsHost.since(mark, "POST https://api.adnetwork.example/v2/stat").get(0);
        // Stat fields checked one by one, since their order in the body is not fixed here.
        assertTrue(stat, stat.contains("event=install_complete") && stat.contains("pkg=com.example.second")
                && stat.contains("aid=aid-test") && stat.contains("action_type=301"));
        // The reported record is removed and the other one stays, leaving exactly the first
        // package.
        List<AppInstallStore.AppInstallRecord> left = AppInstallStore.loadAll(app);
        assertEquals(1, left.size());
        assertEquals("com.example.first", left.get(0).pkg);
    }
}
