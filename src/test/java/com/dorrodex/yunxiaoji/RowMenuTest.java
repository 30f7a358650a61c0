/*
 * Drives the notes list's row menu through AppDriver as a user would, opened by long press or by
 * the row's swipe buttons. Each test shares notes, then restarts the app against an unreachable
 * host so that changes queue instead of being sent. It acts on a row, then checks three things:
 * the stored notes in NoteManager, the queue in SyncManager and the rows drawn. A second restart
 * shows the change was kept. The helpers restart, note, menu and topRowNote here are shared by all
 * tests, along with row and top from NotesListTest.
 */
package com.dorrodex.yunxiaoji;

import static com.dorrodex.yunxiaoji.NotesListTest.row;
import static com.dorrodex.yunxiaoji.NotesListTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.dorrodex.login.BindAccountPage;
import com.dorrodex.login.LoginPage;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.SetPasswordPage;
import com.dorrodex.notes.TeamInfoPage;
import com.dorrodex.notes.TeamSettingsPage;
import com.dorrodex.utils.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The row menu (long press or swipe): each change is stored, queued for sync and kept across a
 * restart. Native graphics: the group name field measures its label with real fonts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RowMenuTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Aims the app at an address no server answers, so it starts as a device offline.
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
    }

    /** Starts again, still offline, with the notes shared before, their rows drawn. */
    void restart() throws Exception {
        app.kill();
        // Set again before launch, because a test may have changed the host since the last start;
        // the relaunched app always begins offline.
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
        app.launch();
        // Blocks until every note has its preview set, so that lookups of rows and their text made
        // right after a restart find them.
        AppDriver.until(() -> NoteManager.getNotes().stream().allMatch(n -> n.preview != null));
    }

    static Note note(String text) {
        // Matches the text exactly and takes the first match; get() throws when no note has that
        // text, so a missing note fails the test here.
        return NoteManager.getNotes().stream().filter(n -> text.equals(n.text)).findFirst().get();
    }

    /** Long-presses the row of note and picks action from the sheet. */
    void menu(Note note, String action) throws Exception {
        row(note).performLongClick();
        // Lets the sheet show before its action is looked up by label.
        AppDriver.idle();
        app.click(action);
    }

    static long topRowNote() throws Exception {
        // Reads the notes page's private list, takes its first child (the topmost row laid out),
        // and unwraps that row's note field twice to reach the Note and its id.
        ListView rows = AppDriver.field(NotesListTest.list(), "notesList");
        return ((Note) AppDriver.field(AppDriver.field(rows.getChildAt(0), "note"), "note")).id;
    }

    @Test
    public void movingToANewGroupAndToTheTopIsKeptAndQueued() throws Exception {
        app.start();
        TestAccounts.member(app, "13800000121");
        app.share("first");
        app.share("second");
        restart();
        // Emptied here, so that hasSyncInfo below proves the move queued the note, and not the
        // earlier shares.
        SyncManager.clearSyncInfos();
        app.longClick("first");
        app.click("移动到");
        app.click("新建分组");
        app.type("请输入分组名称", "Work");
        app.click("确定");
        assertTrue(SyncManager.hasSyncInfo(note("first").id));
        // Moving "first" into the new group leaves "second" on top; only 移至顶部 then puts "first"
        // there.
        assertEquals(note("second").id, topRowNote());
        app.longClick("first");
        app.click("移至顶部");
        assertEquals(note("first").id, topRowNote());

        // After this restart, the order, the group and the queued sync must all still hold.
        restart();
        assertEquals(note("first").id, topRowNote());
        app.click("全部");
        // Filters the list from 全部 to the Work group, whose label carries its count (1); the
        // adapter must then hold just that note.
        app.click("Work(1)");
        assertEquals(1, ((ListView) AppDriver.field(NotesListTest.list(), "notesList")).getAdapter().getCount());
        assertTrue(SyncManager.hasSyncInfo(note("first").id));
    }

    @Test
    public void privateNeedsAnAccountAndAPasswordAndThePcDeskFlagAnAccount() throws Exception {
        app.start();
        app.share("memo");
        restart();
        app.longClick("memo");
        app.click("设为私密");
        app.click("确定");
        // With no account, both 设为私密 and 设为电脑桌面可见 lead to the log-in page.
        assertTrue(top() instanceof LoginPage);
        app.back();
        app.longClick("memo");
        app.click("设为电脑桌面可见");
        app.click("确定");
        assertTrue(top() instanceof LoginPage);
        app.back();

        TestAccounts.member(app, "13800000122");
        app.longClick("memo");
        app.click("设为私密");
        app.click("确定");
        // With an account but no short password stored yet, 设为私密 asks for one first.
        assertTrue(top() instanceof SetPasswordPage);
        app.back();
        // a WeChat account with no e-mail or phone bound
        ConfigStore.getInstance().accountType = "wx";
        ConfigStore.getInstance().mobile = "";
        app.longClick("memo");
        app.click("设为私密");
        app.click("确定");
        assertTrue(top() instanceof BindAccountPage);
        app.back();

        // With a short password stored (encoded as the app encodes it) and saved, both actions
        // apply directly with no page in between.
        ConfigStore.getInstance().shortPass = AppUtils.encodePassword("1234");
        ConfigStore.getInstance().save();
        Note memo = note("memo");
        SyncManager.clearSyncInfos();
        menu(memo, "设为电脑桌面可见");
        assertTrue(SyncManager.hasSyncInfo(memo.id));
        // The desk icon lives in the swipe layout three parents above the row's text view.
        assertEquals(View.VISIBLE, ((View) AppDriver.field(row(memo).getParent().getParent().getParent(), "pcDeskIcon")).getVisibility());
        menu(memo, "设为私密");
        // A private note leaves the list.
        assertNull(app.find("memo"));

        restart();
        memo = NoteManager.findNoteById(memo.id);
        // After a restart, the private state reads back as archived and notifyPending both set.
        assertTrue(memo.archived && memo.notifyPending);
        assertNull(app.find("memo"));
        menu(memo, "设为电脑桌面不可见");
        // Undoing either flag asks for the short password, entered digit by digit.
        password("1234");
        menu(memo, "解除私密");
        password("1234");
        // memo was looked up once after the restart, so this relies on the menu actions changing
        // that same Note instance.
        assertFalse(memo.archived || memo.notifyPending);
        assertNotNull(app.find("memo"));
        restart();
        assertFalse(note("memo").archived || note("memo").notifyPending);
    }

    void password(String digits) {
        // One click per character, on the key labelled with that digit: "1234" gives four clicks.
        for (char digit : digits.toCharArray()) {
            app.click(String.valueOf(digit));
        }
    }

    @Test
    public void aTeamNoteOffersItsSettingsToTheCreatorAndItsInfoToMembers() throws Exception {
        app.start();
        TestAccounts.member(app, "13800000123");
        app.share("ours");
        app.share("theirs");
        // team notes as a sync brings them: the creator's uid in videoPath
        for (Note team : NoteManager.getNotes()) {
            team.selected = true;
            // "ours" gets this account's uid, so this device is its creator; "theirs" gets another
            // uid, so this device is a member.
            team.videoPath = "ours".equals(team.text) ? ConfigStore.getInstance().uid : "2002";
            NoteManager.refreshNote(team.id);
        }
        restart();
        app.longClick("ours");
        // The creator's sheet offers settings, not info; the member's sheet below is the reverse.
        assertNull(app.find("查看团签信息"));
        app.click("团签设置");
        assertTrue(top() instanceof TeamSettingsPage);
        app.back();
        app.longClick("theirs");
        assertNull(app.find("团签设置"));
        app.click("查看团签信息");
        assertTrue(top() instanceof TeamInfoPage);
    }

    @Test
    public void deleteAsksFirstAndTheNoteIsGoneForGood() throws Exception {
        app.start();
        TestAccounts.member(app, "13800000124");
        app.share("keep");
        app.share("drop");
        restart();
        SyncManager.clearSyncInfos();
        Note drop = note("drop");
        ((View) AppDriver.field(row(drop).getParent().getParent().getParent(), "deleteButton")).performClick();
        AppDriver.idle();
        app.click("取消");
        assertNotNull(NoteManager.findNoteById(drop.id));
        app.longClick("drop");
        app.click("删除便签");
        // The menu path asks for confirmation too, and confirming removes the note from the store
        // and the list and queues its deletion.
        assertNotNull(app.find("确定要删除此条便签吗？"));
        app.click("删除");
        assertNull(NoteManager.findNoteById(drop.id));
        assertNull(app.find("drop"));
        assertTrue(SyncManager.hasSyncInfo(drop.id));

        restart();
        // After a restart only "keep" is left: the deletion was stored, not just hidden.
        assertEquals(1, NoteManager.getNoteCount());
        assertNotNull(app.find("keep"));
    }
}
