/*
 * Covers AppUtils helpers: turning task-list notes into a preview and a summary, naming dates
 * relative to today, saving and reloading bitmaps with sampling and scaling, and building intents
 * for dialing, SMS, new contacts and image sharing. Native graphics mode gives real bitmap
 * encoding and decoding, which the pixel and size checks depend on. Intents are read back from
 * Robolectric's shadow of the activity that started them. The image-share check also reads the
 * file back through the content resolver.
 */
package com.dorrodex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.dorrodex.notes.Note;
import com.dorrodex.notes.TaskItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void aNoteSummaryIsItsBoldTitleThenOneItemALine() {
        // Titles carry font markup. The first nests a <b> tag, and the second holds a bare
        // ampersand.
        TaskItem a = new TaskItem(), b = new TaskItem();
        a.title = "<font color=\"#000000\" size=\"10\">买<b>牛奶</b></font>";
        b.title = "<font color=\"#000000\" size=\"10\">call & pay</font>";
        Note note = new Note();
        note.type = 8;
        note.extraInfo = "周末";
        // The note's text is the serialized task list, which loadNoteContent parses back into
        // items and a preview.
        note.text = AppUtils.serializeTasks(new ArrayList<>(Arrays.asList(a, b)));
        AppUtils.loadNoteContent(note, 100);
        // The font wrapper is dropped, but the inner <b> tags and the ampersand stay as literal
        // text.
        assertEquals("周末\n买<b>牛奶</b>\ncall & pay", note.preview.toString());
        assertEquals(2, note.items.size());
        // The first two characters are the extraInfo title, which the preview makes bold.
        StyleSpan[] bold = ((SpannableString) note.preview).getSpans(0, 2, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // A limit of 4 keeps the two title characters, the newline and one more: 2 + 1 + 1 = 4.
        assertEquals("周末\n买", AppUtils.buildNoteSummary(note, 4).toString());
    }

    @Test
    public void datesAreNamedFromToday() {
        // formatDate takes seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000;
        ArrayList<Integer> days = new ArrayList<>();
        // The same list gets one day offset per call, in call order: 0, 1, -1, then a negative
        // value for the older timestamp.
        assertEquals("今天", AppUtils.formatDate(now, days));
        assertEquals("明天", AppUtils.formatDate(now + 86400, days));
        assertEquals("昨天", AppUtils.formatDate(now - 86400, days));
        assertEquals("2001年3月5日", AppUtils.formatDate(983793600L, days));
        assertEquals(Arrays.asList(0, 1, -1), days.subList(0, 3));
        assertTrue(days.get(3) < 0);
        assertEquals("农历二月十一", AppUtils.formatPeriodDate(983793600L, null));
    }

    @Test
    public void aSavedImageLoadsBackSampledAndScaled() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff336699);
        String path = AppUtils.saveBitmap(RuntimeEnvironment.getApplication(), bmp);
        // A 400×200 image loaded with a limit of 200 comes back as 200×100, keeping its 2:1 ratio.
        Bitmap loaded = AppUtils.loadBitmap(path, 200);
        assertEquals(200, loaded.getWidth());
        assertEquals(100, loaded.getHeight());
        // The exact colour surviving the round trip shows the save path is lossless.
        assertEquals(0xff336699, loaded.getPixel(10, 10));
        // Scaling to 50 gives 50×25, again keeping the ratio.
        Bitmap scaled = AppUtils.scaleBitmap(loaded, 50);
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());
    }

    @Test
    public void phoneMessageContactAndShareOpenTheOtherApps() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.dial(activity, "13800138000");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(Uri.parse("tel:13800138000"), intent.getData());
        AppUtils.sendSms(activity, "10086", "你好");
        intent = shadowOf(activity).getNextStartedActivity();
        // Both the smsto URI and the sms_body extra are checked in one string.
        assertEquals("smsto:10086 你好", intent.getData() + " " + intent.getStringExtra("sms_body"));
        AppUtils.addNewContact(activity, "10086");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("10086", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        String path = AppUtils.saveBitmap(activity, bmp);
        assertTrue(AppUtils.shareImage(activity, path));
        intent = shadowOf(activity).getNextStartedActivity();
        // shareImage starts a wrapper intent with the actual send intent inside EXTRA_INTENT.
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dorrodex.yunxiaoji.fileprovider", uri.getAuthority());
        // Reading the URI back with the same byte count as the saved file shows the provider
        // serves that file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(new java.io.File(path).length(), in.readAllBytes().length);
        }
    }
}
