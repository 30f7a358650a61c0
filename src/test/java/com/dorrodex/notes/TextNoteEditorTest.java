/*
 * Exercises the plain text note editor through its menus, selection popups and the system intents
 * it starts. setUp points the host property at a local address before the app starts. The tests
 * cover formatting and undo, clipboard edits, timed autosave, saving on close, viewing, search and
 * dialling, switching mode and deleting, reloading after a sync, opening links, and picking
 * pictures from a stub gallery up to the limit. Gallery is a content provider registered only
 * inside the picture test; it answers every query with one file path.
 */
package com.dorrodex.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dorrodex.ctrls.qeditor.RichTextEditor;
import com.dorrodex.ctrls.qeditor.TextChar;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextNoteEditorTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Set before app.start() so the host is already in place when the app comes up.
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
        app.start();
    }

    @Test
    public void newNoteIsTypedFormattedEditedAndSavedEveryMinuteAndOnClose() throws Exception {
        Editors.add(app, "普通便签");
        NotesEditPage page = (NotesEditPage) MainPage.getInstance().getTopPage();
        Note note = AppDriver.field(page, "notes");
        RichTextEditor editor = AppDriver.field(page, "editor");
        // Text goes in through the input connection, the same path a keyboard uses.
        editor.onCreateInputConnection(new EditorInfo()).commitText("abc", 1);

        // Each of the three characters gets its own format, so the pattern checks that bold,
        // underline and strikeout fall on a, b and c in that order.
        editor.selectRange(0, 1);
        app.tap(page, "moreButtonRight");
        app.click("加粗");
        editor.selectRange(1, 2);
        app.tap(page, "moreButtonRight");
        app.click("下划线");
        editor.selectRange(2, 3);
        app.tap(page, "moreButtonRight");
        app.click("删除线");
        String formatted = editor.getHtmlText();
        assertTrue(formatted, formatted.matches(".*bold=\"1\">a<.*underline=\"1\">b<.*strikeout=\"1\">c<.*"));

        // The selection is cleared before undo; undo removes only the last format (strikeout), and
        // redo brings back exactly the earlier HTML.
        editor.selectRange(-1, -1);
        app.tap(page, "moreButtonRight");
        app.click("撤销");
        assertFalse(editor.getHtmlText().contains("strikeout"));
        app.tap(page, "moreButtonRight");
        app.click("重做");
        assertEquals(formatted, editor.getHtmlText());

        // copy "ab", cut "c", paste both at the end
        editor.selectRange(0, 2);
        // Each popup action needs refreshSelectionPopup and a 200 ms wait before its menu item can
        // be clicked.
        editor.refreshSelectionPopup();
        Editors.later(200);
        app.click("复制");
        // Worked through: "abc" with "ab" copied; pasting at caret 3 gives "abcab"; cutting range
        // 0..1 removes the first "a", leaving "bcab".
        editor.setCaretPos(3);
        editor.refreshSelectionPopup();
        Editors.later(200);
        app.click("粘贴");
        editor.selectRange(0, 1);
        editor.refreshSelectionPopup();
        Editors.later(200);
        app.click("剪切");
        assertEquals("bcab", plain(editor));
        editor.selectRange(-1, -1);

        // Letting 61 seconds pass passes the one-minute mark, so the autosave runs; its toast
        // shows and the note text matches the editor's HTML.
        Editors.later(61000);
        assertEquals("已自动保存！", ShadowToast.getTextOfLatestToast());
        assertEquals(editor.getHtmlText(), note.text);

        app.tap(page, "titleView");
        EditText title = Editors.edit(app.root());
        title.setText("购物");
        app.click("确定");
        assertNotNull(app.find("购物"));

        editor.onCreateInputConnection(new EditorInfo()).commitText("!", 1);
        // Closing the page saves the last typed "!", and after the restart the stored note has
        // both the title in extraInfo and the new text.
        app.controller.get().onBackPressed();
        Editors.settle(app);
        assertTrue(note.text.contains("!"));
        long id = note.id;
        Editors.restart(app);
        Note stored = NoteManager.findNoteById(id);
        assertEquals("购物", stored.extraInfo);
        assertTrue(stored.text, stored.text.contains("!"));
    }

    @Test
    public void openedFromTheListItIsViewedThenSearchedDialledToggledAndDeleted() throws Exception {
        Editors.add(app, "普通便签");
        RichTextEditor editor = AppDriver.field(MainPage.getInstance().getTopPage(), "editor");
        editor.onCreateInputConnection(new EditorInfo()).commitText("tel 13812345678 or 0755-1234567", 1);
        app.back();

        Editors.open(app, "tel 13812345678");
        NotesEditPage page = (NotesEditPage) MainPage.getInstance().getTopPage();
        Note note = AppDriver.field(page, "notes");
        editor = AppDriver.field(page, "editor");
        // A note opened from the list starts read-only.
        assertTrue(editor.isReadOnly());

        // End -1 selects to the end of the text, so the phone menu is offered for the whole note,
        // and the first number is chosen.
        editor.selectRange(0, -1);
        editor.refreshSelectionPopup();
        Editors.later(200);
        app.click("电话");
        Editors.press(app, "13812345678");
        Editors.press(app, "拨号");
        Intent dial = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13812345678", dial.getDataString());
        editor.selectRange(-1, -1);

        app.tap(page, "moreButton");
        app.click("搜索");
        EditText search = Editors.edit(app.root());
        search.setText("12345");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "12345" occurs in both 13812345678 and 0755-1234567, giving two matches.
        assertEquals(2, ((java.util.List<?>) AppDriver.field(editor, "matches")).size());

        app.tap(page, "moreButton");
        app.click("待办模式");
        app.controller.get().onBackPressed();
        Editors.settle(app);
        Editors.restart(app);
        // The mode switch is saved on close, and after the restart the stored type is 4.
        assertEquals(4, NoteManager.findNoteById(note.id).type);

        Editors.open(app, "tel 13812345678");
        page = (NotesEditPage) MainPage.getInstance().getTopPage();
        app.tap(page, "moreButton");
        // Once in the other mode, the menu offers the switch back; deletion then asks for
        // confirmation before the page closes and the note goes.
        assertNotNull(app.find("普通模式"));
        app.click("删除");
        Editors.press(app, "删除");
        Editors.settle(app);
        assertFalse(MainPage.getInstance().getTopPage() instanceof NotesEditPage);
        assertNull(NoteManager.findNoteById(note.id));
    }

    @Test
    public void aSyncUpdateOffersAReloadAndALinkOpensThroughOpenUrl() throws Exception {
        Editors.add(app, "普通待办");
        RichTextEditor editor = AppDriver.field(MainPage.getInstance().getTopPage(), "editor");
        editor.onCreateInputConnection(new EditorInfo()).commitText("milk", 1);
        app.controller.get().onBackPressed();
        Editors.settle(app);

        Editors.open(app, "milk");
        NotesEditPage page = (NotesEditPage) MainPage.getInstance().getTopPage();
        // The fast edit button makes the viewed note editable.
        app.tap(page, "fastEditButton");
        editor = AppDriver.field(page, "editor");
        assertFalse(editor.isReadOnly());
        Note note = AppDriver.field(page, "notes");
        note.text = "<a href=\"https://www.example.com/x\">see</a>";
        // A sync is simulated by replacing note.text and dispatching the update event; the editor
        // offers a reload, and pressing it loads the new text.
        EventBus.dispatch(EventType.SYNC_UPDATENOTE, note.id);
        AppDriver.idle();
        Editors.press(app, "更新");
        // The editor adds font tags of its own, so they are stripped before comparing with the
        // synced HTML.
        assertEquals(note.text, editor.getHtmlText().replaceAll("<font[^>]*>|</font>", ""));

        TextChar c = editor.getChars().get(1);
        long t = android.os.SystemClock.uptimeMillis();
        // A down then an up 50 ms later, at the middle of character 1's line and two pixels into
        // it, is a tap on the link; its popup offers the jump, which starts a view intent with the
        // href.
        int y = c.lineTop + c.height / 2;
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x + 2, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x + 2, y, 0));
        Editors.later(200);
        app.click("跳转");
        Intent view = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/x", view.getDataString());
    }

    @Test
    public void picturesComeFromTheGalleryUpToFifteen() throws Exception {
        Editors.add(app, "普通便签");
        NotesEditPage page = (NotesEditPage) MainPage.getInstance().getTopPage();
        RichTextEditor editor = AppDriver.field(page, "editor");
        File picture = new File(app.controller.get().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 80 by 60 PNG written to the files directory; Gallery returns its path for every
            // query.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // a picked address that no provider answers adds nothing
        app.tap(page, "moreButtonRight");
        app.click("插入图片");
        // A result pointing at an authority that no provider serves leaves the image count at
        // zero.
        shadowOf(app.controller.get()).receiveResult(shadowOf(app.controller.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        AppDriver.idle();
        assertEquals(0, editor.getImageCount());
        for (int i = 1; i <= 15; i++) {
            app.tap(page, "moreButtonRight");
            app.click("插入图片");
            // Each round must start a pick intent, and the image count rises by exactly one.
            ShadowActivity.IntentForResult pick = shadowOf(app.controller.get()).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            shadowOf(app.controller.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://gallery/1")));
            AppDriver.idle();
            assertEquals(i, editor.getImageCount());
        }
        // each picture keeps its 640 px file and its full-size one; two picked in the same second
        // may get the same name (seconds plus a random 0-9999), so distinct names are counted
        File images = app.controller.get().getDir("images", 0);
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (TextChar c : editor.getChars()) {
            if (c.type == TextChar.TYPE_IMAGE) {
                shown.add(c.imageSrc);
                assertTrue(new File(images, c.imageSrc).exists());
                assertTrue(new File(images, c.imageSrc.replace("_640.img", ".img")).exists());
            }
        }
        // Each distinct name accounts for two files, the 640 px one and the full-size one, so the
        // images directory holds twice the number of distinct names.
        assertEquals(2 * shown.size(), images.list().length);
        app.tap(page, "moreButtonRight");
        app.click("插入图片");
        // A sixteenth insert is refused with a toast, and no pick intent is started.
        assertEquals("最多只能添加15张图片", AppDriver.toast());
        assertNotEquals(Intent.ACTION_PICK, shadowOf(app.controller.get()).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Registered under authority "gallery" by the test; path must be set first.
     */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Selects all and returns the selected text; the selection stays in place, so callers clear it
     * with selectRange(-1, -1).
     */
    private static String plain(RichTextEditor editor) {
        editor.selectRange(0, -1);
        return editor.getSelText();
    }
}
