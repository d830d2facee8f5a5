package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Umeng's share API (com.umeng.socialize.UMShareAPI), which is not served: one
 * instance bound to the application context. It keeps the shares that wait for their client
 * app's answer and reports that answer to their listener.
 */
public class UMShareAPI {

    private static UMShareAPI instance;

    private final Context context;
    private final Map<Integer, Object[]> pendingShares = new HashMap<>();

    private UMShareAPI(Context context) {
        this.context = context;
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context.getApplicationContext());
        }
        return instance;
    }

    synchronized void addPending(SHARE_MEDIA platform, UMShareListener listener) {
        pendingShares.put(platform.getRequestCode(), new Object[]{platform, listener});
    }

    /**
     * RESULT_OK is a done share, RESULT_CANCELED a cancelled one, any other code an error.
     * Results of no waiting share are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] pending;
        synchronized (this) {
            pending = pendingShares.remove(requestCode);
        }
        if (pending == null) {
            return;
        }
        SHARE_MEDIA platform = (SHARE_MEDIA) pending[0];
        UMShareListener listener = (UMShareListener) pending[1];
        if (resultCode == Activity.RESULT_OK) {
            listener.onResult(platform);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel(platform);
        } else {
            listener.onError(platform, new Exception("share failed: " + resultCode));
        }
    }
}
