/*
 * Checks the messaging-app sharer through the open SDK without a real client. installWeChat puts a
 * package into Robolectric's package manager carrying the signature and SDK level that the SDK
 * checks. The test shares twice. After each share it confirms an activity in that package was
 * started, then delivers the answer the client would send back through answer. The callback
 * records every result in results, so the list shows how many answers were reported and with what
 * outcome.
 */
package com.dorrodex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeChatSharerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends "success message", for example "true null".
     */
    private final List<String> results = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Uses a new driver just to kill the app that the sharer and WXEntryActivity started.
        new AppDriver().kill();
    }

    /** A WeChat whose signature and open-SDK level the SDK accepts. */
    private void installWeChat() throws Exception {
        // Reads the SDK's own expected signature from its private static field, so the installed
        // package matches whatever the SDK checks.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        // Putting the SDK level in the metadata lets the SDK's version check pass.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** WeChat's answer to a share, delivered to the app's WXEntryActivity as WeChat sends it. */
    private void answer(int errCode) {
        // Builds the response, writes it into a bundle, and adds the message extras with a
        // checksum from the SDK's own function. Launching WXEntryActivity with
        // buildActivity().setup() makes it handle the intent as a real delivery would.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        Intent intent = new Intent(context, WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        AppDriver.idle();
    }

    @Test
    public void imageSharesGoToWeChatAndTakeItsAnswer() throws Exception {
        installWeChat();
        WeChatSharer sharer = WeChatSharer.getInstance(context);
        sharer.setCallback(new WeChatSharer.ShareCallback() {
            @Override
            public void onShareResult(int logType, boolean success, String message) {
                results.add(success + " " + message);
            }
        });
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        File file = new File(context.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // The file path is handed in alongside the bitmap. true means the share was dispatched.
        assertTrue(sharer.shareImage(image, file.getPath(), true));
        assertEquals("com.tencent.mm", shadowOf(context).getNextStartedActivity().getComponent().getPackageName());
        answer(BaseResp.ErrCode.ERR_OK);
        // A second answer to the same share must add nothing, so the result list holds one entry.
        answer(BaseResp.ErrCode.ERR_OK);
        assertEquals("[true null]", results.toString());

        assertTrue(sharer.shareBitmap(image, image, false));
        assertEquals("com.tencent.mm", shadowOf(context).getNextStartedActivity().getComponent().getPackageName());
        // A cancelled share is reported as a failure with the message asserted below.
        answer(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("[true null, false 分享到微信失败]", results.toString());
    }
}
