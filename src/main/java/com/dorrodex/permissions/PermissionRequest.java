/*
 * Tracks runtime permission requests so a single result entry point can route the system's answers
 * back to the request that asked. Each request is put in a shared static list with its own request
 * code when constructed, and `requestPermissions` asks the system only for the permissions still
 * denied. The host must forward permission results to `dispatchPermissionsResult`, which offers
 * them to every pending request. The matching request re-checks the actual grant state and may
 * show a dialog leading to the app settings screen. `finishRequest` reports the outcome once and
 * drops the request from the list.
 */
package com.dorrodex.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorrodex.ctrls.AlertDialog;

import java.util.ArrayList;

public class PermissionRequest {
    public interface ResultCallback {
        public void onResult(boolean success);
    }

    /**
     * Holds every request from construction until `finishRequest`; the same lock also guards
     * `instanceCount`.
     */
    static private ArrayList<PermissionRequest> instances = new ArrayList<>();
    static private int instanceCount = 0;

    private Activity 	    activity;
    private String[] 	    permissions;
    private int			    requestCode;
    private ResultCallback callback;


    public PermissionRequest(Activity activity, String[] permissions, ResultCallback callback) {
        int code;
        synchronized (instances) {
            instances.add(this);
            code = ++instanceCount;
        }
        // The counter is bumped under the lock, so the first request gets 1 and the second gets 2,
        // and no two live requests share a code.
        requestCode       = code; // make a unique request code
        this.permissions  = permissions;
        this.callback     = callback;
        this.activity     = activity;
    }

    /**
     * Keeps input order and returns an empty array when everything is granted; for example, with
     * {CAMERA, STORAGE} and only CAMERA granted, it returns {STORAGE}.
     */
    static public String[] getDeniedPermissions(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();

        for (int i = 0; i < permissions.length; ++i) {
            if (!isPermissionGranted(context, permissions[i])) {
                denied.add(permissions[i]);
            }
        }
        return denied.toArray(new String[denied.size()]);
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, 123);
    }

    /**
     * Clearing the callback makes a second call report nothing, and removing the instance stops
     * later dispatches from reaching it.
     */
    private void finishRequest(boolean success) {
        if (null != callback) {
            callback.onResult(success);
            callback = null;
        }

        synchronized (instances) {
            instances.remove(this);
        }
    }

    /**
     * The `grantResults` argument is not used; the outcome comes from re-querying the current
     * state, and results carrying another request's code are ignored.
     */
    private void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (this.requestCode == requestCode) {
            String[] denied = getDeniedPermissions(activity, this.permissions);

            if (denied.length > 0) {
                // When the dialog is shown, finishing waits for one of its buttons.
                if (!showSettingsPrompt(denied)) {
                    finishRequest(false);
                }
            } else
                finishRequest(true);
        }
    }
    static public void dispatchPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        synchronized (instances) {
            // iterate over a copy, finishing a request removes it from the list
            for (PermissionRequest request : new ArrayList<>(instances)) {
                request.onPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Below API 23 no rationale check runs, so this returns false. Otherwise the dialog appears
     * when at least one denied permission reports that no rationale should be shown.
     */
    private boolean showSettingsPrompt(String[] denied) {
        boolean promptOpenSetting = false;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        for (String p : denied) {
            if (!activity.shouldShowRequestPermissionRationale(p)) {
                promptOpenSetting = true;
                break;
            }
        }
        }

        if (promptOpenSetting) {
            final AlertDialog alert = new AlertDialog(activity);
            alert.setMessage("未开启所需权限,软件无法正常工作");
            alert.setPositiveButton("立即开启", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both buttons report failure; a grant made later on the settings screen is
                    // not reported through this callback.
                    openAppSettings();
                    finishRequest(false);
                }
            });

            alert.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishRequest(false);
                }
            });
            alert.show();
        }
        return promptOpenSetting;
    }

    public void requestPermissions() {

        // Below API 23 permissions are not requested at runtime, so the request finishes as
        // successful.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] denied = getDeniedPermissions(activity, permissions);
            if (denied.length > 0) {
                ActivityCompat.requestPermissions(activity, denied, requestCode);
            } else {
                finishRequest(true);

            }
        } else {
            finishRequest(true);
        }


    }

    static public boolean isPermissionGranted(Context c, String permission) {
        // Any result other than PERMISSION_DENIED counts as granted.
        return PackageManager.PERMISSION_DENIED != ContextCompat.checkSelfPermission(c, permission);
    }
}
