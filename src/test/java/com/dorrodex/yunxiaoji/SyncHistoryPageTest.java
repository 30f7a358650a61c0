/*
 * Syncs two versions of a note in from another device, then checks the 同步记录 page. The 新增 row opens
 * the first version read-only. The row's second child, then 还原, restores that version both locally
 * and on the server, and the restore is kept across a restart. row() is public and static; it also
 * finds team record rows.
 */
package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NotesEditPage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncHistoryPageTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** The history row (or team record row) that shows text. */
    public static View row(AppDriver app, String text) throws Exception {
        // Climbs from the view showing the text to its nearest ancestor with a click listener,
        // which is the tappable row.
        View view = app.waitFor(text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void pastOperationsAreListedViewedAndRestored() throws Exception {
        JSONObject acc = TestAccounts.paid("13800000831", "abc12345");
        TestAccounts.sync(acc, "notes", SyncTest.notes(31, "第一版").toString());
        app.start();
        TestAccounts.logIn(app, "13800000831", "abc12345");
        app.click("从云端同步");
        AppDriver.runUntil(() -> NoteManager.findNoteById(31) != null && !SyncManager.isSyncing());
        // The second version comes in on refresh, so the history holds both a 新增 and a 修改 row.
        TestAccounts.sync(acc, "notes", SyncTest.notes(31, "第二版").toString());
        SyncTest.refresh(app);
        assertEquals("第二版", NoteManager.findNoteById(31).text);

        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("同步记录");
        AppDriver.settle();
        assertNotNull(row(app, "操作：修改"));
        row(app, "操作：新增").performClick();
        AppDriver.settle();
        NotesEditPage view = (NotesEditPage) MainPage.getInstance().getTopPage();
        assertEquals("第一版", ((Note) AppDriver.field(view, "notes")).text);
        assertTrue(((com.dorrodex.ctrls.qeditor.RichTextEditor) AppDriver.field(view, "editor")).isReadOnly());
        // Goes back through the activity, as the device's back key would.
        app.controller.get().onBackPressed();
        AppDriver.settle();

        ((ViewGroup) row(app, "操作：新增")).getChildAt(1).performClick();
        app.click("还原");
        assertEquals("第一版", NoteManager.findNoteById(31).text);
        // Waits for the server to hold the restored text before the kill, so the relaunch reads it
        // back.
        SyncTest.waitForServer(acc, "第一版");
        app.kill();
        app.launch();
        assertEquals("第一版", NoteManager.findNoteById(31).text);
    }
}
