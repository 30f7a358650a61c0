/*
 * Drives a first launch: the consent prompt shows, accepting it brings a request for four
 * permissions, and granting them leaves NotesPage on top showing the empty-list text.
 */
package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorrodex.framework.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void firstStartAsksConsentAndPermissionsThenShowsTheNotesList() {
        app.launch();
        assertNotNull(app.find("同意并继续"));
        app.click("同意并继续");
        // Checks only how many permissions were asked, not which ones.
        assertEquals(4, org.robolectric.Shadows.shadowOf(app.controller.get()).getLastRequestedPermission().requestedPermissions.length);

        app.answerPermissions(true);
        Page top = MainPage.getInstance().getTopPage();
        assertTrue(top instanceof NotesPage);
        assertNotNull(app.find("未添加便签"));
    }
}
