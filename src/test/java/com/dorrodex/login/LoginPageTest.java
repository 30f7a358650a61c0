package com.dorrodex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.TestAccounts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() throws Exception {
        app.kill();
    }

    private void openLogin() throws Exception {
        app.start();
        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("登录同步账号");
        AppDriver.settle();
    }

    private void login(String account, String password) throws Exception {
        app.type("请填写邮箱或手机号", account);
        app.type("密码", password);
        app.tap(MainPage.getInstance().getTopPage(), "loginButton");
    }

    @Test
    public void passwordLoginStoresTheAccountAndOffersTheSyncChoice() throws Exception {
        JSONObject acc = TestAccounts.paid("13800000101", "abc12345");
        TestAccounts.call("sync", "uid", acc.getString("uid"), "token", acc.getString("token"),
                "notes", "[{\"id\":777,\"type\":1,\"text\":\"云端的便签\",\"updatedTime\":100}]");
        openLogin();
        login("13800000101", "abc12345");
        AppDriver.waitFor(() -> app.find("从云端同步") != null);
        assertEquals(acc.getString("uid"), ConfigStore.getInstance().uid);
        assertEquals("13800000101", ConfigStore.getInstance().username);

        app.click("从云端同步");
        AppDriver.waitFor(() -> app.find("云端的便签") != null);
    }

    @Test
    public void unknownAccountWrongPasswordAndExpiryEachGiveTheirMessage() throws Exception {
        TestAccounts.register("13800000102", "abc12345");
        openLogin();
        login("13800000199", "abc12345");
        AppDriver.waitFor(() -> "该账号不存在".equals(ShadowToast.getTextOfLatestToast()));
        login("13800000102", "wrong999");
        AppDriver.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        login("13800000102", "abc12345");
        AppDriver.waitFor(() -> app.find("账号已过期，请先续费") != null);
        app.click("续费");
        AppDriver.settle();
        assertNotNull(app.find("VIP续费"));
        assertEquals("", ConfigStore.getInstance().uid);
    }
}
