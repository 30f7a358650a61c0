/*
 * Hosts a MainPage as the activity's content view. It forwards lifecycle callbacks, back presses,
 * key events, activity results and new intents to that page, letting the page consume an event
 * before the framework default runs. initSdks sets up the image cache, stored configuration,
 * channel and crash reporting at most once per process. Permission results go to
 * PermissionRequest's static dispatcher.
 */
package com.dorrodex.yunxiaoji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorrodex.dn.ImageCache;
import com.dorrodex.framework.Page;
import com.dorrodex.notes.NoteDatabase;
import com.dorrodex.permissions.PermissionRequest;
import com.dorrodex.utils.AppUtils;
import com.tencent.bugly.crashreport.CrashReport;

public class YunXiaoJi extends Activity {
    /**
     * Process-wide guard, so initSdks does its work only on the first call, whichever Context
     * makes it.
     */
    private static boolean sdkInitialized = false;
    /**
     * Set in onStart; setupPage reads it to decide whether a newly built page must be started
     * right away.
     */
    private boolean visible;
    private Page page = null;

    public static void initSdks(Context context) {
        if (sdkInitialized) {
            return;
        }
        // The flag is set before the work, so a later call returns early even if this one throws
        // partway through.
        sdkInitialized = true;
        ImageCache.setCacheDir(context.getDir("images", MODE_PRIVATE).getAbsolutePath());
        // 500 * 1024 * 1024 evaluates to 524288000, still inside int range.
        ImageCache.setMaxSize(500 * 1024 * 1024);
        ConfigStore.getInstance().load(context);
        // The channel is loaded before crash reporting starts because isDevChannel() is read as
        // the last initCrashReport argument.
        ChannelHelper.loadChannel(context);
        CrashReport.initCrashReport(context,"YOUR_BUGLY_APP_ID", ChannelHelper.isDevChannel());
    }

    private void setupPage() {
        initSdks(this);
        // The cast is needed because setContentView takes a View while the field is typed as Page.
        setContentView((View) (page = new MainPage(this)));
        // Covers setupPage running after onStart. From onCreate, visible is still false, so the
        // page gets its onStart from the activity's own onStart instead.
        if (visible) {
            page.onStart();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The page gets the result first, and super runs only when the page returns false; with no
        // page, neither handles it.
        if (page != null && !page.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (page != null) {
            // If the page reports the back press as unhandled, the default finishes the activity.
            if (!page.onBack()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, and setupPage's setContentView
        // comes later in this method.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // setStatusBarColor exists only from API 21, so failures here are printed rather than
        // thrown; the light-status-bar flag, which gives dark status icons, is added only from API
        // 23.
        try {
            int currentapiVersion = Build.VERSION.SDK_INT;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0xFFFFD05E);
            if (currentapiVersion >= 23) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        visible = false;
        // These run before setupPage builds the page, since page views such as ProvacyPage take
        // their sizes from AppUtils during construction.
        AppUtils.init(this);
        NoteDatabase.init(this);
        setupPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (page != null) {
            page.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key-down code is logged before the page sees it.
        Log.d("KeyEvents", "keyCode:" + keyCode);
        if (page != null && page.onKeyDown2(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (page != null && page.onKeyUp2(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (page != null) {
            page.onNewIntent(intent);
        }
        // The page receives the new intent before the superclass.
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (page != null) {
            page.onPause();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the request code, permission names and grant results, unchanged, to
        // PermissionRequest's static dispatcher.
        PermissionRequest.dispatchPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (page != null) {
            page.onResume();
        }
    }

    @Override
    protected void onStart() {
        // Set before super and the page's onStart, so anything started from here sees the activity
        // as visible.
        visible = true;
        super.onStart();
        if (page != null) {
            page.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (page != null) {
            page.onStop();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any exception while restoring saved state is caught and dropped, leaving the views as
        // setupPage built them instead of ending the activity.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
        }
    }
}
