/*
 * Checks in Robolectric that the confirm dialog's two buttons reach their own listeners, and that
 * setDismissOnClick decides whether a tap closes the dialog.
 */
package com.dorrodex.ctrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.dorrodex.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    private Activity activity;
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each listener records its side in clicks. The dialog returned is the latest one shown, which
     * is the one just built.
     */
    private Dialog showConfirm(boolean dismissOnClick) {
        AlertDialog alert = new AlertDialog(activity);
        alert.setMessage("确定删除?");
        alert.setPositiveButton("删除", v -> clicks.add("positive"));
        alert.setNegativeButton("取消", v -> clicks.add("negative"));
        alert.setDismissOnClick(dismissOnClick);
        alert.show();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches from the window's decor view, so the buttons are found wherever the dialog lays
     * them out.
     */
    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void eachButtonReachesItsOwnListenerAndClosesTheDialog() {
        Dialog first = showConfirm(true);
        assertTrue(first.isShowing());
        Views.tap(root(first), "删除");
        assertFalse(first.isShowing());

        // clicks is shared by both dialogs, so the list below also proves the order: delete was
        // tapped on the first dialog and cancel on the second.
        Dialog second = showConfirm(true);
        Views.tap(root(second), "取消");
        assertFalse(second.isShowing());
        assertEquals(List.of("positive", "negative"), clicks);
    }

    @Test
    public void withoutDismissOnClickTheDialogStaysOpen() {
        Dialog dialog = showConfirm(false);
        // The listener still runs even though the dialog stays open.
        Views.tap(root(dialog), "删除");
        assertEquals(List.of("positive"), clicks);
        assertTrue(dialog.isShowing());
    }
}
