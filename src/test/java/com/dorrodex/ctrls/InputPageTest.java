/*
 * Types into an InputPage's fields and checks that the confirm listener reads the typed texts back
 * through getItemText.
 */
package com.dorrodex.ctrls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorrodex.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputPageTest {
    /**
     * Gathers EditTexts depth-first in child order, so index 0 is the field that comes first in
     * the view tree.
     */
    private static void collectEditTexts(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEditTexts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void typedTextsReachTheConfirmListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InputPage page = new InputPage(activity);
        page.setTitle("新建分组");
        page.setItemsBasic(new String[]{"旧名", ""}, new String[]{"名称", "备注"}, null);
        List<String> confirmed = new ArrayList<>();
        // The listener is given the page itself, which is why v is cast to InputPage.
        page.setConfirmButton("确定", v -> {
            InputPage p = (InputPage) v;
            confirmed.add(p.getItemText(0));
            confirmed.add(p.getItemText(1));
        });
        page.setCancelButton("取消", v -> confirmed.add("cancel"));
        activity.setContentView(page);

        List<EditText> fields = new ArrayList<>();
        collectEditTexts(page, fields);
        // setText replaces the starting text 旧名, so getItemText(0) returns the typed value.
        fields.get(0).setText("工作");
        fields.get(1).setText("每周");
        Views.tap(page, "确定");

        // There is no cancel entry, so tapping 确定 did not also run the cancel listener.
        assertEquals(List.of("工作", "每周"), confirmed);
    }
}
