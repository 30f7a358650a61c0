/*
 * Builds a small GIF in memory byte by byte and checks that the decoder turns it into frames with
 * the right pixels, delays and loop count. It also checks that a cut-off header or an oversized
 * screen fails. The decoder runs as a thread and reports through a callback, and frames are then
 * taken with nextFrame until it returns null.
 */
package com.dorrodex.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
    private static final int K = 0xff000000, R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff;

    private static void bytes(ByteArrayOutputStream out, int... values) {
        for (int v : values) out.write(v);
    }

    /** LZW codes of a 2-bit image, packed low bit first: each pair is code, bit width. */
    private static void lzw(ByteArrayOutputStream out, int... codes) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // acc holds the bits not yet written; each code goes in above them, and whole bytes leave
        // from the low end. Example: codes 4 and 0 at 3 bits each make 6 bits, so no byte is
        // written yet.
        int acc = 0, bits = 0;
        for (int i = 0; i < codes.length; i += 2) {
            acc |= codes[i] << bits;
            bits += codes[i + 1];
            for (; bits >= 8; bits -= 8, acc >>= 8) data.write(acc & 0xff);
        }
        if (bits > 0) data.write(acc & 0xff);
        // 2 is the LZW minimum code size for 2-bit pixels, followed by one sub-block length; the
        // trailing 0 ends the image data. The data must stay under 256 bytes to fit one sub-block.
        bytes(out, 2, data.size());
        out.write(data.toByteArray(), 0, data.size());
        bytes(out, 0);
    }

    /** 2x2, four colours, loops twice more; frame 1 shows colours 0 1 2 3 for 100 ms, frame 2 colour 1 for 250 ms. */
    static byte[] gif() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Logical screen of 2 x 2; 0x81 sets a global colour table of four entries, listed on the
        // next line.
        bytes(out, 'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, 0x81, 0, 0);
        bytes(out, 0, 0, 0, 255, 0, 0, 0, 255, 0, 0, 0, 255);
        bytes(out, 0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 2, 0, 0);
        // Graphics control block with a delay of 10 hundredths of a second (100 ms), then an image
        // descriptor covering the whole 2 x 2 screen.
        bytes(out, 0x21, 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0);
        // Clear code 4, then the pixels 0 to 3, then end code 5; the last two codes take 4 bits
        // because the decoder's table has grown by then.
        lzw(out, 4, 3, 0, 3, 1, 3, 2, 3, 3, 4, 5, 4);
        // code 6 is the string "1 1" the decoder built from the two codes before it
        bytes(out, 0x21, 0xF9, 4, 0, 25, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0);
        lzw(out, 4, 3, 1, 3, 1, 3, 6, 3, 1, 4, 5, 4);
        bytes(out, 0x3B);
        return out.toByteArray();
    }

    private static int[] pixels(GifFrame frame) {
        Bitmap bmp = frame.getBitmap();
        int[] px = new int[4];
        bmp.getPixels(px, 0, 2, 0, 0, 2, 2);
        return px;
    }

    @Test
    public void aWrittenGifDecodesToItsFramesDelaysAndLoops() throws Exception {
        ArrayList<String> calls = new ArrayList<>();
        GifDecoder decoder = new GifDecoder(gif(), (ok, status) -> calls.add(ok + " " + status));
        decoder.start();
        decoder.join(5000);
        // There is one report per frame with its number, then a final report with -1.
        assertEquals("[true 1, true 2, true -1]", calls.toString());

        ArrayList<GifFrame> shown = new ArrayList<>();
        for (GifFrame f; (f = decoder.nextFrame()) != null; ) shown.add(f);
        // Two frames played once and looped twice more give six frames; the fifth frame repeats
        // the first.
        assertEquals(6, shown.size());
        assertArrayEquals(new int[]{K, R, G, B}, pixels(shown.get(0)));
        assertEquals(100, shown.get(0).delay);
        assertArrayEquals(new int[]{R, R, R, R}, pixels(shown.get(1)));
        assertEquals(250, shown.get(1).delay);
        assertEquals(shown.get(0), shown.get(4));

        calls.clear();
        GifDecoder bad = new GifDecoder(new byte[]{'G', 'I', 'F'}, (ok, status) -> calls.add(ok + " " + status));
        // run is called on this thread, so the callback has fired before the assert.
        bad.run();
        assertEquals("[false -1]", calls.toString());
        assertNull(bad.nextFrame());

        // a screen of 65535 x 65535 is more pixels than an array holds
        calls.clear();
        byte[] huge = {'G', 'I', 'F', '8', '9', 'a', (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0};
        new GifDecoder(huge, (ok, status) -> calls.add(ok + " " + status)).run();
        assertEquals("[false -1]", calls.toString());
    }
}
