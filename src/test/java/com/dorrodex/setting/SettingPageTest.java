/*
 * Exercises the settings page through AppDriver used as a JUnit rule. Each test opens the page
 * from the main menu with openSettings, then clicks rows by their visible titles. The first test
 * flips switches and picks a widget font zoom, then checks a toast and the about page. After a
 * kill and relaunch it reads the stored values back from ConfigStore. The other two tests log in
 * first with LoginPageTest.loggedIn, then check which page each account row opens, the unregister
 * request and logging out.
 */
package com.dorrodex.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dorrodex.login.LoginPage;
import com.dorrodex.login.LoginPageTest;
import com.dorrodex.login.ResetPasswordPage;
import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.SmsRechargePage;
import com.dorrodex.yunxiaoji.VipRenewPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {
    /**
     * As a rule, the driver wraps every test, so no explicit tearDown is needed here.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Each settle lets the menu, and then the settings page, appear before the next lookup.
     */
    private void openSettings() throws Exception {
        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("选项");
        AppDriver.settle();
    }

    /** Flips the switch of the row titled title, as a tap on it does. */
    private void toggle(String title) {
        // Climbs from the matched title view to its enclosing SettingItemView. The title must sit
        // inside one, or the walk runs out of View parents.
        View row = app.find(title);
        while (!(row instanceof SettingItemView)) {
            row = (View) row.getParent();
        }
        // Clicks every SwitchButton child directly, so one call flips each switch in the row once.
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            if (((ViewGroup) row).getChildAt(i) instanceof SwitchButton) {
                ((ViewGroup) row).getChildAt(i).performClick();
            }
        }
        AppDriver.idle();
    }

    /**
     * Goes back through the activity's onBackPressed, as the system back key does.
     */
    private void back() {
        app.controller.get().onBackPressed();
        AppDriver.settle();
    }

    @Test
    public void optionsAreStoredAcrossARestartAndTheTipAndAboutPageShow() throws Exception {
        app.start();
        openSettings();
        toggle("待办事项完成后移至便签底部");
        toggle("待办事项未到重复日可提前完成");
        toggle("换行时自动添加索引");
        app.click("桌面插件字体放大倍数");
        AppDriver.settle();
        app.click("120%");
        app.click("电脑端下载");
        assertEquals("请在电脑端使用浏览器输入网址https://download.example下载软件", ShadowToast.getTextOfLatestToast());
        app.click("关于云小记");
        AppDriver.settle();
        assertNotNull(app.find("关于我们"));
        assertNotNull(app.find("1.2.3"));
        back();
        assertTrue(MainPage.getInstance().getTopPage() instanceof SettingPage);

        // Killing and relaunching means the asserted values must have survived a restart.
        app.kill();
        app.launch();
        ConfigStore config = ConfigStore.getInstance();
        // Each toggle flips its switch once, so these expect the opposite of what the page showed
        // on entry.
        assertFalse(config.autoSortTask);
        assertTrue(config.taskCanFinishInAdvance);
        assertFalse(config.autoIndex);
        // 120 comes from clicking the "120%" choice in the font zoom list.
        assertEquals(120, config.widgetFontZoom);
    }

    @Test
    public void accountRowsOpenTheirPages() throws Exception {
        LoginPageTest.loggedIn(app, "13800000501");
        openSettings();
        assertNotNull(app.find("13800000501"));
        // pages and rows are parallel arrays: the row at index i must open a page of class
        // pages[i].
        Class<?>[] pages = {LoginPage.class, VipRenewPage.class, SmsRechargePage.class, ResetPasswordPage.class};
        String[] rows = {"当前账号", "账号有效期", "消息提醒次数", "修改密码"};
        for (int i = 0; i < rows.length; i++) {
            app.click(rows[i]);
            AppDriver.settle();
            // The row title is the failure message, which names the row that opened the wrong
            // page.
            assertTrue(rows[i], pages[i].isInstance(MainPage.getInstance().getTopPage()));
            back();
        }
        app.click("给软件点个赞");
        // Reads the activity the rating row started from the application's shadow. Only its action
        // is checked.
        Intent market = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
    }

    @Test
    public void unregisterAsksTheServerAndLogOutForgetsTheAccount() throws Exception {
        LoginPageTest.loggedIn(app, "13800000502");
        openSettings();
        app.click("注销账号");
        app.click("继续注销");
        // Waits for the toast, since it shows only after the server's reply comes back.
        AppDriver.until(() -> "注销申请已提交，30天内未再使用，账号将被注销".equals(ShadowToast.getTextOfLatestToast()));

        app.click("退出当前账号");
        AppDriver.settle();
        app.click("仅退出账号");
        assertEquals("已退出当前账号", ShadowToast.getTextOfLatestToast());
        assertFalse(ConfigStore.getInstance().hasAccount());
    }
}
