/*
 * A WebView subclass that sets itself up when constructed. It turns on JavaScript, DOM storage,
 * geolocation and database storage, sets a custom user agent, and exposes a WebBridge to page
 * script under the name "wst". Page-load events from the bridge are passed on to one optional
 * listener. Title events reach that same listener through the chrome client instead. JavaScript
 * alert and confirm calls appear as native dialogs, and downloads are handed to another app.
 * release tears down the bridge and then the view, and the view must not be used after it.
 */
package com.dorrodex.webpage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorrodex.utils.AppUtils;

import org.json.JSONObject;

public class WebPageView extends WebView {
    /**
     * Created in initSettings, which the only constructor calls, so it is set for the whole life
     * of the view.
     */
    private WebBridge webBridge;

    /**
     * Handed to the bridge through setMessageListener in initSettings, with an empty handler body.
     */
    private WebBridge.JsMessageListener messageListener = new WebBridge.JsMessageListener() {
        @Override
        public void onMessage(String action, JSONObject data, String callbackId) {
        }
    };

    /**
     * May be null; every forward checks it first.
     */
    private WebBridge.PageLoadListener pageLoadListener;

    /**
     * Runs once from the constructor, so all settings are in place before any page loads; getDir
     * creates each app-private directory if it does not yet exist.
     */
    @SuppressLint("JavascriptInterface")
    private void initSettings(Context context) {
        String cacheDirPath = context.getDir("webcache",
                Context.MODE_PRIVATE).getPath();

        getSettings().setAllowFileAccess(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setGeolocationEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Replaces the whole default user agent rather than appending to it, so a server sees only
        // this prefix plus the version name, e.g. "STDC-ANDR ver:1.2.0".
        getSettings().setUserAgentString("STDC-ANDR ver:" + AppUtils.getVersionName(getContext()));

        String databaseDirPath = context.getDir("webdatabase", Context.MODE_PRIVATE)
                .getPath();
        getSettings().setDatabasePath(databaseDirPath);
        getSettings().setDatabaseEnabled(true);
        getSettings().setSaveFormData(true);
        getSettings().setSavePassword(true);

        requestFocus();

        webBridge = new WebBridge(context, this);
        webBridge.setMessageListener(messageListener);
        // The wrapper reads pageLoadListener at each event instead of capturing it here, so a
        // listener set or replaced later through setOnPageLoadListener still takes effect.
        webBridge.setPageLoadListener(new WebBridge.PageLoadListener() {
            @Override
            public void onPageStarted(String url) {
                if(pageLoadListener != null) pageLoadListener.onPageStarted(url);
            }

            @Override
            public void onPageFinished(String url) {
                if(pageLoadListener != null) pageLoadListener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(String url) {
                if(pageLoadListener != null) pageLoadListener.onReceivedError(url);
            }

            // Ignored here because AlertChromeClient.onReceivedTitle forwards titles, so each
            // title reaches the outer listener from one place only.
            @Override
            public void onReceivedTitle(String title) {
            }
        });

        // Page script sees the bridge as the global object "wst"; an interface added this way is
        // available from the next page load onward.
        addJavascriptInterface(webBridge, "wst");
        setVerticalScrollBarEnabled(false);
        setWebChromeClient(new AlertChromeClient());
        // Downloads are not saved in-app: the URL goes out as an ACTION_VIEW intent, and the other
        // arguments are ignored. If no app can take it, the exception is swallowed and nothing
        // happens.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // 没有可处理该链接的应用，忽略
                }
            }
        });
    }

    /**
     * The bridge is destroyed first, then loading stops and the WebView is destroyed; any call on
     * this view after that is invalid.
     */
    public void release() {
        webBridge.destroy();
        stopLoading();
        destroyDrawingCache();
        destroy();
    }

    /**
     * 判断是否可返回，可返回则返回上一页
     * @return true：已返回、处理
     *         false：未做处理
     */
    public boolean goBackIfPossible() {
        if(canGoBack()) {
            goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 页面响应结束时回调，当前不做处理
     * @see android.app.Activity#onActivityResult
     * @return 始终为 false
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Passing null stops forwarding of page-load and title events.
     */
    public void setOnPageLoadListener(WebBridge.PageLoadListener pageLoadListener) {
        this.pageLoadListener = pageLoadListener;
    }

    /**
     * Only a Context constructor exists, so this view is created in code, not inflated from layout
     * XML.
     */
    public WebPageView(Context context) {
        super(context);
        initSettings(context);
    }

    private class AlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells WebView the alert is handled, and script waits until the
            // JsResult is resolved. The OK button confirms it, and dismissal by back key or
            // outside touch cancels it through the cancel listener, so every way out resolves it.
            AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
            dialog.setTitle("提示");
            dialog.setMessage(message);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // In JavaScript, confirm() returns true only after the OK button is pressed. The
            // Cancel button and a dismissal both call cancel, which yields false.
            AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
            dialog.setTitle("提示");
            dialog.setMessage(message);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            dialog.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if(pageLoadListener != null) pageLoadListener.onReceivedTitle(title);

            super.onReceivedTitle(view, title);
        }

        /**
         * This and the remaining overrides only delegate to WebChromeClient, so beforeunload,
         * prompt and timeout keep WebView's default behaviour.
         */
        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsTimeout() {
            return super.onJsTimeout();
        }
    }


}
