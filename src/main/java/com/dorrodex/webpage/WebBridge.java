package com.dorrodex.webpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins a web page and the app: the page's load events go to a PageLoadListener, and the
 * messages that the page's script posts through the interface object ({"action", "data",
 * "callbackId"}) go to a JsMessageListener on the main thread.
 */
public class WebBridge {
    public interface JsMessageListener {
        void onMessage(String action, JSONObject data, String callbackId);
    }

    public interface PageLoadListener {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onReceivedError(String url);

        void onReceivedTitle(String title);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private JsMessageListener messageListener;
    private PageLoadListener pageLoadListener;

    public WebBridge(Context context, WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (pageLoadListener != null) pageLoadListener.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageLoadListener != null) {
                    pageLoadListener.onPageFinished(url);
                    pageLoadListener.onReceivedTitle(view.getTitle());
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (pageLoadListener != null && request.isForMainFrame()) {
                    pageLoadListener.onReceivedError(request.getUrl().toString());
                }
            }
        });
    }

    public void setMessageListener(JsMessageListener listener) {
        messageListener = listener;
    }

    public void setPageLoadListener(PageLoadListener listener) {
        pageLoadListener = listener;
    }

    /** Stops the page's messages and load events reaching the app. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        messageListener = null;
        pageLoadListener = null;
    }

    /** Called by the page's script, on a background thread of the WebView. */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            final JSONObject json = new JSONObject(message);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (messageListener != null) {
                        messageListener.onMessage(json.optString("action"), json.optJSONObject("data"),
                                json.optString("callbackId", null));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
