/*
 * Drives the notes list page under Robolectric. It covers the creation menu and the editor each
 * type opens, the group and type bar with its counts and filters, search and the empty tip,
 * refresh, tapping rows (including one locked by the short password), and the rule for leaving
 * with back. Static helpers reach the list's private views by reflection through AppDriver; other
 * tests import now and top from here. Every test starts the app itself and tearDown kills it, and
 * notes or settings saved before a kill are what a relaunch shows.
 */
package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorrodex.framework.Page;
import com.dorrodex.login.LoginPage;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteDetailPage;
import com.dorrodex.notes.NoteEditPage;
import com.dorrodex.notes.NoteEditPage2;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NotesEditPage;
import com.dorrodex.notes.TimelinePage;
import com.dorrodex.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The notes list: the group and type bar, search, the empty state, refresh, "+", rows, back. */
@RunWith(RobolectricTestRunner.class)
public class NotesListTest {
    /**
     * This is a plain field rather than a JUnit rule, so the kill in tearDown is what ends the app
     * after each test.
     */
    final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
    }

    @After
    public void tearDown() throws Exception {
        app.kill();
    }

    /** Test-only: an account in ConfigStore as a log-in leaves it, whose paid time ran out a minute ago. */
    static void expiredAccount() {
        ConfigStore config = ConfigStore.getInstance();
        config.uid = "1001";
        config.token = "token";
        config.username = "tester";
        config.expiresDate = now() - 60;
        config.save();
    }

    /**
     * The current time in whole seconds, the unit the account's expiry and the notes' reminder
     * times use here.
     */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Tests compare this page's class to see which screen a tap or back left showing.
     */
    static Page top() {
        return MainPage.getInstance().getTopPage();
    }

    /**
     * The list page, read by reflection from MainPage's private basePage field.
     */
    static NotesPage list() throws Exception {
        return AppDriver.field(MainPage.getInstance(), "basePage");
    }

    /**
     * The adapter's count is what the current filter or search keeps, which can include rows not
     * laid out on screen.
     */
    static int rows() throws Exception {
        return ((ListView) AppDriver.field(list(), "notesList")).getAdapter().getCount();
    }

    /** Taps the list's icon button kept in field (addButton, refreshButton, menuButton). */
    static void tap(String field) throws Exception {
        ((View) AppDriver.field(list(), field)).performClick();
        AppDriver.idle();
    }

    void back() {
        app.controller.get().onBackPressed();
        AppDriver.idle();
    }

    /** "+" then a type; the list's 2 s spacing between two creations is let pass first. */
    void add(String type) throws Exception {
        // Reflection moves lastAddTime 2000 ms earlier, so with a last add at t = 10000 the next
        // tap sees 8000 and the spacing check does not hold it back.
        java.lang.reflect.Field f = NotesPage.class.getDeclaredField("lastAddTime");
        f.setAccessible(true);
        f.setLong(list(), f.getLong(list()) - 2000);
        tap("addButton");
        app.click(type);
    }

    /** Text shared to the running app, as another app's share sheet sends it. */
    void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // newIntent hands the share to the activity that is already running rather than starting a
        // new one.
        app.controller.newIntent(intent);
        AppDriver.idle();
    }

    @Test
    public void eachTypeOpensItsEditorAndTheBarCountsAndFiltersThem() throws Exception {
        app.start();
        TestAccounts.member(app, "13800000111");
        // These are parallel arrays: the menu label at each index must open the editor class at
        // the same index, and several labels share an editor.
        String[] types = {"普通便签", "普通待办", "高级待办", "提醒便签", "时间轴", "四象限"};
        Class<?>[] editors = {NotesEditPage.class, NotesEditPage.class, NoteDetailPage.class, NoteEditPage2.class,
                TimelinePage.class, NoteEditPage.class};
        for (int i = 0; i < types.length; i++) {
            add(types[i]);
            assertEquals(types[i], editors[i], top().getClass());
            // the first-time hint comes with the first note only
            assertEquals(i == 0, app.find("OK，已了解") != null);
            if (i == 0) {
                app.click("OK，已了解");
            }
            back();
        }
        // a team note, as a sync brings it in
        Note team = NoteManager.getNotes().get(0);
        // The change is saved through refreshNote, so the relaunch below reads the note as a team
        // note.
        team.selected = true;
        NoteManager.refreshNote(team.id);

        // The relaunch rebuilds the bar from the stored notes. The six created give 全部(6) and
        // 默认分组(6), 普通待办 and 高级待办 together give 待办(2), each other type gives 1, and the one
        // selected note gives 团签(1).
        app.kill();
        app.launch();
        app.click("全部");
        for (String label : new String[]{"全部(6)", "团签(1)", "普通(1)", "待办(2)", "提醒(1)", "时间轴(1)", "四象限(1)", "默认分组(6)"}) {
            assertNotNull(label, app.find(label));
        }
        // Each filter's row count must equal the number in its label.
        app.click("待办(2)");
        assertEquals(2, rows());
        app.click("团签(1)");
        assertEquals(1, rows());
        app.click("时间轴(1)");
        assertEquals(1, rows());
        app.click("全部(6)");
        assertEquals(6, rows());
    }

    @Test
    public void paidTypesNeedAnAccountThatHasNotExpiredAndNoOneGetsPast400Notes() throws Exception {
        app.start();
        // With no account, the paid type offers log-in instead of an editor, and backing out
        // leaves zero notes; the plain to-do type needs no account.
        add("高级待办");
        app.click("去登录");
        assertTrue(top() instanceof LoginPage);
        back();
        assertEquals(0, NoteManager.getNoteCount());
        add("普通待办");
        assertTrue(top() instanceof NotesEditPage);
        back();

        // These 399 notes plus the one just created make 400, the cap. The next "+" is refused
        // with a toast and the count stays at 400.
        for (int i = 1; i < 400; i++) {
            NoteManager.createNote(0, 1, "note " + i);
        }
        add("普通便签");
        assertEquals("便签总数不可超过400条", AppDriver.toast());
        assertEquals(400, NoteManager.getNoteCount());
        // With an expired account, the paid type leads to the renewal page rather than to log-in.
        expiredAccount();
        add("四象限");
        app.click("立即续费");
        assertTrue(top() instanceof VipRenewPage);
    }

    @Test
    public void theSearchBoxMatchesTextAndTitleAndAnEmptyListShowsTheTip() throws Exception {
        app.start();
        // An empty store shows the tip instead of rows, and the two shared notes hide it.
        assertNotNull(app.find("未添加便签"));
        share("buy apples");
        share("call bob");
        assertNull(app.find("未添加便签"));
        // a title, as the editor gives one
        Note bob = NoteManager.getNotes().get(1);
        bob.extraInfo = "Weekend";
        NoteManager.refreshNote(bob.id);

        app.kill();
        app.launch();
        AppDriver.until(() -> NoteManager.getNotes().stream().allMatch(n -> n.preview != null));
        // The search ignores case and also looks at titles: "APPLE" finds "buy apples", "weekend"
        // finds the note titled "Weekend", whose row shows the title and the text on two lines,
        // and "zebra" finds nothing.
        app.type("请输入搜索关键字", "APPLE");
        assertEquals(1, rows());
        app.type("请输入搜索关键字", "weekend");
        assertEquals(1, rows());
        assertNotNull(app.find("Weekend\ncall bob"));
        app.type("请输入搜索关键字", "zebra");
        assertEquals(0, rows());
        // a reload while nothing matches shows the tips; clearing the search shows the list again
        EventBus.dispatch(EventType.NEWNOTE);
        app.type("请输入搜索关键字", "");
        assertEquals(2, rows());
        assertEquals(View.VISIBLE, ((View) AppDriver.field(list(), "notesList")).getVisibility());
    }

    @Test
    public void refreshSyncsWithAnAccountElseOpensTheLogin() throws Exception {
        app.start();
        // Without an account, refresh opens the log-in page; once a member is logged in, the same
        // button starts a sync.
        tap("refreshButton");
        assertTrue(top() instanceof LoginPage);
        back();
        TestAccounts.member(app, "13800000112");
        tap("refreshButton");
        // the sync started; without a server it ends in the status bar's failure line
        AppDriver.until(() -> !SyncManager.isSyncing());
        AppDriver.idle();
        assertEquals(View.VISIBLE, ((View) AppDriver.field(list(), "statusBar")).getVisibility());
        assertNotNull(app.find("同步失败，请检查网络后重试"));
    }

    @Test
    public void aRowOpensItsNoteByTypeAndAPrivateOneAsksThePasswordFirst() throws Exception {
        // The account's short password is set on the server, encoded with AppUtils, before the app
        // starts and logs in with that account.
        JSONObject acc = TestAccounts.paid("13800000113", "abc12345");
        TestAccounts.call("modifyShortPassword", "uid", acc.getString("uid"), "token", acc.getString("token"),
                "shortpass", AppUtils.encodePassword("1234"));
        app.start();
        TestAccounts.logIn(app, "13800000113", "abc12345");
        share("plain words");
        add("高级待办");
        back();
        // The note at index 1 gets notifyPending, saved through refreshNote; after the relaunch, a
        // tap on its row asks for the short password before anything opens.
        Note tasks = NoteManager.getNotes().get(1);
        tasks.notifyPending = true;
        NoteManager.refreshNote(tasks.id);
        app.kill();
        app.launch();
        AppDriver.until(() -> NoteManager.getNotes().stream().allMatch(n -> n.preview != null));

        app.click("plain words");
        assertTrue(top() instanceof NotesEditPage);
        back();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapRow(tasks);
        assertTrue(top() instanceof NotesPage);
        // The wrong code 1235 keeps the list on top and shows the error toast, and the right code
        // 1234 then opens the detail editor.
        for (String digit : new String[]{"1", "2", "3", "5"}) {
            app.click(digit);
        }
        assertTrue(top() instanceof NotesPage);
        assertEquals("密码错误，请重新输入", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (String digit : new String[]{"1", "2", "3", "4"}) {
            app.click(digit);
        }
        assertTrue(top() instanceof NoteDetailPage);
    }

    /** The shown row of note. */
    static View row(Note note) throws Exception {
        // Only the rows the ListView has created as children are scanned, so a note with no
        // laid-out row is not found and the method throws. Each row keeps its item in a field
        // named note, which keeps the Note in its own note field, and the clickable part is
        // itemContent.
        ListView notes = AppDriver.field(list(), "notesList");
        for (int i = 0; i < notes.getChildCount(); i++) {
            if (((Note) AppDriver.field(AppDriver.field(notes.getChildAt(i), "note"), "note")).id == note.id) {
                return AppDriver.field(notes.getChildAt(i), "itemContent");
            }
        }
        throw new AssertionError("no row shows note " + note.id);
    }

    static void tapRow(Note note) throws Exception {
        row(note).performClick();
        AppDriver.idle();
    }

    @Test
    public void backClosesTheOpenPageAndTwiceWithinThreeSecondsLeaves() throws Exception {
        app.start();
        // The first back closes the editor, and the second, on the list, only shows the exit hint
        // toast.
        add("普通便签");
        back();
        assertTrue(top() instanceof NotesPage);
        back();
        assertEquals("再按一次返回键将退出应用", AppDriver.toast());
        // 3.1 seconds pass, beyond the three-second window, so the next back counts as a first
        // press again and only the one after it finishes the activity.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        app.controller.get().onBackPressed();
        assertFalse(app.controller.get().isFinishing());
        app.controller.get().onBackPressed();
        assertTrue(app.controller.get().isFinishing());
    }
}
