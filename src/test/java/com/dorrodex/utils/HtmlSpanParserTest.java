/*
 * Checks HtmlSpanParser. parse reads the note markup, then buildSpannable turns it into spans, and
 * getPlainText gives the text without tags. Font attributes must cover only their own text. An
 * image tag must not disturb the spans after it. Stray or unsupported brackets stay as text.
 */
package com.dorrodex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlSpanParserTest {
    /**
     * An image tag that both the span and plain-text tests insert.
     */
    private static final String EMOJI = "<img src=\"face-4096\" width=\"24\" height=\"24\"/>";

    /**
     * Takes the last span covering the character at index, or null if none covers it.
     */
    private static <T> T span(Spanned text, int index, Class<T> type) {
        T[] spans = text.getSpans(index, index + 1, type);
        return spans.length == 0 ? null : spans[spans.length - 1];
    }

    private static Spanned build(String html) {
        HtmlSpanParser parser = new HtmlSpanParser();
        parser.parse(html);
        return parser.buildSpannable(1f);
    }

    @Test
    public void fontAttributesBecomeSpansOverTheirTextOnly() {
        Spanned text = build("<font color=\"#ff0000\" size=\"20\" bold=\"1\" underline=\"1\""
                + " style=\"background-color:#00ff00\">Hi</font><br>there");

        // <br> becomes a newline, so index 4 is the 'h' in "there", outside the font tag.
        assertEquals("Hi\nthere", text.toString());
        assertEquals(0xffff0000, span(text, 0, ForegroundColorSpan.class).getForegroundColor());
        assertEquals(0xff00ff00, span(text, 0, BackgroundColorSpan.class).getBackgroundColor());
        assertEquals(Typeface.BOLD, span(text, 0, StyleSpan.class).getStyle());
        assertNotNull(span(text, 0, UnderlineSpan.class));

        // Text outside any font tag gets opaque black, no bold or underline, and a smaller size
        // than the size-20 text.
        assertEquals(0xff000000, span(text, 4, ForegroundColorSpan.class).getForegroundColor());
        assertNull(span(text, 4, StyleSpan.class));
        assertNull(span(text, 4, UnderlineSpan.class));
        assertTrue(span(text, 0, AbsoluteSizeSpan.class).getSize() > span(text, 4, AbsoluteSizeSpan.class).getSize());
    }

    @Test
    public void textAroundAnEmojiKeepsItsOwnSpans() {
        Spanned text = build("a" + EMOJI + "<font color=\"#0000ff\">b</font>");
        // The colour is looked up by the position of 'b', because the image takes up room of its
        // own in the text.
        assertEquals(0xff0000ff, span(text, text.toString().indexOf('b'), ForegroundColorSpan.class).getForegroundColor());
    }

    @Test
    public void plainTextKeepsStrayBracketsAndMarksImages() {
        HtmlSpanParser parser = new HtmlSpanParser();
        parser.parse("1<2 <font color=\"#ff0000\">红</font>" + EMOJI);
        // A '<' that starts no tag stays as text, and the image becomes a bracketed placeholder.
        assertEquals("1<2 红[图片]", parser.getPlainText());
        // a tag name that only sits inside a supported one, and a '<' at the very end, stay text
        parser.parse("x<b>y<");
        assertEquals("x<b>y<", parser.getPlainText());
        // A trailing semicolon in the style attribute is accepted.
        assertEquals(0xff00ff00, span(build("<font style=\"background-color:#00ff00;\">a</font>"), 0, BackgroundColorSpan.class).getBackgroundColor());
    }
}
