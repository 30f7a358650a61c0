/*
 * Drives the app from its start screen through the side menu and the log-in page to the account
 * migration page. It then reads the QR code that page shows and checks that the code holds a
 * migration link with a 24-digit hex ticket. The image is taken from the page's private qrImage
 * field by reflection and decoded with ZXing.
 */
package com.dorrodex.login;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountTransferPageTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Reads the code as the screen shows it: on white, with a white margin. The image holds the code
     * alone, so it is read as such (PURE_BARCODE); the finder search misses about 1 in 80 codes of
     * random tickets, even as ZXing itself draws them.
     */
    private static String decode(Bitmap qr) throws Exception {
        // The bitmap is copied onto an all-white square with a 40-pixel margin on each side, so a
        // 100 x 100 image becomes 180 x 180.
        int margin = 40, w = qr.getWidth(), h = qr.getHeight(), side = w + 2 * margin;
        int[] pixels = new int[w * h], shown = new int[side * side];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        java.util.Arrays.fill(shown, 0xffffffff);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only pixels at least half opaque are painted, made fully opaque; the rest stay
                // white, as a transparent area would look on a white screen.
                if ((pixels[y * w + x] >>> 24) >= 0x80) {
                    shown[(y + margin) * side + x + margin] = pixels[y * w + x] | 0xff000000;
                }
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(side, side, shown))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void theMigrationLinkShowsTheTicketAsAQrCode() throws Exception {
        app.start();
        // Waits for the config's needSync flag before the menu is opened.
        AppDriver.until(() -> ConfigStore.getInstance().needSync);
        app.tap(MainPage.getInstance().getTopPage(), "menuButton");
        AppDriver.settle();
        app.click("登录同步账号");
        AppDriver.settle();
        app.click(">小孩便签账号迁移<");
        AppDriver.settle();
        AppDriver.until(() -> app.find("请截图保存图片，并使用微信扫码打开链接。账号迁移完毕后返回APP登录界面登录") != null);

        Field image = AccountTransferPage.class.getDeclaredField("qrImage");
        image.setAccessible(true);
        Bitmap qr = ((BitmapDrawable) ((ImageView) image.get(MainPage.getInstance().getTopPage())).getDrawable()).getBitmap();
        // The ticket has to be exactly 24 lowercase hex digits.
        assertTrue(decode(qr).matches("https://transfer\\.example/web/index\\.html\\?ticket=[0-9a-f]{24}"));
    }
}
