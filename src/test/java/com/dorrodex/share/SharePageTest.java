/*
 * Shares text into the app as a new note, opens that note's share sheet, and checks what each
 * share target does. openNote starts the app once, kills it, then relaunches it with an
 * ACTION_SEND intent. addShareActivity registers fake third-party activities in Robolectric's
 * package manager so explicit targets can resolve. Each target is checked by the intent it starts
 * and by whether the sheet stays open or returns to the edit page. The final steps close the sheet
 * with a tap on its backdrop.
 */
package com.dorrodex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorrodex.notes.NotesEditPage;
import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.YunXiaoJi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePageTest {
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * The Robolectric application; started activities are read from its shadow.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** Starts the app, shares text into it as a new note and opens that note's share sheet. */
    private NotesEditPage openNote(String text) throws Exception {
        // Set before app.start() so the app's network calls go to this host.
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
        app.start();
        // Killing after the first start makes the next launch a fresh start that receives the send
        // intent.
        app.kill();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // Targets the app's launcher activity by class name, so the share goes to this app only.
        send.setClassName(context, YunXiaoJi.class.getName());
        app.launch(send);
        // Clicking the shared text opens the new note, whose edit page is then on top.
        app.click(text);
        return (NotesEditPage) MainPage.getInstance().getTopPage();
    }

    /**
     * Adds an activity with an ACTION_SEND, CATEGORY_DEFAULT, text/plain filter, the shape a
     * plain-text share looks for.
     */
    private static void addShareActivity(String pkg, String cls) {
        ComponentName name = new ComponentName(pkg, cls);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    @Test
    public void noteTextGoesToEachTarget() throws Exception {
        // Registered before openNote so both targets exist when the share sheet is built.
        addShareActivity("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        addShareActivity("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity");
        NotesEditPage editPage = openNote("明天上午十点开会");

        app.tap(editPage, "shareButton");
        assertTrue(MainPage.getInstance().getTopPage() instanceof SharePage);
        app.click("微信好友");
        // the real SDK finds no WeChat here: the sharer says so and the sheet stays
        assertEquals("本机没有安装微信客户端，无法分享到微信", AppDriver.toast());
        assertTrue(MainPage.getInstance().getTopPage() instanceof SharePage);
        app.click("微信朋友圈");
        assertTrue(MainPage.getInstance().getTopPage() instanceof SharePage);

        app.click("短信");
        // Each getNextStartedActivity call consumes one started intent, so calls must follow the
        // clicks in order.
        Intent sms = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("明天上午十点开会", sms.getStringExtra("sms_body"));

        app.click("更多");
        Intent more = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, more.getAction());
        assertEquals("text/plain", more.getType());
        // No component means an implicit intent, left for the system to resolve.
        assertNull(more.getComponent());
        assertEquals("明天上午十点开会", more.getStringExtra(Intent.EXTRA_TEXT));

        app.click("QQ");
        Intent qq = shadowOf(context).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", qq.getComponent().getClassName());
        assertEquals("明天上午十点开会", qq.getStringExtra(Intent.EXTRA_TEXT));
        // A successful third-party share closes the sheet and leaves the edit page on top.
        assertEquals(editPage, MainPage.getInstance().getTopPage());

        app.tap(editPage, "shareButton");
        app.click("新浪微博");
        Intent weibo = shadowOf(context).getNextStartedActivity();
        assertEquals("com.sina.weibo.composerinde.ComposerDispatchActivity", weibo.getComponent().getClassName());
        assertEquals("明天上午十点开会", weibo.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(editPage, MainPage.getInstance().getTopPage());

        // a tap on the dimmed backdrop closes the sheet
        app.tap(editPage, "shareButton");
        ((android.view.View) MainPage.getInstance().getTopPage()).performClick();
        // Lets the dismissal posted by the backdrop click run before the top page is checked.
        AppDriver.idle();
        assertEquals(editPage, MainPage.getInstance().getTopPage());
    }
}
