/*
 * Attaches the toast overlay to an empty root layout, shows a toast, and steps its fade animation
 * by hand to check when the overlay hides. The text is looked up in the container right after
 * show. The animation is then stepped at fixed times instead of waiting on the clock, so the
 * visibility checks do not depend on real timing.
 */
package com.dorrodex.ctrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorrodex.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToastViewTest {
    @Test
    public void aShownToastStaysVisibleUntilItHasFadedOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ToastView.attach(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The root is empty before attach, so its first child is the container that attach added.
        View container = root.getChildAt(0);

        ToastView.makeText(activity, "已保存", Toast.LENGTH_SHORT).show();
        assertNotNull(Views.findText(container, "已保存"));

        // frames at chosen times: the first one, mid-way, and after the 3000 ms + 2000 ms fade-out
        Animation fade = container.getAnimation();
        // An animation has to be initialized before it can be stepped by hand with
        // getTransformation.
        fade.initialize(container.getWidth(), container.getHeight(), root.getWidth(), root.getHeight());
        long start = SystemClock.uptimeMillis();
        fade.getTransformation(start, new Transformation());
        fade.getTransformation(start + 1000, new Transformation());
        assertEquals(View.VISIBLE, container.getVisibility());
        // 5001 ms is just past 3000 + 2000 ms, so the fade has ended and the container is GONE. At
        // 1000 ms the fade is still in its first span, so the container stays visible.
        fade.getTransformation(start + 5001, new Transformation());
        assertEquals(View.GONE, container.getVisibility());
    }
}
