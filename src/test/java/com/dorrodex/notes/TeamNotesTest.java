/*
 * Exercises team notes end to end, using a local app driven by AppDriver together with direct
 * server calls made through TestAccounts. The creator's test turns a synced note into a team note,
 * refreshes its share key, removes a member and dissolves the team. The member's test joins by
 * key, restores an older synced record and quits. Server calls check the effects that the UI
 * cannot show, such as what other installs receive at their next sync.
 */
package com.dorrodex.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.EditText;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.SyncHistoryPageTest;
import com.dorrodex.yunxiaoji.SyncManager;
import com.dorrodex.yunxiaoji.SyncTest;
import com.dorrodex.yunxiaoji.TestAccounts;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeamNotesTest {
    @Rule
    public final AppDriver app = new AppDriver();

    private static JSONObject call(JSONObject acc, String path, String... params) throws Exception {
        // The account's uid and token always come first and the caller's pairs follow. For
        // example, call(member, "teamNotesJoin", "sharekey", key) sends uid, u, token, t,
        // sharekey, key; copyOf pads the array to 4 + n slots and arraycopy fills the tail.
        String[] all = java.util.Arrays.copyOf(new String[]{"uid", acc.getString("uid"), "token", acc.getString("token")}, 4 + params.length);
        System.arraycopy(params, 0, all, 4, params.length);
        return TestAccounts.call(path, all);
    }


    private void logIn(String phone) throws Exception {
        app.start();
        TestAccounts.logIn(app, phone, "abc12345");
    }

    @Test
    public void theCreatorMakesATeamNoteThenRefreshesItsKeyRemovesAMemberAndDissolvesIt() throws Exception {
        JSONObject creator = TestAccounts.paid("13800000841", "abc12345");
        JSONObject member = TestAccounts.paid("13800000842", "abc12345");
        TestAccounts.sync(creator, "notes", SyncTest.notes(41, "团队的事").toString());
        logIn("13800000841");
        app.click("从云端同步");
        // Waits until note 41 has arrived and the sync has finished, so the list holds the note
        // before it is long-clicked.
        AppDriver.runUntil(() -> NoteManager.findNoteById(41) != null && !SyncManager.isSyncing());

        app.waitFor("团队的事");
        app.longClick("团队的事");
        app.click("设为团队便签");
        AppDriver.runUntil(() -> "创建团签成功！".equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.settle();
        Note note = NoteManager.findNoteById(41);
        // The test reads the share key from audioPath and the team id from imagePath once the team
        // note exists.
        String key = note.audioPath;
        String teamid = note.imagePath;
        assertNotNull(app.find(key));
        app.controller.get().onBackPressed();
        AppDriver.settle();
        // Waits until no sync is pending or running, so the server has the team before the member
        // tries to join.
        AppDriver.runUntil(() -> !SyncManager.hasPendingSyncInfos() && !SyncManager.isSyncing());

        // Code 0 from the join call is what this test expects for a successful join.
        assertEquals(0, call(member, "teamNotesJoin", "sharekey", key).getInt("code"));
        SyncTest.refresh(app);
        app.waitFor("团队的事");
        app.longClick("团队的事");
        app.click("团签设置");
        AppDriver.settle();
        assertNotNull(app.find("13800000841(自己)"));
        assertNotNull(app.find("13800000842"));

        app.tap(MainPage.getInstance().getTopPage(), "refreshButton");
        app.click("继续");
        // Refreshing issues a new key, stored in audioPath; the new key appears on screen and the
        // old one no longer joins.
        AppDriver.runUntil(() -> !key.equals(NoteManager.findNoteById(41).audioPath));
        assertNotNull(app.find(NoteManager.findNoteById(41).audioPath));
        assertNotEquals(0, call(member, "teamNotesJoin", "sharekey", key).getInt("code"));

        ((ViewGroup) app.find("13800000842").getParent()).getChildAt(1).performClick();
        app.click("继续");
        AppDriver.runUntil(() -> app.find("13800000842") == null);
        // After the removal, the note keeps a single entry in its attachments.
        assertEquals(1, NoteManager.findNoteById(41).attachments.size());
        // the removed member's installs delete their copy at their next sync
        assertEquals("41", TestAccounts.sync(member, "notesIdMods", "41,0").getString("delIds"));

        app.click("取消团签");
        app.click("继续");
        AppDriver.runUntil(() -> !NoteManager.findNoteById(41).selected);
        // Once dissolved, the team's history call is refused with code 1009, the same code the
        // member gets after quitting in the next test.
        assertEquals(1009, call(creator, "teamNotesHistory", "teamid", teamid).getInt("code"));
        // the creator's other installs take the note back as a plain one
        JSONObject plain = TestAccounts.sync(creator, "notesIdMods", "41,0").getJSONArray("notes").getJSONObject(0);
        assertEquals(41, plain.getInt("id"));
        assertFalse(plain.getBoolean("selected"));
        // The plain copy comes back with an empty imagePath, so it no longer points at a team.
        assertEquals("", plain.getString("imagePath"));
    }

    @Test
    public void aMemberJoinsByKeySeesTheTeamRestoresARecordAndQuits() throws Exception {
        JSONObject creator = TestAccounts.paid("13800000851", "abc12345");
        JSONObject member = TestAccounts.paid("13800000852", "abc12345");
        // The team is created on the server by the creator's account, around an empty note 51; the
        // returned data string holds teamid and sharekey.
        JSONObject team = new JSONObject(call(creator, "teamNotesCreate", "notes",
                SyncTest.notes(51, "").getJSONObject(0).toString()).getString("data"));
        // Two versions are synced into the team so its history holds two records, and the later
        // one is the current text.
        for (String text : new String[]{"初稿", "定稿"}) {
            JSONObject note = SyncTest.notes(51, text).getJSONObject(0).put("selected", true).put("imagePath", team.getString("teamid"));
            TestAccounts.sync(creator, "notes", "[" + note + "]");
        }
        logIn("13800000852");

        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("加入团队便签");
        AppDriver.settle();
        ((EditText) AppDriver.field(MainPage.getInstance().getTopPage(), "codeInput")).setText(team.getString("sharekey"));
        app.click("确定");
        // The member list shows once the own number appears with its self tag, and the creator is
        // listed too.
        AppDriver.runUntil(() -> app.find("13800000852(自己)") != null);
        assertNotNull(app.find("13800000851"));
        assertEquals("定稿", NoteManager.findNoteById(51).text);

        app.click("查看同步记录");
        AppDriver.settle();
        assertNotNull(SyncHistoryPageTest.row(app, "定稿"));
        ((ViewGroup) SyncHistoryPageTest.row(app, "初稿")).getChildAt(1).performClick();
        app.click("还原");
        assertEquals("初稿", NoteManager.findNoteById(51).text);
        // Waits until the server holds the restored text, then kills and relaunches the app to
        // show the restore was stored.
        SyncTest.waitForServer(creator, "初稿");
        app.kill();
        app.launch();
        assertEquals("初稿", NoteManager.findNoteById(51).text);

        app.waitFor("初稿");
        app.longClick("初稿");
        app.click("查看团签信息");
        AppDriver.settle();
        app.click("退出团签");
        app.click("继续");
        // After quitting, the note is removed locally, and the team's history is refused to the
        // member.
        AppDriver.runUntil(() -> NoteManager.findNoteById(51) == null);
        assertEquals(1009, call(member, "teamNotesHistory", "teamid", team.getString("teamid")).getInt("code"));
    }
}
