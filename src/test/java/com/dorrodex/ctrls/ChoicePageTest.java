/*
 * Drives a ChoicePage set as the activity's content, tapping rows by their text and recording each
 * listener call in events.
 */
package com.dorrodex.ctrls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.dorrodex.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChoicePageTest {
    private Activity activity;
    private ChoicePage page;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new ChoicePage(activity);
        activity.setContentView(page);
    }

    @Test
    public void singleChoiceReportsTheTappedIndex() {
        // Item 0 starts checked but produces no event. Only the tap on index 2 is recorded.
        page.setSingleChoiceItems(new String[]{"小", "中", "大"}, 0, (dialog, which) -> events.add("selected " + which));
        Views.tap(page, "大");
        assertEquals(List.of("selected 2"), events);
    }

    @Test
    public void multiChoiceTogglesRowsAndReportsTheCheckedOnes() {
        page.setMultiChoiceItems(new String[]{"拨号", "发送信息", "添加到联系人"}, new boolean[]{true, false, false},
                (dialog, which, checked) -> events.add(which + " " + checked));
        // Row 2 starts unchecked and row 0 checked, so the two taps report 2 turned on and 0
        // turned off. That leaves only index 2 selected.
        Views.tap(page, "添加到联系人");
        Views.tap(page, "拨号");
        assertEquals(List.of("2 true", "0 false"), events);
        assertArrayEquals(new int[]{2}, page.getSelectedItems());
    }

    @Test
    public void aLongListLeavesTheButtonsOnScreen() {
        String[] fonts = new String[20];
        for (int i = 0; i < fonts.length; i++) fonts[i] = "字体" + i;
        page.setItems(fonts, (dialog, which) -> {});
        page.setPositiveButton("确定", v -> {});
        // Runs the main looper's pending tasks so the page settles before the button is measured.
        ShadowLooper.idleMainLooper();

        View ok = Views.findText(page, "确定");
        Rect visible = new Rect();
        // A visible height equal to the full height means the twenty rows do not push the button
        // even partly off screen.
        assertTrue(ok.getGlobalVisibleRect(visible));
        assertEquals(ok.getHeight(), visible.height());
    }
}
