/*
 * Wraps MagicStoreApi for store login and category-tree requests. Each fetch method first tags the
 * shared api with a request code. onResponse uses that code to parse the body into categories or a
 * note page, then passes the request and response on to the listener set by setRequestListener.
 * The login methods build a StoreConfig for one of three login types and hand it to StoreSDK's
 * token refresh. They do nothing before StoreSDK is initialized.
 */
package com.prirara.store.sdk;

import android.text.TextUtils;

import com.prirara.http.listener.OnHttpListener;
import com.prirara.http.model.Request;
import com.prirara.http.model.Response;
import com.prirara.store.parser.StoreJsonParser;
import com.prirara.store.service.MagicStoreApi;

public class StoreApiLogic implements OnHttpListener {

    /**
     * onResponse picks the parser by request.requestCode, matched against these constants. The
     * four root-tree codes share one parser; the category code uses the page parser.
     */
    public static final int HTTP_CODE_CATEGORY_NOTE = 1;
    public static final int HTTP_CODE_ROOT_CATEGORY = -1;
    public static final int HTTP_CODE_COMPANY_ROOT_CATEGORY = 3;
    public static final int HTTP_CODE_FULL_ROOT_CATEGORY = 4;
    public static final int HTTP_CODE_PUBLIC_ROOT_CATEGORY = 5;
    private MagicStoreApi mApi;
    private OnHttpListener mListener;

    public StoreApiLogic() {
        mApi = new MagicStoreApi();
        // This object is the api's listener, so every response passes through onResponse before
        // reaching mListener.
        mApi.setHttpListener(this);
    }

    public void loginByEmail(String id, String org) {
        if (StoreSDK.getManager() != null) {
            StoreConfig config = new StoreConfig.StoreConfigBuilder().setType(
                    StoreConfig.TYPE_WITH_ID_PWD).setId(id).setOrgKey(org)
                    .build();
            StoreSDK.getManager().refreshToken(config);
        }
    }

    public void loginByMyself(String appName, String password, String org) {
        if (StoreSDK.getManager() != null) {
            StoreConfig config = new StoreConfig.StoreConfigBuilder().setType(
                    StoreConfig.TYPE_REGISTER).setId(appName)
                    .setPassword(password).setOrgKey(org).build();
            StoreSDK.getManager().refreshToken(config);
        }
    }

    public void loginByUUID(String uuid, String org) {
        if (StoreSDK.getManager() != null) {
            StoreConfig config = new StoreConfig.StoreConfigBuilder().setType(
                    StoreConfig.TYPE_UUID).setAppKey(uuid)
                    .setOrgKey(org).build();
            StoreSDK.getManager().refreshToken(config);
        }
    }

    public void getRootNote() {
        mApi.setRequestCode(HTTP_CODE_ROOT_CATEGORY);
        mApi.fetchTree();
    }

    public void getPublicRootNote() {
        mApi.setRequestCode(HTTP_CODE_PUBLIC_ROOT_CATEGORY);
        mApi.fetchStoreTreeDetails();
    }

    public void getCompanyRootNote() {
        mApi.setRequestCode(HTTP_CODE_COMPANY_ROOT_CATEGORY);
        // Needs an initialized StoreSDK, unlike the login methods. The names fall back to
        // ConfigPrefs when they have not been set by a token callback.
        String appName = StoreSDK.getManager().getAppName();
        String orgName = StoreSDK.getManager().getOrgName();
        mApi.fetchTreeDetails(orgName, appName);
    }

    public void getFullRootNote() {
        if (mApi != null) {
            mApi.setRequestCode(HTTP_CODE_FULL_ROOT_CATEGORY);
            mApi.fetchFullTreeDetails();
        }
    }

    public void getCategoryNote(String cid, int page, int pageSize) {
        mApi.setRequestCode(HTTP_CODE_CATEGORY_NOTE);
        // fetchCategory takes pageSize before page, the reverse of this method's parameter order.
        mApi.fetchCategory(cid, pageSize, page);
    }

    public void setRequestListener(OnHttpListener requestListener) {
        this.mListener = requestListener;
    }

    @Override
    public void onResponse(Request request, Response response) {
        // Parsing happens only for an OK response with a non-empty body. Otherwise, or for an
        // unknown request code, targetData is left as is and the listener is still called.
        if (response.isResponseOK() && !TextUtils.isEmpty(response.data)) {
            switch (request.requestCode) {
                case HTTP_CODE_ROOT_CATEGORY:
                case HTTP_CODE_COMPANY_ROOT_CATEGORY:
                case HTTP_CODE_FULL_ROOT_CATEGORY:
                case HTTP_CODE_PUBLIC_ROOT_CATEGORY:
                    response.targetData = StoreJsonParser
                            .parseCategories(response.data);
                    break;

                case HTTP_CODE_CATEGORY_NOTE:
                    response.targetData = StoreJsonParser
                            .parseNotePage(response.data);
                    break;
            }
        }
        // The URL and raw body are cleared before forwarding, so the listener sees only targetData
        // and the status.
        if (request != null) {
            request.requestUrl = null;
        }
        response.data = null;

        if (mListener != null) {
            mListener.onResponse(request, response);
        }
    }
}
