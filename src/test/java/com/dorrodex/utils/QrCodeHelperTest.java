/*
 * Checks that QR bitmaps survive a round trip through the ZXing reader, and that cropping keeps
 * every module when the code already fills the bitmap.
 */
package com.dorrodex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QrCodeHelperTest {
    /**
     * Copies the ARGB pixels row by row with the width as stride, so pixel (x, y) lands at y *
     * width + x, the indexing decode uses.
     */
    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** Decodes the code as the screen shows it: on white, with a white border around it. */
    private static String decode(Bitmap qr) throws Exception {
        // A 600 by 600 code becomes a 680 by 680 canvas; side is both the padded width and the row
        // stride of shown.
        int border = 40, w = qr.getWidth(), h = qr.getHeight(), side = w + 2 * border;
        int[] src = pixels(qr), shown = new int[side * (h + 2 * border)];
        Arrays.fill(shown, 0xffffffff);
        // Only pixels with alpha 0x80 or more are copied, forced fully opaque; fainter ones stay
        // white, so a transparent background reads as light.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((src[y * w + x] >>> 24) >= 0x80) shown[(y + border) * side + x + border] = src[y * w + x] | 0xff000000;
        RGBLuminanceSource source = new RGBLuminanceSource(side, h + 2 * border, shown);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void theCroppedCodeDecodesBackToItsText() throws Exception {
        String url = "https://transfer.example/web/index.html?ticket=8f3a61c0d2e94b7a";
        Bitmap qr = QrCodeHelper.createQrCropped(url, 600, false);
        // The cropped bitmap keeps the requested width.
        assertEquals(600, qr.getWidth());
        assertEquals(url, decode(qr));
    }

    @Test
    public void croppingACodeWithoutPaddingKeepsEveryModule() throws Exception {
        // 21 modules of 10 px fill 210 px exactly, so there is nothing to crop
        Bitmap full = QrCodeGenerator.encodeQrCropped("abc", 210, true);
        Bitmap cropped = QrCodeGenerator.encodeQrCropped("abc", 210, false);
        assertArrayEquals(pixels(full), pixels(cropped));
    }
}
