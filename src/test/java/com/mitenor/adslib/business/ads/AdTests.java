package com.mitenor.adslib.business.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitenor.adslib.AdsHost;
import com.mitenor.adslib.business.AdsSdk;
import com.pribelor.elrerix.avatar.mvp.AppConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/**
 * What the ad tests share: the SDK set up as the app sets it up, an activity to show ads in, and
 * the text view that shows a text.
 */
public final class AdTests {

    private AdTests() {
    }

    public static Activity start() {
        StubServers.start();
        AdsHost.connectWifi();
        AdsSdk.init(RuntimeEnvironment.getApplication(), AppConstants.AD_APP_ID, AppConstants.AD_PLACEMENT_ID);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The first text view in the tree that shows text, or null. */
    public static TextView withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
