/*
 * Defines the store's account and catalog calls on top of BaseStoreApi. Login, registration and
 * OAuth token calls send JSON bodies by POST, and catalog calls use GET with URL templates and
 * arguments. None of them passes a target class. Results reach the app through the listener set on
 * the base class.
 */
package com.prirara.store.service;

import android.text.TextUtils;

import com.prirara.http.model.RequestBody;

public class MagicStoreApi extends BaseStoreApi {
    
    /**
     * 传入UUID login
     */
	public void loginByUuid(String oauthToken, String uuid, String password) {
        RequestBody params = new RequestBody();

        try {
            // uuid is left out of the body when it is empty.
            if (!TextUtils.isEmpty(uuid)) {
                params.putObject("uuid", uuid);
            }
            params.putObject("passwd", password);

            if (!TextUtils.isEmpty(oauthToken)) {
                // prepareHeaders does not touch x-oauth-token, so the value set here survives
                // until the request is sent.
                getHeaders().put("x-oauth-token", oauthToken);
            }

            // An exception thrown before this line is printed, and no request is sent.
            post("https://api.shop.example/mstore/magician/uuid/login", params, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 传入EMAIL login
     */
	public void loginByEmail(String oauthToken, String email, String password) {
        RequestBody params = new RequestBody();
        params.putObject("email", email);
        params.putObject("passwd", password);

        if (!TextUtils.isEmpty(oauthToken)) {
            getHeaders().put("x-oauth-token", oauthToken);
        }

        // autoRegister=true is part of the URL itself, not of the body.
        post("https://api.shop.example/mstore/magician/email/login?autoRegister=true", params, null);
    }
    
    /**
     * 自动注册帐号
     */
	public void registerAuto(String email, String username, String password) {
		RequestBody params = new RequestBody();
		params.putObject("email", email);
		params.putObject("username", username);
		params.putObject("passwd", password);

		// Same endpoint as loginAuto; this call differs by carrying email, username and password
		// in the body.
		post("https://api.shop.example/mstore/magician/auto", params, null);
	}
    
    /**
     * 自动登录帐号
     */
	public void loginAuto(String oauthToken) {
		RequestBody params = new RequestBody();
		if ( !TextUtils.isEmpty(oauthToken) ) {
			getHeaders().put("x-oauth-token", oauthToken);
		}

		// An empty body serializes as {}, so only the OAuth header, if given, sets this apart from
		// registerAuto.
		post("https://api.shop.example/mstore/magician/auto", params, null);
	}
    
    /**
     * 获取OAuth TOKEN
     */
	public void fetchOAuthToken(String clientId, String clientSecret) {
		RequestBody params = new RequestBody();
		params.putObject("clientId", clientId);
		params.putObject("clientSecret", clientSecret);

        // The URL keeps its trailing slash.
        post("https://api.shop.example/mstore/oauth/token/", params, null);
    }
    
    /**
     * 获取分类树
     */
    public void fetchTree() {
        get("https://api.shop.example/mstore/spine/tree", null, (Object[]) null);
    }
    
    /**
     * 获取分类树详情
     */
    public void fetchStoreTreeDetails() {
        get("https://api.shop.example/mstore/mstore/spine/tree/details", null, (Object[]) null);
    }
    
    /**
     * 分页获取分类内容
     */
    public void fetchCategory(String id, int pageSize, int pageIndex) {
        get("https://api.shop.example/mstore/spine/category/{id}?pageSize={pageSize}&page={page}",
            null,
            id,
            pageSize,
            pageIndex);
    }
    
    /**
     * 获取指定组织和应用的分类树详情
     */
    public void fetchTreeDetails(String org, String app) {
        get("https://api.shop.example/mstore/{org}/{app}/spine/tree/details",
                null,
                org,
                app);
    }
    
    /**
     * 获取完整分类树详情
     */
    public void fetchFullTreeDetails() {
        get("https://api.shop.example/mstore/spine/full-tree/details", null);
    }
    
    /**
     * 获取购买历史
     */
    public void fetchPurchaseHistory(String refId) {
        RequestBody params = new RequestBody();
        // rids holds the single refId passed in.
        params.putObject("rids", refId);
        // rtype is sent as the integer 0.
        params.putInt("rtype", 0);
        
        post("https://api.shop.example/mstore/mstore/history/purchase/", params, null);
    }
}
