/*
 * Covers the first-run prompts when declined: refusing the terms twice finishes the activity,
 * accepting in the second prompt survives a kill and relaunch, and denied permissions bring a
 * notice before the notes list.
 */
package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // kill clears this property, so the later launches in the first test run against the
        // server replacement that AppDriver.launch starts.
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
    }

    @Test
    public void refusingTheTermsAsksAgainAndThenLeaves() throws Exception {
        app.launch();
        app.click("不同意");
        // The first refusal replaces the consent prompt with a second question.
        assertNull(app.find("同意并继续"));
        app.click("不同意并退出");
        assertTrue(app.controller.get().isFinishing());

        // not accepted: the next start asks again; 同意并使用 in the second question starts the app
        app.kill();
        app.launch();
        app.click("不同意");
        app.click("同意并使用");
        app.answerPermissions(true);
        assertTrue(MainPage.getInstance().getTopPage() instanceof NotesPage);
        // kill keeps files and preferences, so the acceptance carries into the next launch.
        app.kill();
        app.launch();
        assertNull(app.find("同意并继续"));
        assertNotNull(app.find("未添加便签"));
    }

    @Test
    public void refusedPermissionsShowTheNoticeThenTheList() {
        app.launch();
        app.click("同意并继续");
        app.answerPermissions(false);
        app.click("取消");
        assertNotNull(app.find("未获取到部分权限，APP部分功能可能无法正常运行"));
        app.click("确定");
        assertTrue(MainPage.getInstance().getTopPage() instanceof NotesPage);
        assertNotNull(app.find("未添加便签"));
    }
}
