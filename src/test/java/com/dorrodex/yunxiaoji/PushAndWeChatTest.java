/*
 * Checks how the push and WeChat SDKs are wired in the manifest, and what the app does once each
 * reaches it. Push SDK broadcasts must resolve to the app's receiver and its service action to the
 * app's service. A notification tap must cold-start the main activity on the note named in the
 * push's extras, shown read-only. WeChat's refresh broadcast must reach the app's register
 * receiver, guarded by WeChat's send permission, and lead to a register broadcast that carries the
 * app's WeChat id.
 */
package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dorrodex.framework.Page;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NotesEditPage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAndWeChatTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();

    @Test
    public void thePushComponentsAreDeclaredAndAPushOpensItsNoteReadOnly() throws Exception {
        // the SDK hands its callbacks to the app's receiver and binds the app's service
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(
                new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(context.getPackageName()), 0);
        assertEquals(JPushReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // setPackage limits resolution to this app's own service.
        ResolveInfo service = pm.resolveService(new Intent("cn.jiguang.user.service.action").setPackage(context.getPackageName()), 0);
        assertEquals(JPushService.class.getName(), service.serviceInfo.name);

        app.start();
        Note note = NoteManager.createNote(0, 1, "明天开会");
        // The app is killed so that the push intent below starts it from a stopped state, as a
        // notification tap on a stopped app does.
        app.kill();
        // a tap on the notification: the app starts with the push's extras
        Intent open = new Intent("com.dorrodex.yunxiaoji.VIEWNOTE").setPackage(context.getPackageName())
                .putExtra("JMessageExtra", new JSONObject().put("n_extras", new JSONObject().put("nid", note.id)).toString());
        // Here n_extras is a nested object, {"n_extras":{"nid":N}}, rather than a JSON string;
        // this form must also resolve to the main activity and open the note.
        assertEquals(YunXiaoJi.class.getName(), pm.resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        app.launch(open);
        Page top = MainPage.getInstance().getTopPage();
        assertTrue(top instanceof NotesEditPage);
        // The editor keeps the note it opened in its notes field, so the ids must match.
        assertEquals(note.id, ((Note) AppDriver.field(top, "notes")).id);
        assertTrue((Boolean) AppDriver.field(top, "readOnly"));
    }

    @Test
    public void weChatsRefreshBroadcastRegistersTheAppWithWeChat() {
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        ResolveInfo receiver = pm.queryBroadcastReceivers(refresh, 0).get(0);
        assertEquals(AppRegister.class.getName(), receiver.activityInfo.name);
        assertEquals("com.tencent.mm.plugin.permission.SEND", receiver.activityInfo.permission);

        context.sendBroadcast(refresh);
        AppDriver.idle();
        // the SDK's registerApp tells WeChat the app id
        Intent told = null;
        // Only the last register broadcast found is kept, and the assert reads its content extra.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(sent.getAction())) {
                told = sent;
            }
        }
        assertEquals("weixin://registerapp?appid=" + AppConstants.WECHAT_APP_ID, told.getStringExtra("_mmessage_content"));
    }
}
