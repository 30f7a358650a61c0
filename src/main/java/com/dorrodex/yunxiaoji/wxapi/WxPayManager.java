package com.dorrodex.yunxiaoji.wxapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Listeners of WeChat Pay results, which the WeChat app sends back through WXPayEntryActivity.
 * Each result goes to a copy of the list on the main thread, since listeners touch views.
 */
public class WxPayManager {
    public interface WxPayCallback {
        /** errCode 0 when the WeChat app reports the payment done, -2 when the user cancelled. */
        void onPayResult(int errCode);
    }

    private static final ArrayList<WxPayCallback> callbacks = new ArrayList<>();

    public static synchronized void addCallback(WxPayCallback callback) {
        callbacks.add(callback);
    }

    public static synchronized void removeCallback(WxPayCallback callback) {
        callbacks.remove(callback);
    }

    public static void dispatch(final int errCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<WxPayCallback> copy;
                synchronized (WxPayManager.class) {
                    copy = new ArrayList<>(callbacks);
                }
                for (WxPayCallback callback : copy) {
                    callback.onPayResult(errCode);
                }
            }
        });
    }
}
