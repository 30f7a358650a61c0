package com.dorrodex.yunxiaoji;

import com.dorrodex.utils.AppUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Accounts on the server replacement, made over its HTTP paths as another device would; only the
 * payment is test-only (YxjServer.markPaid).
 */
public class TestAccounts {
    /** Registers a phone number with a password; returns the login block (uid, token: unpaid). */
    public static JSONObject register(String phone, String password) throws Exception {
        call("vcodeForMobile", "phone", phone);
        String code = AppDriver.server().lastCode(phone);
        call("userRegister", "uname", phone, "password", AppUtils.encodePassword(password), "acctype", "mobile", "vcode", code);
        return call("userLogin", "uname", phone, "password", AppUtils.encodePassword(password), "acctype", "mobile")
                .getJSONObject("data").getJSONObject("login");
    }

    /** A registered account with 30 paid days. */
    public static JSONObject paid(String phone, String password) throws Exception {
        JSONObject login = register(phone, password);
        pay(login.getString("uid"), "vip30");
        return login;
    }

    /** Orders goods (vip7, vip30 ...: goods.json) for the account and marks the order paid. */
    public static void pay(String uid, String goodsid) throws Exception {
        call("aliAppPay", "uid", uid, "username", "", "goodsid", goodsid);
        List<String> orders = AppDriver.server().orderIds();
        AppDriver.server().markPaid(orders.get(orders.size() - 1));
    }

    /** Logs the app in from the side menu, as a user does, and waits for the sync that follows. */
    public static void logIn(AppDriver app, String phone, String password) throws Exception {
        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("登录同步账号");
        AppDriver.settle();
        app.type("请填写邮箱或手机号", phone);
        app.type("密码", password);
        app.tap(MainPage.getInstance().getTopPage(), "loginButton");
        AppDriver.runUntil(() -> ConfigStore.getInstance().hasAccount() && !SyncManager.isSyncing());
        AppDriver.settle();
    }

    /**
     * The running app logs in to a new account paid for 30 days; then the server goes out of
     * reach, as for a device offline, so what the app queues for sync stays queued.
     */
    public static void member(AppDriver app, String phone) throws Exception {
        paid(phone, "abc12345");
        logIn(app, phone, "abc12345");
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
    }

    /** Another device of the account syncs (its syncId 4242): params as the app posts them; returns the reply's data. */
    public static JSONObject sync(JSONObject login, String... params) throws Exception {
        String[] all = java.util.Arrays.copyOf(new String[]{"uid", login.getString("uid"), "token", login.getString("token"),
                "syncId", "4242"}, 6 + params.length);
        System.arraycopy(params, 0, all, 6, params.length);
        JSONObject reply = call("sync", all);
        if (reply.getInt("code") != 0) {
            throw new AssertionError(reply.toString());
        }
        return reply.getJSONObject("data");
    }

    public static JSONObject call(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder("client=test");
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(AppDriver.server().url() + "/" + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(body);
        }
        return new JSONObject(body.toString("UTF-8"));
    }
}
