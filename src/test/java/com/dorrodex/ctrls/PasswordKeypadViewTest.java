/*
 * Checks that the keypad's listener gets the whole typed buffer after every tap, and that
 * clearInput empties that buffer so the next tap starts a new one.
 */
package com.dorrodex.ctrls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dorrodex.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordKeypadViewTest {
    @Test
    public void eachTapReportsTheWholeBufferUntilCleared() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PasswordKeypadView keypad = new PasswordKeypadView(activity);
        activity.setContentView(keypad);
        List<String> inputs = new ArrayList<>();
        keypad.setOnPasswordInputListener(inputs::add);

        Views.tap(keypad, "1");
        Views.tap(keypad, "5");
        Views.tap(keypad, "9");
        keypad.clearInput();
        Views.tap(keypad, "3");

        // Traced: "1", then "1" plus "5", then "15" plus "9". After the clear the buffer starts
        // again, so the fourth report is just "3".
        assertEquals(List.of("1", "15", "159", "3"), inputs);
    }
}
