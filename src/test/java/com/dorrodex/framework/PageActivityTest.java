/*
 * Drives a page activity with recording pages to check lifecycle order when an overlay is pushed
 * and then popped with Back, and when the activity itself stops. Host returns a new Recorder for
 * every page id, so navigateTo yields a page whose calls can be read.
 */
package com.dorrodex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {
    static class Recorder extends BasePage {
        final List<String> calls = new ArrayList<>();

        Recorder(Context context) {super(context);}
        @Override public void onStart() {calls.add("start");}
        @Override public void onStop() {calls.add("stop");}
        @Override public void onDestroy() {calls.add("destroy");}
    }

    public static class Host extends PageActivity {
        @Override protected Page createView(int pageId) {return new Recorder(this);}
        @Override protected Page createPage(int pageId, Object[] args) {return createView(pageId);}
    }

    @Test
    public void anOverlayCoversTheBasePageAndBackReturnsToIt() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        Recorder base = (Recorder) host.navigateTo(1, null);
        Recorder overlay = new Recorder(host);

        host.pushPage(overlay);
        // Pushing the overlay stops the covered base page but does not destroy it.
        assertEquals(List.of("start", "stop"), base.calls);
        assertEquals(List.of("start"), overlay.calls);

        // Back destroys the overlay and starts the base page again; with a page still shown, the
        // activity does not finish.
        host.onBackPressed();
        assertEquals(List.of("start", "stop", "destroy"), overlay.calls);
        assertEquals(List.of("start", "stop", "start"), base.calls);
        assertFalse(host.isFinishing());

        // Stopping the activity passes a stop to the page now on top, which is the base page.
        controller.pause().stop();
        assertEquals(List.of("start", "stop", "start", "stop"), base.calls);
    }
}
