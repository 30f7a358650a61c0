/*
 * Resets a paid account's password through the forgotten-password page and then logs in with the
 * new one. The number typed on the login page is the one the reset uses, since it is never typed
 * again. After the reset the login page must be back on top, with the activity still open.
 */
package com.dorrodex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.TestAccounts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordPageTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void resetWithTheSentCodeClosesOnlyThePageAndTheNewPasswordLogsIn() throws Exception {
        TestAccounts.paid("13800000301", "abc12345");
        LoginPageTest.openLogin(app);
        app.type("请填写邮箱或手机号", "13800000301");
        app.click("忘记密码？");
        AppDriver.settle();
        app.click("获取验证码");
        AppDriver.until(() -> AppDriver.server().lastCode("13800000301") != null);
        app.type("验证码", AppDriver.server().lastCode("13800000301"));
        app.type("请输入新密码", "newpass1");
        app.click("确认修改");
        AppDriver.until(() -> MainPage.getInstance().getTopPage() instanceof LoginPage);
        AppDriver.settle();
        // The reset must close only its own page; a finishing activity would mean the whole app
        // had closed.
        assertFalse(app.controller.get().isFinishing());

        LoginPageTest.login(app, "13800000301", "newpass1");
        // ConfigStore gains an account only once the login with the new password has succeeded.
        AppDriver.until(() -> ConfigStore.getInstance().hasAccount());
        assertEquals("13800000301", ConfigStore.getInstance().username);
    }
}
