package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final AppDriver app = new AppDriver();
    private final Application context = RuntimeEnvironment.getApplication();
    private final byte[] apk = new byte[300 * 1024];
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        app.kill();
        System.clearProperty("yunxiaoji.host");
        server.stop(0);
    }

    /** A server whose log-in answer carries an update record of the given type, and the package it names. */
    private void serve(int type) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        apk[1000] = 42;
        server.createContext("/appLogin", exchange -> {
            String data = "{\"login\":{\"code\":1},\"update\":{\"ver\":\"9.9.9\",\"url\":\"" + base
                    + "/dl/yunxiaoji.apk\",\"msg\":\"修复了若干问题\",\"type\":" + type + "}}";
            byte[] body = ("{\"code\":0,\"msg\":\"\",\"data\":" + org.json.JSONObject.quote(data) + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/dl/yunxiaoji.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            OutputStream out = exchange.getResponseBody();
            out.write(apk);
            exchange.close();
        });
        server.start();
        System.setProperty("yunxiaoji.host", base);
    }

    private void waitFor(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (app.find(text) == null) {
            assertTrue("nothing shows " + text, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            AppDriver.idle();
        }
    }

    private File downloaded() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "999_yunxiaoji.apk");
    }

    @Test
    public void optionalUpdateDownloadsChecksAndInstallsThroughTheFileProvider() throws Exception {
        Signature signature = new Signature(new byte[]{1, 2, 3});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.activities = new ActivityInfo[]{new ActivityInfo()};
        archive.signatures = new Signature[]{signature};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(downloaded().getPath(), archive);
        // as on a device, the public Download folder lies in the external storage folder
        ShadowEnvironment.setExternalStorageDirectory(downloaded().getParentFile().getParentFile().toPath());
        serve(UpdateManager.MODE_OPTIONAL);

        app.start();
        waitFor("修复了若干问题");
        assertNotNull(app.find("下次再说"));
        app.click("立刻更新");
        waitFor("安装");
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
        app.click("安装");

        Intent install = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.dorrodex.yunxiaoji.fileprovider/download/999_yunxiaoji.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(app.controller.get().isFinishing());
    }

    @Test
    public void aPackageThatFailsTheCheckIsDeletedNotInstalled() throws Exception {
        serve(UpdateManager.MODE_OPTIONAL);
        app.start();
        waitFor("立刻更新");
        app.click("立刻更新");
        waitFor("安装");
        app.click("安装");
        assertEquals("无效的安装文件！", AppDriver.toast());
        assertFalse(downloaded().exists());
    }

    @Test
    public void refusingAForcedUpdateLeavesTheApp() throws Exception {
        serve(UpdateManager.MODE_FORCE);
        app.start();
        waitFor("修复了若干问题");
        assertTrue(app.find("下次再说") == null);
        app.click("退出");
        assertTrue(app.controller.get().isFinishing());
    }
}
