/*
 * Checks, under Robolectric, how the app meets what comes from outside and what its reminder
 * monitor does at launch. Share and push intents must resolve to the main activity in single-task
 * mode. Shared text must become a stored note whether the app is running or stopped, and a push
 * tap naming a note must open it read-only. Due reminders in three kinds of notes must be
 * rewritten once and stay rewritten across relaunches. Each test drives the app through the
 * AppDriver rule, and restart kills and relaunches it so stored state is read back.
 */
package com.dorrodex.yunxiaoji;

import static com.dorrodex.yunxiaoji.NotesListTest.now;
import static com.dorrodex.yunxiaoji.NotesListTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dorrodex.notes.NormalItem;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteEntry;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NotesEditPage;
import com.dorrodex.notes.TaskItem;
import com.dorrodex.utils.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What reaches the app from outside (shared text, push taps), the reminder monitor, the channel. */
@RunWith(RobolectricTestRunner.class)
public class IntentsAndMonitorTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Before each test the app's host property is pointed at a loopback port, so no test's
        // network calls reach a real server.
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
    }

    /**
     * A plain-text ACTION_SEND intent, built as a share sheet builds it; it is used both for the
     * manifest resolution check and for delivery with newIntent.
     */
    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Callers add the note id in one of two forms: an int extra "nid", or nested inside the JSON
     * string of "JMessageExtra".
     */
    static Intent push() {
        return new Intent("com.dorrodex.yunxiaoji.VIEWNOTE");
    }

    /**
     * After the relaunch it waits until every loaded note has a preview, so later reads of
     * NoteManager see fully reloaded notes.
     */
    void restart() throws Exception {
        app.kill();
        app.launch();
        AppDriver.until(() -> NoteManager.getNotes().stream().allMatch(n -> n.preview != null));
    }

    @Test
    public void sharedTextAndPushTapsReachTheRunningApp() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Both intents must resolve to the main activity with singleTask launch mode, which is how
        // Android hands such intents to an existing instance through onNewIntent.
        for (Intent intent : new Intent[]{share("x"), push()}) {
            List<ResolveInfo> found = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            assertEquals(YunXiaoJi.class.getName(), found.get(0).activityInfo.name);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, found.get(0).activityInfo.launchMode);
        }
        app.start();
        app.controller.newIntent(share("from the browser"));
        AppDriver.until(() -> app.find("from the browser") != null);
        // The restart shows the shared note was stored and not only shown: after relaunch it is
        // the first note, with its text and type 1.
        restart();
        Note shared = NoteManager.getNotes().get(0);
        assertEquals("from the browser", shared.text);
        assertEquals(1, shared.type);

        // In the first form the long id is narrowed to an int, because "nid" is put as an int
        // extra.
        app.controller.newIntent(push().putExtra("nid", (int) shared.id));
        AppDriver.idle();
        assertTrue(top() instanceof NotesEditPage);
        assertTrue(AppDriver.<Boolean>field(top(), "readOnly"));
        // Back closes the first editor, so the editor found on top afterwards is the one the
        // second push opened.
        app.back();
        // In the second form the id sits in a JSON string under n_extras, which is itself a string
        // value in the JMessageExtra JSON, hence the double escaping; for id 5 the extra reads
        // {"n_extras":"{\"nid\":5}"}.
        app.controller.newIntent(push().putExtra("JMessageExtra", "{\"n_extras\":\"{\\\"nid\\\":" + shared.id + "}\"}"));
        AppDriver.idle();
        assertTrue(top() instanceof NotesEditPage);
        assertTrue(AppDriver.<Boolean>field(top(), "readOnly"));
    }

    @Test
    public void sharingToAStoppedAppStartsItWithTheNewNote() throws Exception {
        app.start();
        app.kill();
        Intent intent = share("cold start");
        // Naming the activity class lets the launch start it with the share as its very first
        // intent, as a share to a stopped app does.
        intent.setClassName(RuntimeEnvironment.getApplication(), YunXiaoJi.class.getName());
        app.launch(intent);
        AppDriver.until(() -> app.find("cold start") != null);
    }

    @Test
    public void dueRemindersMoveToTheirNextTimeOrClearOnceAndAreKept() throws Exception {
        app.start();
        // now is in seconds, like the stored times; each due time below is set 30 or 90 seconds in
        // the past, so the monitor finds all of them due at launch.
        long now = now();
        TaskItem once = new TaskItem();
        once.title = "call";
        once.pinned = once.done = true;
        once.syncTime = now - 30;
        TaskItem daily = new TaskItem();
        daily.title = "walk";
        daily.pinned = daily.done = true;
        // The second task has itemType 1, minuteOfDay 480 (8 × 60) and an update a day old; the
        // asserts expect it to move to a time within the next 86400 seconds, while the first task
        // is expected to clear to 0.
        daily.itemType = 1;
        daily.updatedTime = now - 86400;
        daily.style.minuteOfDay = 8 * 60;
        daily.syncTime = now - 90;
        ArrayList<TaskItem> tasks = new ArrayList<>(List.of(once, daily));
        long taskNote = NoteManager.createNote(0, 8, AppUtils.serializeTasks(tasks)).id;

        NormalItem reminder = new NormalItem();
        reminder.title = "pills";
        reminder.remindType = 0;
        // remindDates holds the due day as yyyy-MM-dd in the default time zone, taken from the
        // same second as remindTime; the seconds are multiplied by 1000 because Date takes
        // milliseconds.
        reminder.remindDates = new SimpleDateFormat("yyyy-MM-dd").format(new Date((now - 30) * 1000));
        reminder.remindTime = now - 30;
        long reminderNote = NoteManager.createNote(0, 16, AppUtils.serializeNormalItems(new ArrayList<>(List.of(reminder)))).id;

        NoteEntry entry = new NoteEntry();
        entry.title = "meeting";
        entry.checked = true;
        entry.createTime = now - 30;
        long timelineNote = NoteManager.createNote(0, 2, AppUtils.serializeEntries(new ArrayList<>(List.of(entry)))).id;

        // The first relaunch lets the monitor handle the stored reminders; five seconds of
        // main-looper time are played before the texts are read.
        restart();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        String[] texts = {text(taskNote), text(reminderNote), text(timelineNote)};
        // A second relaunch with three more seconds must leave all three stored texts unchanged,
        // so the rewrite was saved once and is not applied again.
        restart();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(texts[0], text(taskNote));
        assertEquals(texts[1], text(reminderNote));
        assertEquals(texts[2], text(timelineNote));

        // Parsed from the texts saved after the first run, the one-off task, the reminder and the
        // timeline entry all end at 0, and the recurring task ends after now but at most a day
        // later.
        ArrayList<TaskItem> after = AppUtils.parseTaskItems(texts[0]);
        assertEquals(0, after.get(0).syncTime);
        assertTrue(after.get(1).syncTime > now);
        assertTrue(after.get(1).syncTime <= now + 86400);
        assertEquals(0, AppUtils.parseNormalItems(texts[1]).get(0).remindTime);
        assertEquals(0, AppUtils.parseTimelineItems(texts[2]).get(0).createTime);
    }

    static String text(long id) {
        return NoteManager.findNoteById(id).text;
    }

    @Test
    public void theChannelIsReadFromTheManifestAtStart() {
        app.launch();
        assertEquals("official", ChannelHelper.getChannel());
    }
}
