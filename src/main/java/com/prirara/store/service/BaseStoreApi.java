/*
 * Base for store endpoint calls. It builds one HttpClient lazily, sets common headers before each
 * GET or POST, and post-processes every response in onResponse. A successful reply is unwrapped
 * from its code and entities envelope, and some config values are saved to prefs. A code 400 reply
 * triggers a blocking token refresh and a retry of a cloned request while retryCount is under 3.
 * An error 90103 with the expected error text queues the request and starts a one-time certificate
 * download. When that download, request code 10823, completes, the trust managers are rebuilt and
 * the queued requests are re-run.
 */
package com.prirara.store.service;

import android.text.TextUtils;

import com.prirara.http.HttpClient;
import com.prirara.http.header.HttpHeaders;
import com.prirara.http.listener.OnHttpListener;
import com.prirara.http.model.Request;
import com.prirara.http.model.RequestBody;
import com.prirara.http.model.RequestConfig;
import com.prirara.http.model.Response;
import com.prirara.store.database.ConfigPrefs;
import com.prirara.store.sdk.StoreSDK;
import com.prirara.store.util.CollectionUtils;
import com.prirara.store.util.LogUtil2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseStoreApi {
    
    /**
     * Given to the client on each call by prepareHeaders, so setHttpListener takes effect from the
     * next request.
     */
    private OnHttpListener httpListener;
    
    private HttpClient httpClient;
    
    /**
     * Filled from the device locale on first use and then reused for every later request.
     */
    private String language;
    
    final void get(String url,
                            Class<?> targetType,
                            Object... args) {
        // The client is shared across calls, so the listener and headers are set again right
        // before each request.
        prepareHeaders();
        obtainHttpClient().setResponseType(1, targetType);
        obtainHttpClient().get(url, args);
    }
    
    private void prepareHeaders() {
        obtainHttpClient().setListener(httpListener);
        HttpHeaders headers = obtainHttpClient().getHeaders();
        headers.put("Content-Type", "text/xml; charset=UTF-8");
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        
        // Skipped when there is no manager or the token is empty; the request then goes out
        // without a freshly set x-access-token.
        if (StoreSDK.getManager() != null
                && !TextUtils.isEmpty(StoreSDK.getManager().getToken())) {
            headers.put("x-access-token", StoreSDK.getManager().getToken());
        }
        
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }
        
        headers.put("lan", language);
    }
    
    protected HttpHeaders getHeaders() {
        return obtainHttpClient().getHeaders();
    }
    
    final void post(String url,
                             RequestBody params,
                             Class<?> cls) {
        
        if (params == null) {
            // A null body becomes an empty one, which serializes as an empty JSON object.
            params = new RequestBody();
        }
        
        prepareHeaders();
        obtainHttpClient().setResponseType(1, cls);
        obtainHttpClient().request("POST", url, params);
    }
    
    private HttpClient obtainHttpClient() {
        
        // Built once per instance; later calls reuse the same client, its headers, its pending
        // list and its certificate flag.
        if (httpClient == null) {
            httpClient = new HttpClient() {
                // Requests that failed certificate authentication, cloned and held until the
                // certificate download finishes.
                private List<RequestConfig> pendingRequests;
                
                // Ensures the certificate download starts only once per client, even if many
                // requests fail in the meantime.
                private boolean certRequested = false;
                
                @Override
                public void onStart(Request requestBean) {
                }
                
                @Override
                public Response onResponse(RequestConfig requestParams, Response responseBean) throws JSONException {

                    // Only HTTP 200 bodies are unwrapped; other codes go to the certificate branch
                    // or pass through untouched.
                    if (responseBean.responseCode == 200) {

                        // 10823 is the request code set just before the certificate download
                        // below, so this response is that download.
                        if (requestParams.request.requestCode == 10823) {
                            // The path is saved first because getTrustManagers reads it from prefs
                            // before any other source.
                            ConfigPrefs.getInstance().setCrtPath(responseBean.file.getPath());
                            // Trust is rebuilt from the new file before the queued requests are
                            // replayed, so they use it.
                            trustManagers = getTrustManagers();

                            if (!CollectionUtils.isEmpty(pendingRequests)) {
                                for (RequestConfig params : pendingRequests) {
                                    execute(params);
                                }
                                
                                // Cleared after replay so the same requests are not sent again by
                                // a later download.
                                pendingRequests.clear();
                            }

                            //证书下载请求不向应用层返回结果
                            requestParams.listener = null;
                        } else {
                            // The body is an envelope with code, entities and description;
                            // malformed text throws JSONException out of onResponse.
                            JSONObject jsonObject = new JSONObject(responseBean.data);
                            
                            // A body with no code field passes through with its raw data.
                            if (!jsonObject.isNull("code")) {
                                int code = jsonObject.getInt("code");
                                // getString throws when entities is absent, and returns the text
                                // "null" for a JSON null, which is why the error branch compares
                                // against "null".
                                String entities = jsonObject.getString("entities");
                                
                                if (code == 200) {
                                    // The payload replaces the envelope, so downstream parsing
                                    // sees only entities; for example
                                    // {"code":200,"entities":{"id":1}} leaves data as {"id":1}.
                                    responseBean.data = entities == null ? "" : entities;
                                    
                                    // Each optional config key is saved to prefs only when it is
                                    // present and not null.
                                    if (!jsonObject.isNull("endpoint")) {
                                        ConfigPrefs.getInstance().setPkgDomain(jsonObject.getString("endpoint"));
                                        LogUtil2.logError(BaseStoreApi.this.getClass(), "endpoint = " + jsonObject.getString("endpoint"));
                                    }
                                    
                                    if (!jsonObject.isNull("imgBucket")) {
                                        ConfigPrefs.getInstance().setImageBucket(jsonObject.getString("imgBucket"));
                                        LogUtil2.logError(BaseStoreApi.this.getClass(), "imgBucket = " + jsonObject.getString("imgBucket"));
                                    }
                                    
                                    if (!jsonObject.isNull("pkgBucket")) {
                                        ConfigPrefs.getInstance().setZipBucket(jsonObject.getString("pkgBucket"));
                                        LogUtil2.logError(BaseStoreApi.this.getClass(), "pkgBucket = " + jsonObject.getString("pkgBucket"));
                                    }
                                    
                                    //返回200，表明请求已经成功，将重试次数重置为-1
                                    requestParams.retryCount = -1;
                                } else if (code == 400 && requestParams.retryCount < 3){
                                    //返回400，刷新token后重试请求
                                    requestParams.retryCount++;
                                    // Marks this response as failed with the server description,
                                    // whether or not a retry starts below.
                                    responseBean.responseCode = 90001;
                                    responseBean.error = jsonObject.getString("description");
                                    
                                    HttpHeaders headers = obtainHttpClient().getHeaders();
                                    try {
                                        // Blocks this thread until the refresh reports back.
                                        String token = refreshAndGetToken();
                                        if (!TextUtils.isEmpty(token)) {
                                            // Set on the shared headers so the cloned retry
                                            // carries the new token.
                                            headers.put("x-access-token", token);
                                            // retryCount was bumped before cloning, so the clone
                                            // carries it; starting from -1, the condition admits
                                            // counts 0 to 3. Clearing the listener afterwards
                                            // leaves only the retry reporting to the app. With an
                                            // empty token nothing is retried, and this failure is
                                            // returned.
                                            execute((RequestConfig) requestParams.clone());
                                            //重试请求的结果才返回应用层
                                            requestParams.listener = null;
                                        }
                                    } catch (Exception e) {
                                        // An interrupted or failed refresh leaves the listener
                                        // set, so the failure built above reaches the app.
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Any other code, including a 400 once retryCount has reached
                                    // 3, is reported as failure 90001.
                                    responseBean.responseCode = 90001;
                                    responseBean.error = jsonObject.getString("description");
                                    
                                    // A real entities value replaces the description as the error
                                    // text.
                                    if (entities != null && !"null".equalsIgnoreCase(entities)) {
                                        responseBean.error = entities;
                                    }
                                }
                            }
                        }
                        
                    } else if (responseBean.responseCode == 90103
                            && "认证失败".equals(responseBean.error)) { //需要下载证书

                        // The list is created on first need. The request is cloned into it and its
                        // own listener cleared, so the app hears only from the replay.
                        if (pendingRequests == null) {
                            pendingRequests = new ArrayList<>();
                        }
                        
                        pendingRequests.add((RequestConfig) requestParams.clone());
                        
                        //下载.crt证书过程中，不向应用层返回结果
                        requestParams.listener = null;

                        if (StoreSDK.getManager() != null) {
                            String crtFolderPath = StoreSDK.getManager().getCrtFolderPath();
                            // Needs a non-empty certificate folder; certRequested stays true after
                            // the first attempt, so later failures only queue.
                            if (!TextUtils.isEmpty(crtFolderPath) && !certRequested) {
                                certRequested = true; //client本地只下载一次.crt证书
                                // Tags the download with 10823 so that its response takes the
                                // first branch above.
                                setRequestCode(10823);
                                download("https://api.shop.example/cert/star.shop.example.crt", crtFolderPath, "star.shop.example.crt");
                            }
                        }
                    }
                    
                    return responseBean;
                }
                
                @Override
                public void onFinish(Request request, Response response) {
                }
                
                @Override
                protected TrustManager[] getTrustManagers() {
                    // This local shadows the inherited field; null is returned without a manager
                    // or when any step below fails.
                    TrustManager[] trustManagers = null;
                    
                    if (StoreSDK.getManager() == null) {
                        return null;
                    }
                    
                    BufferedInputStream inputStream = null;
                    
                    try {
                        // Source order: the downloaded path from prefs, then the manager's custom
                        // path, then the bundled asset. Each path is used only if its file exists.
                        String crtPath = ConfigPrefs.getInstance().getCrtPath();
                        if (!TextUtils.isEmpty(crtPath) && new File(crtPath).exists()) {
                            inputStream = new BufferedInputStream(new FileInputStream(new File(crtPath)));
                        } else {
                            String crtCustomPath = StoreSDK.getManager().getCrtCustomPath();
                            if (!TextUtils.isEmpty(crtCustomPath) && new File(crtCustomPath).exists()) {
                                inputStream = new BufferedInputStream(new FileInputStream(new File(crtCustomPath)));
                            } else {
                                inputStream = new BufferedInputStream(StoreSDK.getManager().getAppContext().getAssets().open("star.shop.example.crt"));
                            }
                        }

                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                        // Parses one X.509 certificate from the chosen stream.
                        Certificate ca = certificateFactory.generateCertificate(inputStream);

                        // Create a KeyStore containing our trusted CAs
                        String keyStoreType = KeyStore.getDefaultType();
                        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                        // Loading with null creates an empty in-memory store that then holds just
                        // this certificate under the alias ca.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", ca);

                        // Create a TrustManager that trusts the CAs in our KeyStore
                        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
                        // The resulting managers validate against this single certificate instead
                        // of the system store.
                        trustManagerFactory.init(keyStore);
                        trustManagers = trustManagerFactory.getTrustManagers();
                        
                    } catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException e) {
                        e.printStackTrace();
                    } finally {
                        // Closed in finally so the file is released on both success and failure.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                
                    return trustManagers;
                }
            };
        }
        
        return httpClient;
    }
    
    /**
     * Blocks the calling thread until the manager reports refresh success or failure, then returns
     * whatever token it holds.
     */
    private String refreshAndGetToken() throws InterruptedException {
        String token;
        if (StoreSDK.getManager() != null) {
            // A count of one, so either callback releases the wait; the token is read in both
            // cases.
            final CountDownLatch refreshed = new CountDownLatch(1);
            StoreSDK.RefreshTokenDelegate delegate = new StoreSDK.RefreshTokenDelegate() {
                @Override
                public void onSuccess() {
                    refreshed.countDown();
                }

                @Override
                public void onFailure() {
                    refreshed.countDown();
                }
            };
            // The delegate is registered before refreshToken is called, so a fast callback cannot
            // be missed.
            StoreSDK.getManager().addRefreshTokenDelegate(delegate);
            StoreSDK.getManager().refreshToken(StoreSDK.getManager().getRefreshTokenParam());
            //等待token刷新后再读取
            refreshed.await();
            // Unregistered so later refreshes no longer signal this used latch.
            StoreSDK.getManager().unRefreshTokenDelegate(delegate);
            token = StoreSDK.getManager().getToken();
        } else {
            // Without a manager there is no refresh, and the stored auth token is returned.
            token = ConfigPrefs.getInstance().getAuthToken();
        }
        
        return token;
    }

    public void setRequestCode(int requestCode) {
        // The certificate download uses this to stamp itself with 10823.
        obtainHttpClient().setRequestCode(requestCode);
    }
    
    public void setHttpListener(OnHttpListener httpListener) {
        this.httpListener = httpListener;
    }
}
