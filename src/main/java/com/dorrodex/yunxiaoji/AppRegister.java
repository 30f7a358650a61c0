/*
 * When any broadcast arrives, this registers the app with the WeChat SDK, using the app id from
 * AppConstants.
 */
package com.dorrodex.yunxiaoji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        //将该app注册到微信
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, null, false);
        wxApi.registerApp(AppConstants.WECHAT_APP_ID);
    }
}
