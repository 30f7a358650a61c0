package com.dorrodex.yunxiaoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does, from the launcher on a phone-sized screen, lets the first run
 * go (terms accepted, permissions granted) and writes a screenshot of the window to the file that
 * -Dscreenshot names (target/start.png by default), with a broker for push when mosquitto is
 * installed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // the MQTT broker the server replacement names, when mosquitto is installed
        Broker broker = Broker.command() != null ? new Broker() : null;
        AppDriver app = new AppDriver();
        app.start();
        View root = app.root();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        if (broker != null) {
            broker.stop();
        }
    }
}
