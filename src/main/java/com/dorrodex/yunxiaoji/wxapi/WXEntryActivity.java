/*
 * Hands each incoming intent to the WeChat SDK, which calls back onReq or onResp on this activity.
 * Answers go to WxCallbackRegistry, requests from WeChat close the activity unanswered, and an
 * intent the SDK does not handle closes it at once.
 */
package com.dorrodex.yunxiaoji.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrodex.yunxiaoji.AppConstants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity through which the WeChat app answers log-in and share requests; each answer goes
 * to WxCallbackRegistry, then the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see it rather than the one that
        // started the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (!WXAPIFactory.createWXAPI(this, AppConstants.WECHAT_APP_ID, false).handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WxCallbackRegistry.dispatch(resp);
        finish();
    }
}
