/*
 * Drives the app's log-in page end to end against a test server. It covers password log-in
 * followed by sync from the cloud, and the messages for an unknown account, a wrong password and
 * an expired account. It also covers WeChat log-in, with the WeChat reply played by the test
 * itself. openLogin, login and loggedIn are static helpers shared with other tests, the instance
 * versions just pass the rule's driver, and waits poll with AppDriver.until.
 */
package com.dorrodex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.TestAccounts;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dorrodex.netapi.LoginResult;
import com.dorrodex.yunxiaoji.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** From the start, through the side menu to the log-in page. */
    public static void openLogin(AppDriver app) throws Exception {
        app.start();
        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("登录同步账号");
        AppDriver.settle();
    }

    public static void login(AppDriver app, String account, String password) throws Exception {
        app.type("请填写邮箱或手机号", account);
        app.type("密码", password);
        // login only fills the fields and taps; callers wait for the outcome themselves.
        app.tap(MainPage.getInstance().getTopPage(), "loginButton");
    }

    /** A paid account, logged in from the start through the log-in page. */
    public static JSONObject loggedIn(AppDriver app, String phone) throws Exception {
        JSONObject account = TestAccounts.paid(phone, "abc12345");
        openLogin(app);
        login(app, phone, "abc12345");
        // hasAccount turns true once the log-in has been stored; settle then lets the screen catch
        // up before the caller goes on.
        AppDriver.until(() -> ConfigStore.getInstance().hasAccount());
        AppDriver.settle();
        return account;
    }

    private void openLogin() throws Exception {
        openLogin(app);
    }

    private void login(String account, String password) throws Exception {
        login(app, account, password);
    }

    @Test
    public void passwordLoginStoresTheAccountAndOffersTheSyncChoice() throws Exception {
        JSONObject acc = TestAccounts.paid("13800000101", "abc12345");
        // A cloud note is put on the server first, so the later sync has something to show.
        TestAccounts.call("sync", "uid", acc.getString("uid"), "token", acc.getString("token"),
                "notes", "[{\"id\":777,\"type\":1,\"text\":\"云端的便签\",\"updatedTime\":100}]");
        openLogin();
        login("13800000101", "abc12345");
        AppDriver.until(() -> app.find("从云端同步") != null);
        assertEquals(acc.getString("uid"), ConfigStore.getInstance().uid);
        assertEquals("13800000101", ConfigStore.getInstance().username);
        assertEquals("tcp://127.0.0.1:1883", LoginResult.instance.accountInfo.mqUrl);

        app.click("从云端同步");
        AppDriver.until(() -> app.find("云端的便签") != null);
    }

    @Test
    public void unknownAccountWrongPasswordAndExpiryEachGiveTheirMessage() throws Exception {
        TestAccounts.register("13800000102", "abc12345");
        openLogin();
        // Each failed try leaves the page in place, so the next log-in reuses it. The order is an
        // unknown number, then a wrong password, then the right password on an account that is
        // registered but not paid.
        login("13800000199", "abc12345");
        AppDriver.until(() -> "该账号不存在".equals(ShadowToast.getTextOfLatestToast()));
        login("13800000102", "wrong999");
        AppDriver.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        login("13800000102", "abc12345");
        AppDriver.until(() -> app.find("账号已过期，请先续费") != null);
        app.click("续费");
        AppDriver.settle();
        assertNotNull(app.find("VIP续费"));
        // The expired account is not stored, so uid stays empty.
        assertEquals("", ConfigStore.getInstance().uid);
    }

    /** Taps the WeChat button and plays the WeChat app: it sees the auth request and answers it. */
    private void weChatAnswers(String wxUser) throws Exception {
        app.tap(MainPage.getInstance().getTopPage(), "wechatButton");
        // The button starts an activity in the WeChat package; the test reads that intent in place
        // of a real app answering it.
        Intent request = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        // The auth code names the WeChat user on the test server; state and transaction are echoed
        // from the request so the reply pairs with it.
        resp.code = wxUser;
        resp.state = req.state;
        resp.transaction = req.transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        int version = request.getIntExtra("_mmessage_sdkVersion", 0);
        // The reply goes to the app's WXEntryActivity with the message extras, carrying the same
        // SDK version the request gave.
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, "com.tencent.mm"));
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    @Test
    public void weChatLoginRegistersANewWeChatUserAndLogsIn() throws Exception {
        // Installs a package named com.tencent.mm whose signature is the value of the SDK's
        // WX_APP_SIGNATURE field, read by reflection.
        java.lang.reflect.Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        openLogin();

        weChatAnswers("wx-user-1");
        // A new WeChat user first gets a confirm prompt, then the expiry notice. Paying vip30 for
        // that uid lets the second try go through.
        AppDriver.until(() -> app.find("继续登录") != null);
        app.click("继续登录");
        AppDriver.until(() -> app.find("账号已过期，请先续费") != null);
        app.click("取消");
        TestAccounts.pay(LoginResult.instance.accountInfo.uid, "vip30");

        weChatAnswers("wx-user-1");
        // The stored account type becomes "wx" once the paid WeChat account has logged in.
        AppDriver.until(() -> "wx".equals(ConfigStore.getInstance().accountType));
        assertEquals(LoginResult.instance.accountInfo.uid, ConfigStore.getInstance().uid);

        // a WeChat account has no password of its own: its settings row renews the key instead
        String key = ConfigStore.getInstance().token;
        AppDriver.settle();
        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("选项");
        AppDriver.settle();
        app.click("修改密码");
        // Confirming renews the token; the wait ends once it differs from the key saved before.
        app.click("继续");
        AppDriver.until(() -> !key.equals(ConfigStore.getInstance().token));
        assertEquals("密钥已更新", ShadowToast.getTextOfLatestToast());
    }
}
