package com.mitenor.adslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The test host of the ad library: what the ad server stand-in took (its GET /log) and a connected
 * Wi-Fi network.
 */
public final class AdsHost {

    private AdsHost() {
    }

    /**
     * Robolectric's default network is a connected one without a type name, which a device never
     * reports and DeviceInfoUtil.getNetworkType can't take: the tests run on a Wi-Fi network.
     */
    public static void connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** The requests the ad server took so far, oldest first. */
    public static List<String> lines() throws Exception {
        StubServers.start();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://api.adnetwork.example/log").openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String text = out.toString("UTF-8");
            return text.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(text.split("\n")));
        }
    }

    /** The requests taken since the first {@code from} of them that start with the prefix. */
    public static List<String> since(int from, String prefix) throws Exception {
        List<String> all = lines();
        List<String> found = new ArrayList<>();
        for (String line : all.subList(Math.min(from, all.size()), all.size())) {
            if (line.startsWith(prefix)) {
                found.add(line);
            }
        }
        return found;
    }
}
