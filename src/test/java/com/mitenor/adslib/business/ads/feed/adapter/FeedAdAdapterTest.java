/*
 * Checks that the feed adapter binds each item's texts into a row, reuses a row it is given, and
 * reports failed icon loads. Two items point at icons on a host that cannot be reached. The
 * adapter's row count must follow the item array, and each row shows its title, text and a
 * download label with the row's position. The adapter is expected to report both icon failures to
 * its listener, the first with code 5008.
 */
package com.mitenor.adslib.business.ads.feed.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.mitenor.adslib.business.ads.AdTests;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.feed.listener.FeedAdListener;
import com.mitenor.adslib.business.ads.feed.model.AdItem;
import com.pribelor.elrerix.avatar.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedAdAdapterTest {

    @Test
    public void showsItsItemsAndReusesRows() throws Exception {
        Activity activity = AdTests.start();
        final List<AdError> errors = new ArrayList<>();
        // Icons on an unknown host, so both fetches must fail and each reaches onError.
        FeedAdAdapter adapter = new FeedAdAdapter(new AdItem[]{
                new AdItem("http://unknown.host.example/a.png", "Camera", "Shoot and share", ""),
                new AdItem("http://unknown.host.example/b.png", "Puzzle", "Tiles for everyone", "")});
        adapter.setListener(new FeedAdListener() {
            public void onAdLoaded() {
            }

            public void onAdShown() {
            }

            public void onAdClicked() {
            }

            public void onAdClosed() {
            }

            public void onError(AdError error) {
                errors.add(error);
            }
        });
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // Two items in the array give two rows.
        assertEquals(2, list.getCount());

        View row = adapter.getView(0, null, list);
        // The third text ends with the row's position, 0 here.
        assertEquals(Arrays.asList("Camera", "Shoot and share", "下载0"), TestHost.texts(row));
        // A non-null convertView comes back as the same view, rebound with item 1, whose label
        // then ends with 1.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals(Arrays.asList("Puzzle", "Tiles for everyone", "下载1"), TestHost.texts(row));

        // An icon that can't be fetched reaches the listener as 5008.
        TestHost.await(() -> errors.size() == 2);
        assertEquals(5008, errors.get(0).getCode());
    }
}
