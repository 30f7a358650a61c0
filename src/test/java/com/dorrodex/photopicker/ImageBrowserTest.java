/*
 * Drives an ImageBrowser in a Robolectric run over three images: a PNG written to the app's cache
 * dir, a PNG served by a loopback HttpServer, and a two-frame GIF built with ImageIO. The test
 * starts the server and points the "yunxiaoji.host" system property at it before the app starts.
 * It then pages through the images with viewer.next() and waits on background loads with
 * waitUntil. It reads private state such as the viewer, its zoom, gifLoaderRunning and
 * loadingLayout through the reflective field helper. tearDown undoes the three pieces of shared
 * setup: the running app, the system property and the server.
 */
package com.dorrodex.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowserTest {
    /**
     * A fresh driver per test instance; app.start() and app.kill() bracket its use.
     */
    private final AppDriver app = new AppDriver();
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        app.kill();
        System.clearProperty("yunxiaoji.host");
        server.stop(0);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Polls about every 20 ms for up to 10 s. AppDriver.idle() runs between checks so that
     * main-looper work posted by loader threads can land and make the condition true.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            // The check comes before the sleep, so a condition that is never met fails the test
            // after the deadline instead of hanging it.
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            AppDriver.idle();
        }
    }

    private static ImageModel.ImageItem item(String path) {
        ImageModel.ImageItem item = new ImageModel.ImageItem();
        item.path = path;
        return item;
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. Only the size matters: the tests tell
     * images apart by aspect ratio.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A two-frame GIF: a red square, then a blue one. */
    private static byte[] gif() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Takes the first GIF writer ImageIO offers. prepareWriteSequence, writeToSequence and
        // endWriteSequence must run in that order to produce a multi-frame stream.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        writer.prepareWriteSequence(null);
        for (int rgb : new int[]{0xff0000, 0x0000ff}) {
            BufferedImage frame = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            // Fills the frame pixel by pixel, with i % 40 as the column and i / 40 as the row. For
            // example, i = 41 sets (1, 1).
            for (int i = 0; i < 40 * 40; i++) {
                frame.setRGB(i % 40, i / 40, rgb);
            }
            writer.writeToSequence(new javax.imageio.IIOImage(frame, null, null), null);
        }
        writer.endWriteSequence();
        // Closing the ImageOutputStream flushes the buffered frames into out before toByteArray
        // reads it.
        stream.close();
        return out.toByteArray();
    }

    private static File write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /**
     * Both events share downTime t, and the UP arrives 30 ms later at the same point. Two calls in
     * a row form the double tap that the test relies on.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showsLocalServedAndAnimatedImagesPagesAndZooms() throws Exception {
        final byte[] served = png(200, 100);
        // Port 0 lets the OS choose a free port, which is read back with getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        // Set before app.start() so the app sees this host from the start.
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:" + server.getAddress().getPort());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/photo.png";
        app.start();
        File dir = app.controller.get().getCacheDir();
        File local = write(new File(dir, "a.png"), png(300, 400));
        File animated = write(new File(dir, "b.gif"), gif());

        final ImageBrowser browser = new ImageBrowser(app.controller.get());
        MainPage.getInstance().showOverlayPlain(browser);
        AppDriver.idle();
        // The order local, served, animated at start index 0 fixes the page labels 1/3, 2/3 and
        // 3/3 checked below.
        browser.setImages(new ImageModel.ImageItem[]{item(local.getPath()), item(url), item(animated.getPath())}, 0);
        waitUntil(() -> browser.getCurBitmap() != null);
        assertNotNull(app.find("1/3"));
        // 300 / 400 = 0.75 shows the local file was decoded. The 0.01 tolerance absorbs rounding
        // if the loader samples the image down.
        assertEquals(3f / 4f, (float) browser.getCurBitmap().getWidth() / browser.getCurBitmap().getHeight(), 0.01f);

        // a double tap zooms the fitted image in
        final ImageViewer viewer = (ImageViewer) field(browser, "viewer");
        // The fitted zoom is read before the taps, so the comparison below measures what the
        // double tap changed.
        float fit = (Float) field(viewer, "zoom");
        tap(viewer, 360, 640);
        tap(viewer, 360, 640);
        assertTrue((Float) field(viewer, "zoom") > fit);

        // the served image comes through the image cache
        viewer.next();
        AppDriver.idle();
        assertNotNull(app.find("2/3"));
        // A non-null bitmap alone is not enough, since the earlier one may still be current. The
        // 2:1 ratio of the 200×100 served PNG identifies the new one.
        waitUntil(() -> browser.getCurBitmap() != null && browser.getCurBitmap().getWidth() == 2 * browser.getCurBitmap().getHeight());
        assertTrue(new com.dorrodex.dn.FileCache(null, 0, 1).isCached(url));

        // the GIF plays, and the loading overlay goes once the decoder is done
        viewer.next();
        AppDriver.idle();
        assertNotNull(app.find("3/3"));
        // The GIF loader must be seen running before the overlay check, so the GONE state comes
        // after decoding has started.
        waitUntil(() -> (Boolean) field(viewer, "gifLoaderRunning"));
        waitUntil(() -> ((View) field(browser, "loadingLayout")).getVisibility() == View.GONE);
    }
}
