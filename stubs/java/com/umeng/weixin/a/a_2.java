package com.umeng.weixin.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for Umeng's WeChat callback activity (the letter-named com.umeng.weixin.a.a_2), which
 * is not served. WeChat starts it with its answer (the error code extra, 0 done, -2 cancelled);
 * it hands the answer to the waiting WeChat share and closes.
 */
public class a_2 extends Activity {

    public static final String EXTRA_ERR_CODE = "errCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        int errCode = intent != null ? intent.getIntExtra(EXTRA_ERR_CODE, 0) : 0;
        int resultCode = errCode == 0 ? RESULT_OK : errCode == -2 ? RESULT_CANCELED : RESULT_FIRST_USER;
        UMShareAPI api = UMShareAPI.get(this);
        api.onActivityResult(SHARE_MEDIA.WEIXIN.getRequestCode(), resultCode, intent);
        api.onActivityResult(SHARE_MEDIA.WEIXIN_CIRCLE.getRequestCode(), resultCode, intent);
        finish();
    }
}
