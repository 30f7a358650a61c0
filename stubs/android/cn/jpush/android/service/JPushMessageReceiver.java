package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the JPush SDK's message receiver, which the app subclasses and declares (push
 * delivery is a service that is not rebuilt here). The app's subclass overrides nothing, so the
 * SDK's broadcasts are taken and dropped.
 */
public class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
