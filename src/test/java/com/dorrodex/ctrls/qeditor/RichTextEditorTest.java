/*
 * Exercises the rich text editor through its HTML form. Text set with setHtmlText must come back
 * unchanged from getHtmlText, and an inserted image must survive the same round trip. Typing
 * through the input connection, followed by bold formatting, must undo and redo one step at a
 * time. setUp gives the editor a fixed 720 x 1200 layout so caret and selection work on a measured
 * view, and native graphics mode lets real bitmaps be created.
 */
package com.dorrodex.ctrls.qeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RichTextEditorTest {
    private RichTextEditor ed;

    @Before
    public void setUp() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ed = new RichTextEditor(act);
        FrameLayout root = new FrameLayout(act);
        root.addView(ed, new FrameLayout.LayoutParams(720, 1200));
        act.setContentView(root);
        // Measure and layout run by hand, so the editor has its size before any test touches it,
        // without waiting for a frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1200);
    }

    @Test
    public void htmlComesBackAsItWentIn() {
        // The sample covers plain text with a line break, every font attribute written here
        // (colour, size, bold, underline, strikeout, background style), escaped markup characters
        // and a link.
        String html = "<font color=\"#000000\" size=\"10\">plain<br></font>"
                + "<font color=\"#ff0000\" size=\"20\" bold=\"1\" underline=\"1\" strikeout=\"1\" style=\"background-color:#00ff00\">云 &lt;b&gt; &amp;</font>"
                + "<font color=\"#000000\" size=\"10\"><br><a href=\"http://x.y/z\">link</a></font>";
        ed.setHtmlText(html);
        assertEquals(html, ed.getHtmlText());
        ed.insertBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), "1_640.img", 150, 112, "1.img", 0);
        String withImage = ed.getHtmlText();
        ed.setHtmlText(withImage);
        assertEquals(withImage, ed.getHtmlText());
        assertEquals(1, ed.getImageCount());
        // a style that goes on after the colour
        ed.setHtmlText("<font color=\"#000000\" size=\"10\" style=\"background-color:#00ff00;\">x</font>");
        assertTrue(ed.getHtmlText().contains("background-color:#00ff00"));
    }

    @Test
    public void typingAndFormattingUndoAndRedo() {
        String html = "<font color=\"#000000\" size=\"10\">abc<br>def</font>";
        ed.setHtmlText(html);
        ed.setReadOnly(false);
        // Caret 3 sits right after "abc", so the committed "XY" lands before the line break.
        ed.setCaretPos(3);
        InputConnection ic = ed.onCreateInputConnection(new EditorInfo());
        ic.commitText("XY", 1);
        String typed = "<font color=\"#000000\" size=\"10\">abcXY<br>def</font>";
        assertEquals(typed, ed.getHtmlText());
        ed.selectRange(0, 2);
        ed.toggleBold();
        String bold = ed.getHtmlText();
        assertTrue(bold, bold.startsWith("<font color=\"#000000\" size=\"10\" bold=\"1\">ab</font>"));

        // Each undo reverts one step: first the bold, then the typing. After two undos there is
        // nothing left to undo, and two redos bring back the bold state.
        ed.undo();
        assertEquals(typed, ed.getHtmlText());
        ed.undo();
        assertEquals(html, ed.getHtmlText());
        assertFalse(ed.canUndo());
        ed.redo();
        ed.redo();
        assertEquals(bold, ed.getHtmlText());
        assertFalse(ed.canRedo());
    }
}
