/*
 * Tests two-way sync against the server replacement. Each test logs a paid account in, acts in the
 * app, and reads what the server holds through TestAccounts.sync, which also plays another device
 * pushing changes in. The public static helpers serverNotes, waitForServer, refresh and notes are
 * also used by SyncHistoryPageTest. notes() uses a static counter so that each note it makes is
 * newer than the one before.
 */
package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.dorrodex.ctrls.qeditor.RichTextEditor;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NotesEditPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** The texts of the notes the server holds for the account. */
    public static String serverNotes(JSONObject acc) throws Exception {
        // The reply's notes field read as one string; callers search it for a note's text.
        return TestAccounts.sync(acc).getString("notes");
    }

    public static void waitForServer(JSONObject acc, String text) throws Exception {
        // Polls the server until its notes contain the text; checked exceptions are wrapped
        // because the condition cannot throw them.
        AppDriver.runUntil(() -> {
            try {
                return serverNotes(acc).contains(text);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Taps the list's refresh button and waits for the sync to end. */
    public static void refresh(AppDriver app) throws Exception {
        app.tap(MainPage.getInstance().getTopPage(), "refreshButton");
        AppDriver.runUntil(() -> !SyncManager.isSyncing());
        // Lets the list redraw after the sync ends, before callers read it.
        AppDriver.idle();
    }

    /**
     * Counts every note made by notes() in this process and is never reset, so each updatedTime is
     * one second past the last.
     */
    private static long edits;

    /** Notes as another device sends them, each edit later than the last. */
    public static JSONArray notes(Object... idText) throws Exception {
        JSONArray notes = new JSONArray();
        // Takes id and text pairs; an odd count throws at the missing text. Two notes made at
        // now=1000 with edits at 0 get 1060 and 1061.
        for (int i = 0; i < idText.length; i += 2) {
            notes.put(new JSONObject().put("id", idText[i]).put("type", 1).put("text", idText[i + 1])
                    .put("updatedTime", System.currentTimeMillis() / 1000 + 60 + edits++));
        }
        return notes;
    }

    @Test
    public void notesGoOutWithTheirPicturesAndAnotherDevicesChangesComeIn() throws Exception {
        JSONObject acc = TestAccounts.paid("13800000801", "abc12345");
        app.start();
        TestAccounts.logIn(app, "13800000801", "abc12345");

        app.tap(MainPage.getInstance().getTopPage(), "addButton");
        app.click("普通便签");
        NotesEditPage page = (NotesEditPage) MainPage.getInstance().getTopPage();
        Note note = (Note) AppDriver.field(page, "notes");
        ((RichTextEditor) AppDriver.field(page, "editor")).onCreateInputConnection(new EditorInfo()).commitText("本机写的", 1);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 64 by 48 PNG serves as the picture.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.insertImageFromPath(picture.getPath());
        // Leaving the editor saves the note, and its text then reaches the server.
        app.controller.get().onBackPressed();
        waitForServer(acc, "本机写的");
        // Then waits for the server's syncFiles field to be empty.
        AppDriver.runUntil(() -> {
            try {
                return TestAccounts.sync(acc).getString("syncFiles").isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // the other device edits this note and adds one with an id past the int range
        TestAccounts.sync(acc, "notes", notes(note.id, "对方改过", 3000000001L, "对方新建").toString());
        // A one-element array the listener can write to; it records whether 同步中... was shown at
        // the moment the sync started.
        final String[] shown = new String[1];
        SyncManager.addListener(new SyncManager.SyncListener() {
            public void onSyncStart() {
                shown[0] = String.valueOf(app.find("同步中...") != null);
            }

            public void onSyncFinished(ApiResponse response) {
            }
        });
        refresh(app);
        assertEquals("true", shown[0]);
        assertNull(app.find("同步中..."));
        assertEquals("对方改过", NoteManager.findNoteById(note.id).text);
        assertEquals("对方新建", NoteManager.findNoteById(3000000001L).text);

        // A comma-ended list of ids to delete, as another device would send it.
        TestAccounts.sync(acc, "deleteIds", "3000000001,");
        refresh(app);
        assertNull(NoteManager.findNoteById(3000000001L));
    }

    @Test
    public void deletesReordersAndGroupsGoOut() throws Exception {
        JSONObject acc = TestAccounts.paid("13800000802", "abc12345");
        // Three notes are on the server before this device logs in; 从云端同步 then pulls them in.
        TestAccounts.sync(acc, "notes", notes(11, "第一条", 12, "第二条", 13, "第三条").toString());
        app.start();
        TestAccounts.logIn(app, "13800000802", "abc12345");
        app.click("从云端同步");
        AppDriver.runUntil(() -> NoteManager.findNoteById(13) != null && !SyncManager.isSyncing());
        AppDriver.settle();

        app.waitFor("第三条");
        app.longClick("第三条");
        app.click("移至顶部");
        app.waitFor("第一条");
        app.longClick("第一条");
        app.click("删除便签");
        app.click("删除");
        // the last log-in failed and nothing is pending: the sync logs in again and still sends
        // the new group
        AppDriver.runUntil(() -> !SyncManager.isSyncing() && !SyncManager.hasPendingSyncInfos());
        // Marks the stored log-in result as failed.
        com.dorrodex.netapi.LoginResult.instance.accountInfo.code = 1;
        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("分组管理");
        AppDriver.settle();
        app.tap(MainPage.getInstance().getTopPage(), "addButton");
        AppDriver.settle();
        app.type("请输入分组名", "工作");
        app.click("确定");
        AppDriver.runUntil(() -> {
            try {
                return TestAccounts.sync(acc).getString("groups").contains("工作");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JSONObject server = TestAccounts.sync(acc);
        // The server's order holds only the two remaining ids, and the deleted note's text is
        // gone.
        assertEquals("12,13", server.getString("orderIds"));
        assertTrue(!server.getString("notes").contains("第一条"));
    }

    @Test
    public void anExpiredAccountsSyncAsksForRenewal() throws Exception {
        JSONObject acc = TestAccounts.paid("13800000803", "abc12345");
        app.start();
        TestAccounts.logIn(app, "13800000803", "abc12345");
        // The server ends the paid time; the sync at the next start then fails and offers renewal.
        AppDriver.server().expire(acc.getString("uid"));
        app.kill();
        app.launch();
        AppDriver.runUntil(() -> app.find("同步失败，账号已过期，请先续费") != null);
        assertNotNull(app.find("立即续费"));
    }
}
