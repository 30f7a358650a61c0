package com.dorrodex.yunxiaoji.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;

/**
 * Listeners of the answers that the WeChat app sends back through WXEntryActivity (log-in and
 * share). Listeners are kept in a list compared with equals, since the share code registers
 * reflective proxies, and each answer goes to a copy of the list, since listeners remove
 * themselves while they handle it.
 */
public class WxCallbackRegistry {
    public interface WxRespListener {
        void onResp(BaseResp resp);

        /** The answer's error code alone, for listeners that wait for only that (0 is success). */
        default void onCallFinish(int errCode) {
        }
    }

    private static final ArrayList<WxRespListener> listeners = new ArrayList<>();

    public static synchronized void addListener(WxRespListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeListener(WxRespListener listener) {
        listeners.remove(listener);
    }

    public static void register(WxRespListener listener) {
        addListener(listener);
    }

    public static void unregister(WxRespListener listener) {
        removeListener(listener);
    }

    public static void dispatch(BaseResp resp) {
        ArrayList<WxRespListener> copy;
        synchronized (WxCallbackRegistry.class) {
            copy = new ArrayList<>(listeners);
        }
        for (WxRespListener listener : copy) {
            listener.onResp(resp);
            listener.onCallFinish(resp.errCode);
        }
    }
}
