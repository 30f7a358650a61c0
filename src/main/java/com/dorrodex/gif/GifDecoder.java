package com.dorrodex.gif;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * GIF decoder (GIF87a/GIF89a) that decodes all frames of a file on its own thread into fully
 * composed bitmaps: LZW data, global and local colour tables, transparency, disposal methods,
 * interlacing and the NETSCAPE2.0 loop count. The callback gets (true, n) after the n-th frame,
 * (true, -1) once every frame is decoded and (false, -1) when the data holds no usable frame.
 * nextFrame() then returns the frames in turn, restarting after the last one.
 */
public class GifDecoder extends Thread {
    private static final int MAX_CODES = 4096;
    private static final int DISPOSE_BACKGROUND = 2;
    private static final int DISPOSE_PREVIOUS = 3;
    /**
     * Delays below 20 ms are shown for 100 ms, as browsers do.
     */
    private static final int MIN_DELAY = 20;
    private static final int DEFAULT_DELAY = 100;

    private final byte[] data;
    private int pos;
    private boolean eof = false;
    private final GifCallback callback;
    private int sampleSize = 1;
    private volatile boolean released = false;
    private volatile boolean complete = false;

    private final ArrayList<GifFrame> frames = new ArrayList<>();
    private int frameIndex = -1;
    /**
     * How many times the animation plays; 0 means forever. Without a NETSCAPE2.0 block it plays
     * once.
     */
    private int loopCount = 1;
    private int playCount = 0;

    // logical screen and the composed picture
    private int width, height;
    private int[] globalColorTable;
    private int[] canvas;
    private int[] savedCanvas;

    // graphic control extension for the next image
    private int disposal = 0;
    private boolean transparency = false;
    private int transIndex = 0;
    private int delay = DEFAULT_DELAY;

    // the previous image, for its disposal
    private int lastDisposal = 0;
    private int lastX, lastY, lastW, lastH;

    // LZW tables
    private final short[] prefix = new short[MAX_CODES];
    private final byte[] suffix = new byte[MAX_CODES];
    private final byte[] pixelStack = new byte[MAX_CODES + 1];

    public GifDecoder(byte[] data, GifCallback callback) {
        this.data = data;
        this.callback = callback;
    }

    /**
     * Keeps every n-th pixel in both directions; set before start().
     */
    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize < 1 ? 1 : sampleSize;
    }

    @Override
    public void run() {
        boolean ok;
        try {
            ok = decode();
        } catch (OutOfMemoryError e) {
            ok = false;
        }
        if (released) {
            return;
        }
        complete = true;
        if (!ok) {
            synchronized (frames) {
                frames.clear();
            }
        }
        callback.onStatusChanged(ok, -1);
    }

    /**
     * Returns the frames in order and starts over after the last, as often as the loop count
     * allows; null when there are no frames or the animation has played out.
     */
    public GifFrame nextFrame() {
        synchronized (frames) {
            if (frames.isEmpty()) {
                return null;
            }
            if (frameIndex + 1 >= frames.size()) {
                if (!complete) {
                    return frames.get(frameIndex);
                }
                playCount++;
                if (loopCount != 0 && playCount >= loopCount) {
                    return null;
                }
                frameIndex = -1;
            }
            frameIndex++;
            return frames.get(frameIndex);
        }
    }

    /**
     * Stops decoding and drops the frames. Their bitmaps are not recycled, since a view may still
     * be drawing the last one it got.
     */
    public void release() {
        released = true;
        synchronized (frames) {
            frames.clear();
            frameIndex = -1;
        }
    }

    private boolean decode() {
        if (data == null || data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return false;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = read();
        read(); // background colour index: disposed areas become transparent instead
        read(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            globalColorTable = readColorTable(2 << (packed & 7));
        }
        if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
            return false;
        }
        canvas = new int[width * height];

        while (!released && !eof) {
            int code = read();
            if (code == 0x2C) {
                if (!readImage()) {
                    break;
                }
            } else if (code == 0x21) {
                readExtension();
            } else {
                // 0x3B is the trailer; anything else cannot be read on
                break;
            }
        }
        return !released && frames.size() > 0;
    }

    private void readExtension() {
        int label = read();
        if (label == 0xF9) {
            // graphic control extension
            byte[] block = readBlock();
            if (block.length >= 4) {
                int packed = block[0] & 0xff;
                disposal = (packed >> 2) & 7;
                transparency = (packed & 1) != 0;
                int d = ((block[1] & 0xff) | ((block[2] & 0xff) << 8)) * 10;
                delay = d < MIN_DELAY ? DEFAULT_DELAY : d;
                transIndex = block[3] & 0xff;
            }
            skipBlocks();
        } else if (label == 0xFF) {
            // application extension
            byte[] block = readBlock();
            if (new String(block).equals("NETSCAPE2.0")) {
                byte[] sub;
                while ((sub = readBlock()).length > 0) {
                    if (sub[0] == 1 && sub.length >= 3) {
                        int loops = (sub[1] & 0xff) | ((sub[2] & 0xff) << 8);
                        // the stored count is the number of repeats after the first play
                        loopCount = loops == 0 ? 0 : loops + 1;
                    }
                }
            } else {
                skipBlocks();
            }
        } else {
            // comment, plain text or unknown extension
            skipBlocks();
        }
    }

    /**
     * Decodes one image onto the canvas and stores the composed frame. Returns false when the
     * image cannot be used, which ends decoding.
     */
    private boolean readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = read();
        boolean interlace = (packed & 0x40) != 0;
        int[] colorTable = globalColorTable;
        if ((packed & 0x80) != 0) {
            colorTable = readColorTable(2 << (packed & 7));
        }
        if (eof || colorTable == null || (long) iw * ih > Integer.MAX_VALUE) {
            return false;
        }

        int npix = iw * ih;
        byte[] pixels = new byte[npix];
        int count = decodeLzw(pixels, npix);
        if (count == 0 && npix > 0) {
            return false;
        }

        // dispose of the previous image
        if (lastDisposal == DISPOSE_BACKGROUND) {
            fillRect(lastX, lastY, lastW, lastH);
        } else if (lastDisposal == DISPOSE_PREVIOUS && savedCanvas != null) {
            System.arraycopy(savedCanvas, 0, canvas, 0, canvas.length);
        }
        if (disposal == DISPOSE_PREVIOUS) {
            savedCanvas = canvas.clone();
        }

        drawPixels(pixels, count, colorTable, ix, iy, iw, ih, interlace);

        synchronized (frames) {
            if (released) {
                return false;
            }
            frames.add(new GifFrame(createBitmap(), delay));
        }
        callback.onStatusChanged(true, frames.size());

        lastDisposal = disposal;
        lastX = ix;
        lastY = iy;
        lastW = iw;
        lastH = ih;
        disposal = 0;
        transparency = false;
        delay = DEFAULT_DELAY;
        return true;
    }

    /**
     * Draws the decoded indices (rows in interlaced order when needed); transparent pixels leave
     * the canvas as it is, and pixels outside the logical screen are dropped.
     */
    private void drawPixels(byte[] pixels, int count, int[] colorTable, int ix, int iy, int iw, int ih,
                            boolean interlace) {
        int pass = 1;
        int inc = 8;
        int iline = 0;
        for (int i = 0; i < ih; i++) {
            int line = i;
            if (interlace) {
                while (iline >= ih && pass < 4) {
                    pass++;
                    if (pass == 2) {
                        iline = 4;
                    } else if (pass == 3) {
                        iline = 2;
                        inc = 4;
                    } else {
                        iline = 1;
                        inc = 2;
                    }
                }
                line = iline;
                iline += inc;
            }
            line += iy;
            if (line >= height) {
                continue;
            }
            int rowStart = line * width;
            int dx = rowStart + ix;
            int dlim = Math.min(dx + iw, rowStart + width);
            int sx = i * iw;
            while (dx < dlim && sx < count) {
                int index = pixels[sx++] & 0xff;
                if (!transparency || index != transIndex) {
                    canvas[dx] = index < colorTable.length ? colorTable[index] : 0xff000000;
                }
                dx++;
            }
        }
    }

    /**
     * Reads the LZW-coded sub-blocks of one image into pixels and returns how many indices were
     * decoded. The data blocks are consumed up to their terminator.
     */
    private int decodeLzw(byte[] pixels, int npix) {
        int minCodeSize = read();
        if (minCodeSize < 1 || minCodeSize > 11) {
            skipBlocks();
            return 0;
        }
        int clear = 1 << minCodeSize;
        int eoi = clear + 1;
        int available = clear + 2;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int oldCode = -1;
        int first = 0;
        for (int c = 0; c < clear; c++) {
            prefix[c] = 0;
            suffix[c] = (byte) c;
        }

        int datum = 0;
        int bits = 0;
        int remaining = 0;
        boolean terminated = false;
        int pi = 0;
        int top = 0;
        while (pi < npix) {
            while (bits < codeSize) {
                if (remaining == 0) {
                    remaining = read();
                    if (remaining == 0) {
                        terminated = true;
                        break;
                    }
                }
                datum |= read() << bits;
                bits += 8;
                remaining--;
            }
            if (terminated) {
                break;
            }
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == eoi) {
                break;
            }
            if (oldCode == -1) {
                if (code >= clear) {
                    break;
                }
                pixels[pi++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            if (code > available) {
                break;
            }
            int inCode = code;
            if (code == available) {
                pixelStack[top++] = (byte) first;
                code = oldCode;
            }
            while (code >= clear) {
                pixelStack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            pixelStack[top++] = (byte) first;

            if (available < MAX_CODES) {
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                if ((available & codeMask) == 0 && available < MAX_CODES) {
                    codeSize++;
                    codeMask += available;
                }
            }
            oldCode = inCode;

            while (top > 0 && pi < npix) {
                pixels[pi++] = pixelStack[--top];
            }
            top = 0;
        }
        if (!terminated) {
            pos += remaining;
            skipBlocks();
        }
        return pi;
    }

    private void fillRect(int x, int y, int w, int h) {
        int right = Math.min(x + w, width);
        int bottom = Math.min(y + h, height);
        for (int row = y; row < bottom; row++) {
            int start = row * width;
            for (int col = x; col < right; col++) {
                canvas[start + col] = 0;
            }
        }
    }

    /**
     * Copies the canvas into a new bitmap, keeping every sampleSize-th pixel.
     */
    private Bitmap createBitmap() {
        if (sampleSize == 1) {
            return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
        }
        int w = Math.max(1, width / sampleSize);
        int h = Math.max(1, height / sampleSize);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int src = y * sampleSize * width;
            int dst = y * w;
            for (int x = 0; x < w; x++) {
                out[dst + x] = canvas[src + x * sampleSize];
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            int r = read();
            int g = read();
            int b = read();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    /**
     * Reads one data sub-block; empty for the block terminator.
     */
    private byte[] readBlock() {
        int size = read();
        int n = Math.min(size, Math.max(0, data.length - pos));
        byte[] block = new byte[n];
        if (n > 0) {
            System.arraycopy(data, pos, block, 0, n);
        }
        pos += size;
        if (pos > data.length) {
            eof = true;
        }
        return block;
    }

    private void skipBlocks() {
        int size;
        while ((size = read()) > 0) {
            pos += size;
        }
    }

    private int readShort() {
        return read() | (read() << 8);
    }

    /**
     * The next byte, or 0 once the data has run out (which also sets eof).
     */
    private int read() {
        if (pos >= data.length) {
            eof = true;
            return 0;
        }
        return data[pos++] & 0xff;
    }
}
