/*
 * Tests the side menu: the rows it offers when logged out and when logged in, the account and paid
 * time it shows, and the group page. open and tap reach menu rows by label. restart relaunches the
 * app and waits for the start-up log-in to store a later expiry. groupRow, rowAction and addGroup
 * drive the group page through its private fields, and groups() reads the group names back from
 * NoteManager's tags.
 */
package com.dorrodex.yunxiaoji;

import static com.dorrodex.yunxiaoji.NotesListTest.tap;
import static com.dorrodex.yunxiaoji.NotesListTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorrodex.login.LoginPage;
import com.dorrodex.notes.JoinTeamPage;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NoteTextSpan;
import com.dorrodex.setting.SettingPage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu: its rows, the account it shows, and group management. Native graphics: the
 * group name field measures its label with real fonts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideMenuTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Each test starts with the app aimed at an address no server answers.
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
    }

    /** Opens the side menu, then the row labelled row. */
    void open(String row) throws Exception {
        tap("menuButton");
        app.click(row);
    }

    /** The process ends and the app starts again: its start-up log-in brings the paid time anew. */
    void restart() throws Exception {
        // Read before the kill, so the wait below can tell when the relaunched app has stored a
        // new value.
        long before = ConfigStore.getInstance().expiresDate;
        app.kill();
        app.launch();
        // Waits until the stored expiry passes its old value, which shows that the start-up log-in
        // brought in the new paid time.
        AppDriver.runUntil(() -> ConfigStore.getInstance().expiresDate > before);
    }

    @Test
    public void everyRowOpensItsPageAndTheMenuShowsTheAccount() throws Exception {
        app.start();
        tap("menuButton");
        // Logged out, the menu header shows these two texts in place of an account.
        assertNotNull(app.find("未登录"));
        assertNotNull(app.find("开通云同步功能，随时随地查看你的便签"));
        app.click("同步记录");
        // Logged out, 同步记录 only shows a toast and opens no page.
        assertEquals("请先登录同步账号", AppDriver.toast());
        app.click("加入团队便签");
        // Logged out, 加入团队便签 first offers a log-in through 去登录.
        app.click("去登录");
        assertTrue(top() instanceof LoginPage);
        app.back();
        app.click("登录同步账号");
        assertTrue(top() instanceof LoginPage);
        app.back();
        app.click("选项");
        assertTrue(top() instanceof SettingPage);
        app.back();
        app.click("分组管理");
        assertTrue(top() instanceof GroupManagePage);
        app.back();
        // The first back closes the group page, the second closes the menu.
        app.back();
        assertTrue(top() instanceof NotesPage);

        TestAccounts.member(app, "13800000131");
        ConfigStore.getInstance().nickname = "小明";
        open("同步记录");
        assertTrue(top() instanceof SyncHistoryPage);
        app.back();
        assertNotNull(app.find("小明"));
        // 30 paid days, counted on the app's clock and the server's
        assertTrue(app.find("账号将于29天后到期") != null || app.find("账号将于30天后到期") != null);
        app.click("加入团队便签");
        assertTrue(top() instanceof JoinTeamPage);
        app.back();
        app.click("立即续费");
        assertTrue(top() instanceof VipRenewPage);
        app.back();
        app.click("更换登录账号");
        assertTrue(top() instanceof LoginPage);
        app.back();
        app.back();
        // a year more, then 45 more, paid; the app learns it at its start-up log-in
        String uid = ConfigStore.getInstance().uid;
        TestAccounts.pay(uid, "vip365");
        restart();
        tap("menuButton");
        // expiresDate is in seconds, so it is multiplied by 1000 for Date's milliseconds and then
        // shown in the Chinese year-month-day form.
        assertNotNull(app.find("账号有效期至：" + new java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.CHINA)
                .format(new java.util.Date(ConfigStore.getInstance().expiresDate * 1000))));
        app.back();
        // Fifteen more vip1095 purchases; after the restart, the menu shows 永久VIP in place of a
        // date.
        for (int i = 0; i < 15; i++) {
            TestAccounts.pay(uid, "vip1095");
        }
        restart();
        tap("menuButton");
        assertNotNull(app.find("永久VIP"));
    }

    /** The shown group row named name, in the group page. */
    View groupRow(String name) {
        // Climbs from the label's view to the enclosing view whose class is GroupRowView; a label
        // outside any group row ends in an exception, never in null.
        View view = app.find(name);
        while (!view.getClass().getSimpleName().equals("GroupRowView")) {
            view = (View) view.getParent();
        }
        return view;
    }

    void rowAction(String group, String button) throws Exception {
        ((View) AppDriver.field(groupRow(group), button)).performClick();
        AppDriver.idle();
    }

    void addGroup(String name) throws Exception {
        ((View) AppDriver.field(top(), "addButton")).performClick();
        AppDriver.idle();
        app.type("请输入分组名", name);
        app.click("确定");
    }

    static List<String> groups() {
        List<String> names = new ArrayList<>();
        // Tag names in NoteManager's order, which the drag below must change; the default group is
        // not among them.
        for (NoteTextSpan tag : NoteManager.getTags()) {
            names.add(tag.content);
        }
        return names;
    }

    @Test
    public void groupsAreAddedRenamedDeletedAndReorderedAndKeptAcrossARestart() throws Exception {
        app.start();
        app.share("errand");
        open("分组管理");
        addGroup("Home");
        addGroup("Work");
        addGroup("Play");
        rowAction("Work", "renameButton");
        app.type("请输入分组名", "Job");
        app.click("确定");
        rowAction("默认分组", "renameButton");
        // The default group refuses rename and delete, saying so in a toast.
        assertEquals("默认分组不可重命名", ShadowToast.getTextOfLatestToast());
        rowAction("默认分组", "deleteButton");
        assertEquals("默认分组不可删除", ShadowToast.getTextOfLatestToast());
        Note errand = NoteManager.getNotes().get(0);
        // Puts the note in the first tag, Home, by its start value, so that deleting Home can be
        // seen to move it back to group 0.
        errand.group = NoteManager.getTags().get(0).start;
        NoteManager.refreshNote(errand.id);
        rowAction("Home", "deleteButton");
        app.click("删除分组");
        assertEquals(0, errand.group);

        // drag Play above Job
        View play = groupRow("Play");
        ((View) AppDriver.field(play, "contentLayout")).performLongClick();
        ListView list = (ListView) play.getParent();
        // Moves from y=500 to one row height plus 10 pixels higher, then lifts there; with a
        // 100-pixel row that is 500 to 390, dropping Play one slot up.
        int from = 500;
        int to = from - play.getHeight() - 10;
        for (int y : new int[]{from, to}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, to, 0));
        AppDriver.idle();
        assertEquals(List.of("Play", "Job"), groups());

        // Relaunched without any wait: the order and the note's group come from what was stored.
        app.kill();
        app.launch();
        assertEquals(List.of("Play", "Job"), groups());
        assertEquals(0, NoteManager.getNotes().get(0).group);
        open("分组管理");
        // the default group stays first and can't be dragged
        ((View) AppDriver.field(groupRow("默认分组"), "contentLayout")).performLongClick();
        // Long-pressing the default group starts no drag, so the overlay stays hidden.
        assertEquals(View.GONE, ((View) AppDriver.field(top(), "dragOverlay")).getVisibility());
    }
}
