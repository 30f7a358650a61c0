/*
 * Checks the next start after a log-in. The app is killed after logging in, while another device
 * binds an e-mail address to the account through the server's HTTP paths. On relaunch the app must
 * log in with what it stored, pick up the new address and show the days left on its 7-day
 * purchase. Its 立即续费 must then open the renewal page.
 */
package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;

import com.dorrodex.login.LoginPageTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupLoginTest {
    /**
     * A plain field, not a rule, so tearDown kills the app after each test.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() throws Exception {
        app.kill();
    }

    @Test
    public void theNextStartLogsInWithTheStoredTokenRefreshesTheAccountAndWarnsOfExpiry() throws Exception {
        JSONObject account = TestAccounts.register("13800000601", "abc12345");
        TestAccounts.pay(account.getString("uid"), "vip7");
        LoginPageTest.openLogin(app);
        LoginPageTest.login(app, "13800000601", "abc12345");
        // The account must be stored before the kill, so that the relaunch has something to log in
        // with.
        AppDriver.until(() -> ConfigStore.getInstance().hasAccount());
        app.kill();

        // meanwhile another device binds an e-mail address to the account
        TestAccounts.call("vcodeForEmail", "account", "startup601@example.com");
        // The verification code is read from the server's record of the last code sent to that
        // address.
        TestAccounts.call("bindAccountNoPassword", "uid", account.getString("uid"), "token", account.getString("token"),
                "uname", "startup601@example.com", "acctype", "email", "vcode", AppDriver.server().lastCode("startup601@example.com"));

        app.launch();
        // 7 days paid: 6 whole days left, or 7 where the app's clock (Robolectric's) lags the server's
        AppDriver.until(() -> app.find("账号将于6天后到期") != null || app.find("账号将于7天后到期") != null);
        assertEquals("startup601@example.com", ConfigStore.getInstance().email);
        app.click("立即续费");
        AppDriver.settle();
        assertEquals(VipRenewPage.class, MainPage.getInstance().getTopPage().getClass());
    }
}
