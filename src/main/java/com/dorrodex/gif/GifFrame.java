package com.dorrodex.gif;

import android.graphics.Bitmap;

/**
 * One fully composed frame of a GIF animation and how long it stays on screen.
 */
public class GifFrame {
    private Bitmap bitmap;
    /**
     * Display time in milliseconds.
     */
    public int delay;

    public GifFrame(Bitmap bitmap, int delay) {
        this.bitmap = bitmap;
        this.delay = delay;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
