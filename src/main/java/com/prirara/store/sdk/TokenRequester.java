/*
 * Obtains a device token and then logs in with it, persisting what each answer returns and
 * reporting through a Callback. With no stored device token, requestToken asks for one under
 * request code 2. Once that answer is saved, it calls itself again and now logs in under request
 * code 1, using the mode from the StoreConfig. Failed or unreadable answers go through retry,
 * which repeats the same request until its counter reaches 3 and then reports failure.
 */
package com.prirara.store.sdk;

import android.text.TextUtils;

import com.prirara.http.listener.OnHttpListener;
import com.prirara.http.model.Request;
import com.prirara.http.model.Response;
import com.prirara.store.database.ConfigPrefs;
import com.prirara.store.service.MagicStoreApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TokenRequester implements OnHttpListener {
    /**
     * Starts at 1, so a fresh requester gets two retries (1 to 2, then 2 to 3) before onFailure.
     * After a readable answer it is 0, which allows three.
     */
    private int retryCount = 1;
    private MagicStoreApi api;
    private String appId, appSecret, token;
    private Callback listener;
    private StoreConfig config;

    interface Callback {
        void onToken(String token);

        void onOrgApp(String org, String app);

        void onTokenRefresh(String token);

        void onFailure();
    }

    public TokenRequester(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.token = ConfigPrefs.getInstance().getDeviceToken();
    }

    void requestToken(StoreConfig config) {
        // A null argument means one is built from stored credentials. The chosen config is kept
        // for retries and for the login that follows a token fetch.
        this.config = config == null ? createDefaultConfig() : config;
        // The API object is created once and reused; this requester is its listener, so every
        // answer lands in onResponse.
        if (null == api) {
            api = new MagicStoreApi();
            api.setHttpListener(this);
        }
        if (TextUtils.isEmpty(token)) {
            api.setRequestCode(2);
            api.fetchOAuthToken(appId, appSecret);
        } else {
            api.setRequestCode(1);
            // A type outside the four constants matches no case, so no request is sent and no
            // callback fires.
            switch (this.config.getType()) {
                case StoreConfig.TYPE_UUID:
                    api.loginByUuid(token, this.config.getAppKey(), this.config.getOrgKey());
                    break;
                case StoreConfig.TYPE_AUTO:
                    api.loginAuto(token);
                    break;
                case StoreConfig.TYPE_REGISTER:
                    api.registerAuto(this.config.getId(), this.config.getPassword(),
                            this.config.getOrgKey());
                    break;
                case StoreConfig.TYPE_WITH_ID_PWD:
                    api.loginByEmail(token, this.config.getId(), this.config.getOrgKey());
                    break;
            }
        }
    }

    void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Uses TYPE_UUID when an earlier login answer saved a uid and a raw password; the uid goes
     * into appKey and the raw password into orgKey, which loginByUuid then receives. Otherwise it
     * uses TYPE_AUTO with no credentials.
     */
    StoreConfig createDefaultConfig() {
        final String uid = ConfigPrefs.getInstance().getUid();
        final String rawPwd = ConfigPrefs.getInstance().getRawPassword();
        StoreConfig config;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(rawPwd)) {
            config = new StoreConfig.StoreConfigBuilder()
                    .setType(StoreConfig.TYPE_UUID)
                    .setAppKey(uid)
                    .setOrgKey(rawPwd)
                    .build();
        } else {
            config = new StoreConfig.StoreConfigBuilder()
                    .setType(StoreConfig.TYPE_AUTO)
                    .build();
        }
        return config;
    }

    private void retry() {
        if (retryCount < 3) {
            retryCount++;
            requestToken(this.config);
        } else {
            if (null != listener) {
                listener.onFailure();
            }
        }
    }

    @Override
    public void onResponse(Request request, Response response) {
        if (response.isResponseFail()) {
            if (request.requestCode == 2) {
                // A failed token fetch clears the token, so the retry fetches again rather than
                // logging in.
                token = null;
            }
            retry();
        } else {
            try {
                // The body must be a JSON array whose first object holds token. A missing key or a
                // non-array body throws JSONException and takes the retry path.
                final JSONArray array = new JSONArray(response.data);
                final JSONObject object = array.getJSONObject(0);
                String token = object.getString("token");
                switch (request.requestCode) {
                    case 1: // login response
                        if (array.length() > 0) {
                            ConfigPrefs.getInstance()
                                    .setAuthToken(token);
                            // Credentials are saved only when both keys are present and non-null,
                            // and each only when it is non-empty, so a later default config can
                            // log in by UUID.
                            if (!object.isNull("id") && !object.isNull("rawPasswd")) {
                                final String id = object.optString("id");
                                final String rawPwd = object.optString("rawPasswd");
                                if (!TextUtils.isEmpty(id)) {
                                    ConfigPrefs.getInstance().setUid(id);
                                }
                                if (!TextUtils.isEmpty(rawPwd)) {
                                    ConfigPrefs.getInstance().setRawPassword(rawPwd);
                                }
                            }
                            if (null != listener) {
                                listener.onToken(token);
                            }
                        }
                        break;
                    case 2: // device token response
                        final String org = object.getString("org");
                        final String app = object.getString("app");
                        ConfigPrefs.getInstance().setOrg(org);
                        ConfigPrefs.getInstance().setAppName(app);
                        ConfigPrefs.getInstance().setDeviceToken(token);
                        ConfigPrefs.getInstance().setExpireTime(object.getLong("expireTime"));
                        this.token = token;
                        if (null != listener) {
                            listener.onTokenRefresh(this.token);
                            listener.onOrgApp(org, app);
                        }
                        // Runs the request again now that the token is set, which sends the login
                        // under code 1.
                        requestToken(this.config);
                        break;
                }
                // Reset only once the answer is read, so answers that can't be read use up the
                // retries.
                retryCount = 0;
            } catch (JSONException e) {
                e.printStackTrace();
                retry();
            }
        }

    }
}
