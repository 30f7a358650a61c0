/*
 * Checks PermissionRequest against a bare Robolectric activity, asking for two permissions. Each
 * request is built and sent by request(), and its callback records its name and result in results.
 * Results are fed back through the static dispatchPermissionsResult using the request code the
 * shadow activity saw. In the arrays of results, 0 is granted and -1 is denied, as in the
 * platform's constants.
 */
package com.dorrodex.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;

import com.dorrodex.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.VIBRATE};

    private Activity activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PermissionRequest request(String name) {
        // The callback appends "name granted", so the order of entries in results shows the order
        // in which callbacks ran.
        PermissionRequest request = new PermissionRequest(activity, PERMISSIONS, granted -> results.add(name + " " + granted));
        request.requestPermissions();
        return request;
    }

    private int lastRequestCode() {
        // The code of the most recent system request; it is null when no request was sent, which
        // the already-granted test relies on.
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    @Test
    public void aGrantedResultReachesOnlyTheRequestWithItsCode() {
        request("first");
        int firstCode = lastRequestCode();
        request("second");
        int secondCode = lastRequestCode();

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // Only the second request answers to its own code; the first stays waiting.
        PermissionRequest.dispatchPermissionsResult(secondCode, PERMISSIONS, new int[]{0, 0});
        assertEquals(List.of("second true"), results);

        PermissionRequest.dispatchPermissionsResult(firstCode, PERMISSIONS, new int[]{0, 0});
        // The first code is sent twice but gives one entry, so a request is answered only once.
        PermissionRequest.dispatchPermissionsResult(firstCode, PERMISSIONS, new int[]{0, 0});
        assertEquals(List.of("second true", "first true"), results);
    }

    @Test
    public void permissionsAlreadyGrantedSucceedWithoutAsking() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        request("granted");
        assertEquals(List.of("granted true"), results);
        // Already granted permissions call back with true at once and send no system request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aDenialThatWillNotBeAskedAgainOffersTheSettingsScreen() {
        request("denied");
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        // Denied without a rationale to show: nothing is reported yet, and a prompt offers the
        // settings screen instead.
        PermissionRequest.dispatchPermissionsResult(lastRequestCode(), PERMISSIONS, new int[]{-1, -1});
        assertTrue(results.isEmpty());

        Dialog prompt = ShadowDialog.getLatestDialog();
        Views.tap(prompt.getWindow().getDecorView(), "立即开启");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // The settings intent opens this package's details page; only then does the callback get
        // false, and the prompt is dismissed.
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertEquals(List.of("denied false"), results);
        assertFalse(prompt.isShowing());
    }

    @Test
    public void aDenialThatMayBeAskedAgainFailsAtOnce() {
        request("denied");
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.INTERNET, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.VIBRATE, true);
        // With a rationale to show for both permissions, the denial is reported as false at once,
        // without a prompt.
        PermissionRequest.dispatchPermissionsResult(lastRequestCode(), PERMISSIONS, new int[]{-1, -1});
        assertEquals(List.of("denied false"), results);
    }
}
