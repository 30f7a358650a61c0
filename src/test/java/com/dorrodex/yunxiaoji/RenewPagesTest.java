/*
 * Tests the two pages that take payment: VIP renewal and SMS credit. Each lists the server's
 * packages with prices and pays through Alipay or WeChat. Orders are read and marked paid on the
 * server through AppDriver.server(). WeChat is a package installed into Robolectric's package
 * manager, whose answer is delivered straight to the app's WXPayEntryActivity, and one test
 * shadows Alipay's PayTask so its payment succeeds. Every test starts from an expired member, and
 * tearDown waits for syncs to end before killing the app.
 */
package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static com.dorrodex.yunxiaoji.AppDriver.toast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dorrodex.yunxiaoji.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RenewPagesTest {
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() throws Exception {
        // the syncs a payment starts end here, not in the next test
        AppDriver.runUntil(() -> !SyncManager.isSyncing());
        app.kill();
    }

    /**
     * A member whose paid time has run out, logged in on this device earlier: the app starts with
     * the expiry prompt.
     */
    private JSONObject expiredMember(String phone) throws Exception {
        // The account is registered on the server and then written into ConfigStore directly, not
        // through the log-in page; the kill and launch make the app start from that stored
        // account.
        JSONObject acc = TestAccounts.register(phone, "abc12345");
        app.start();
        ConfigStore config = ConfigStore.getInstance();
        config.uid = acc.getString("uid");
        config.token = acc.getString("token");
        config.username = phone;
        config.accountType = "mobile";
        config.save();
        app.kill();
        app.launch();
        AppDriver.runUntil(() -> app.find("继续使用") != null);
        return acc;
    }

    /** The text of the view the shown page holds in the named field. */
    private static String text(String field) {
        try {
            // AppDriver.field reads the page's private field by reflection, and the checked
            // exception is wrapped so lambdas such as the runUntil conditions can call this.
            return AppDriver.<TextView>field(MainPage.getInstance().getTopPage(), field).getText().toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void vipPageShowsTheServersPackagesAndPaysOnlyOnceTheAgreementIsTicked() throws Exception {
        expiredMember("13800000901");
        app.click("立即续费");
        AppDriver.runUntil(() -> app.find("VIP 12个月") != null);
        assertNotNull(app.find("¥96.00"));
        // The price field shows 2 for the package selected at first and 48 once the 12-month
        // package is chosen.
        assertEquals("2", text("priceText"));
        app.click("VIP 12个月");
        assertEquals("48", text("priceText"));

        // Counting the server's orders before and after shows that an unticked agreement stops
        // payment before any order is made.
        int orders = AppDriver.server().orderIds().size();
        app.click("立即支付");
        assertEquals("请先阅读并同意会员服务协议！", toast());
        assertEquals(orders, AppDriver.server().orderIds().size());
    }

    @Test
    public void alipayAnswersUnpaidAndTheAccountStaysAsItWas() throws Exception {
        expiredMember("13800000902");
        app.click("立即续费");
        AppDriver.runUntil(() -> app.find("VIP 1个月") != null);
        app.click("我已阅读并同意");
        // The expiry is kept here so the failed payment can be shown to leave it unchanged.
        long expires = ConfigStore.getInstance().expiresDate;
        app.click("立即支付");
        // This test has no PayTask shadow; the attempt ends with the failure toast and the pay
        // button's label restored.
        AppDriver.runUntil(() -> "立即支付".equals(text("payButton")));
        assertEquals("支付失败！", toast());
        List<String> orders = AppDriver.server().orderIds();
        // The newest order must answer queryOrder with code 1010, the same code the cancelled
        // WeChat order gets.
        assertEquals(1010, TestAccounts.call("queryOrder", "orderid", orders.get(orders.size() - 1)).getInt("code"));
        assertEquals(expires, ConfigStore.getInstance().expiresDate);
    }

    /**
     * The WeChat app as the SDK checks it: package com.tencent.mm with WeChat's signature, naming its
     * pay entry in its meta-data.
     */
    private static void installWeChat() throws Exception {
        // The SDK's own WX_APP_SIGNATURE constant is read by reflection, so the installed package
        // carries the exact signature the SDK holds.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** Waits for the pay request the app sends to the WeChat app; returns the server's order for it. */
    private static String weChatPayRequest() throws Exception {
        AppDriver.runUntil(() -> {
            // Peeking leaves the intent queued for weChatAnswers to take; only a started activity
            // that names a component ends the wait.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        // The server's newest order is taken as the one this request pays for.
        List<String> orders = AppDriver.server().orderIds();
        return orders.get(orders.size() - 1);
    }

    /** Plays the WeChat app: takes the pay request and answers it with errCode. */
    private static PayReq weChatAnswers(int errCode) throws Exception {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        PayReq req = new PayReq();
        // The PayReq is rebuilt from the request's extras, so the answer can carry back the same
        // prepayId.
        req.fromBundle(request.getExtras());
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = req.prepayId;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        // The answer copies the request's SDK version and passes it, with the content and WeChat's
        // package, to the call that fills the checksum extra.
        int version = request.getIntExtra("_mmessage_sdkVersion", 0);
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, "com.tencent.mm"));
        // Building and setting up the activity with this intent delivers the answer as WeChat's
        // return to the app.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        AppDriver.idle();
        return req;
    }

    @Test
    public void weChatPayRequestGoesOutAndTheCancelledAnswerComesBackToThePage() throws Exception {
        expiredMember("13800000903");
        installWeChat();
        app.click("立即续费");
        AppDriver.runUntil(() -> app.find("VIP 1个月") != null);
        app.click("微信支付");
        app.click("我已阅读并同意");
        app.click("立即支付");
        String order = weChatPayRequest();
        // The prepayId sent to WeChat must be "wx" followed by the server's order id, so order 42
        // gives "wx42".
        assertEquals("wx" + order, weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL).prepayId);
        assertEquals("您已取消支付", ShadowToast.getTextOfLatestToast());
        assertEquals("立即支付", text("payButton"));
        assertEquals(1010, TestAccounts.call("queryOrder", "orderid", order).getInt("code"));
    }

    /** Alipay as a test alone may play it: the payment goes through, and the server's order is paid. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        /**
         * payV2 prefixes a URL so orderInfo parses as a query string, reads biz_content as JSON,
         * marks its out_trade_no paid on the server, then returns resultStatus 9000 to the app.
         */
        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) throws Exception {
            String biz = Uri.parse("http://pay/?" + orderInfo).getQueryParameter("biz_content");
            AppDriver.server().markPaid(new JSONObject(biz).getString("out_trade_no"));
            return Collections.singletonMap("resultStatus", "9000");
        }
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void aPaidRenewalMovesTheExpiryOnAndLetsTheMemberThrough() throws Exception {
        String uid = expiredMember("13800000904").getString("uid");
        List<Object> renewed = new ArrayList<>();
        // Collects the first argument of every RENEWAL event; a successful payment must leave
        // exactly the member's uid.
        EventBus.addListener((type, args) -> {
            if (type == EventType.RENEWAL) {
                renewed.add(args[0]);
            }
        });
        // For the expired account, joining a team from the menu shows a dialog instead; its renew
        // label can sit inside a view that is not clickable, so the loop climbs parents to the
        // first clickable one.
        app.tap(AppDriver.field(MainPage.getInstance(), "basePage"), "menuButton");
        AppDriver.settle();
        app.click("加入团队便签");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppDriver.find(dialog, "账号已过期，续费后才可使用此功能"));
        View renew = AppDriver.find(dialog, "立即续费");
        while (!renew.isClickable()) {
            renew = (View) renew.getParent();
        }
        renew.performClick();
        AppDriver.runUntil(() -> app.find("VIP 1个月") != null);
        app.click("VIP 1个月");
        app.click("我已阅读并同意");
        app.click("立即支付");
        AppDriver.runUntil(() -> app.find("支付成功！") != null);
        assertEquals(Collections.singletonList(uid), renewed);
        // After payment, the stored expiry must move more than 29 days past now (29 × 86400 =
        // 2505600 seconds) for the one-month package.
        AppDriver.runUntil(() -> ConfigStore.getInstance().expiresDate > System.currentTimeMillis() / 1000 + 29 * 86400);

        // Back on the list, the same menu entry now opens the team code input instead of the
        // dialog.
        app.tap(MainPage.getInstance().getTopPage(), "backButton");
        AppDriver.settle();
        app.click("加入团队便签");
        AppDriver.settle();
        assertNotNull(app.find("输入团签码"));
    }

    /**
     * Menu, then options, then the SMS reminder count entry; the wait ends once the 500 package
     * from the server is shown.
     */
    private void openSmsPage() throws Exception {
        app.tap(AppDriver.field(MainPage.getInstance(), "basePage"), "menuButton");
        AppDriver.settle();
        app.click("选项");
        AppDriver.settle();
        app.click("消息提醒次数");
        AppDriver.runUntil(() -> app.find("500条") != null);
    }

    @Test
    public void smsPageShowsTheServersPackagesAndThePriceOfTheChosenOne() throws Exception {
        expiredMember("13800000905");
        openSmsPage();
        assertNotNull(app.find("¥50.00"));
        // The price field shows 8 for the package selected at first and 35 after the 500 package
        // is chosen.
        assertEquals("8", text("priceText"));
        app.click("500条");
        assertEquals("35", text("priceText"));
    }

    @Test
    public void aPaidSmsRechargeThroughWeChatAddsTheCredit() throws Exception {
        expiredMember("13800000906");
        installWeChat();
        openSmsPage();
        app.click("500条");
        app.click("微信支付");
        app.click("立即支付");
        // The order is marked paid on the server before WeChat answers OK, so the server already
        // holds it as paid when the answer arrives; the credit then shows up in msgAmount as 500.
        AppDriver.server().markPaid(weChatPayRequest());
        weChatAnswers(BaseResp.ErrCode.ERR_OK);
        AppDriver.runUntil(() -> app.find("支付成功！") != null);
        AppDriver.runUntil(() -> ConfigStore.getInstance().msgAmount == 500);
    }
}
