/*
 * Checks the page stack kept by a page layout. Overlays push on top of the base page, Back goes
 * first to the top page and then to the page history, and the stack keeps five entries. Recorder
 * logs lifecycle calls and answers onBack with consumeBack, while Host logs each page id it is
 * asked to create.
 */
package com.dorrodex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageLayoutTest {
    static class Recorder extends BasePage {
        final List<String> calls = new ArrayList<>();
        boolean consumeBack;

        Recorder(Context context) {super(context);}
        @Override public void onStart() {calls.add("start");}
        @Override public void onStop() {calls.add("stop");}
        @Override public void onDestroy() {calls.add("destroy");}
        @Override public boolean onBack() {return consumeBack;}
    }

    static class Host extends PageLayout {
        final List<Integer> created = new ArrayList<>();

        Host(Context context) {super(context);}
        @Override public void onNewIntent(android.content.Intent intent) {}
        @Override public Object invoke(String name, Object... args) {return null;}
        @Override protected Page createView(int pageId) {created.add(pageId); return new Recorder(getContext());}
        @Override protected Page createPage(int pageId, Object[] args) {return createView(pageId);}
    }

    private Host host;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new Host(activity);
        activity.setContentView(host);
        host.onStart();
    }

    @Test
    public void overlaysStackAndCloseBackToTheBasePage() {
        Page base = host.navigateTo(1, null);
        Recorder a = new Recorder(host.getContext()), b = new Recorder(host.getContext());
        host.showOverlayPlain(a);
        host.showOverlayFlag(b, false);
        assertSame(b, host.getTopPage());
        assertTrue(a.calls.contains("stop"));

        // Back closes the top overlay b and destroys it. a is then dismissed directly, which
        // leaves the base page on top.
        assertTrue(host.onBack());
        assertTrue(b.calls.contains("destroy"));
        host.dismissOverlay(a);
        assertSame(base, host.getTopPage());
    }

    @Test
    public void backIsLeftToThePageFirstThenToThePageHistory() {
        host.navigateTo(1, null);
        host.navigateTo(2, null);
        Recorder top = (Recorder) host.getTopPage();
        top.consumeBack = true;
        // The top page takes the Back itself, so no page is created and the history still shows
        // two creations.
        assertTrue(host.onBack());
        assertEquals(2, host.created.size());

        top.consumeBack = false;
        // Now Back falls through to the history, which creates page 1 again through createView.
        assertTrue(host.onBack());
        assertEquals(Integer.valueOf(1), host.created.get(host.created.size() - 1));
        ((Recorder) host.getTopPage()).consumeBack = false;
        // On page 1 with nothing further back and the page not taking it, onBack returns false.
        assertFalse(host.onBack());
    }

    @Test
    public void aSixthOverlayDestroysTheOldest() {
        host.navigateTo(1, null);
        List<Recorder> pages = new ArrayList<>();
        // Six overlays on one base page leave five entries in pageStack: the oldest overlay is
        // destroyed while the next one stays.
        for (int i = 0; i < 6; i++) {
            Recorder page = new Recorder(host.getContext());
            pages.add(page);
            host.showOverlayPlain(page);
        }
        assertTrue(pages.get(0).calls.contains("destroy"));
        assertFalse(pages.get(1).calls.contains("destroy"));
        assertEquals(5, host.pageStack.size());
    }
}
