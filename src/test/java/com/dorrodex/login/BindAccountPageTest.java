/*
 * Logs in a paid account, opens the settings, and binds an email using the code the test server
 * issued for it. It then checks that the stored email is set and that the server now accepts a
 * log-in with that email and the account's password.
 */
package com.dorrodex.login;

import static org.junit.Assert.assertEquals;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindAccountPageTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void settingsBindAnEmailWithTheSentCodeAndItLogsIn() throws Exception {
        LoginPageTest.loggedIn(app, "13800000401");
        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("选项");
        AppDriver.settle();
        app.click("绑定邮箱");
        AppDriver.settle();
        app.type("请填写邮箱", "Bind401@Example.com");
        app.click("获取验证码");
        AppDriver.until(() -> AppDriver.server().lastCode("Bind401@Example.com") != null);
        app.type("验证码", AppDriver.server().lastCode("Bind401@Example.com"));
        app.click("立即绑定");
        // The address was typed with capitals but is stored in lower case.
        AppDriver.until(() -> "bind401@example.com".equals(ConfigStore.getInstance().email));
        // A login code of 0 from the server is taken as proof that the bound email now logs in.
        assertEquals(0, com.dorrodex.yunxiaoji.TestAccounts.call("userLogin", "uname", "bind401@example.com",
                "password", com.dorrodex.utils.AppUtils.encodePassword("abc12345"), "acctype", "email")
                .getJSONObject("data").getJSONObject("login").getInt("code"));
    }
}
