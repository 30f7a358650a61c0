/*
 * Checks that NoteDatabase keeps every field of a note and of the content its text serializes.
 * Each test object gets a distinct value in each public primitive or String field by reflection.
 * Six notes of different types are then saved, and loadAll's results are compared field by field
 * in save order. Nested content goes through AppUtils's serializers into the note text and is
 * parsed back with loadNoteContent, so tasks, reminders, entries and quadrants, each quadrant with
 * its own task, are checked as well.
 */
package com.dorrodex.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.InfoHolder;

import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteStoreTest {
    // fields that are render caches or state, not stored
    private static final List<String> NOT_STORED = Arrays.asList("ready", "deleted", "expired", "updateTime@Quadrant");

    /** Gives every stored int, long, double, boolean and String field its own non-default value. */
    private static <T> T fill(T o, int seed) throws Exception {
        // n starts at seed and rises by one for each stored field. With seed 50, the first field
        // gets 51, or 1700000051 if it is a long, or 51.5 if it is a double; the next field gets
        // 52.
        int n = seed;
        for (Field f : stored(o)) {
            n++;
            // stored keeps only five types, so anything past the first four checks is a String.
            // Its text mixes markup, quotes, an apostrophe and Chinese, so storage must escape
            // them all; booleans are set to true because false is the default.
            Class<?> t = f.getType();
            if (t == int.class) f.setInt(o, n);
            else if (t == long.class) f.setLong(o, 1700000000L + n);
            else if (t == double.class) f.setDouble(o, n + 0.5);
            else if (t == boolean.class) f.setBoolean(o, true);
            else f.set(o, "<b>" + f.getName() + "</b> it's \"引号\" " + n);
        }
        return o;
    }

    private static void assertSame(Object expected, Object actual) throws Exception {
        // Shares JUnit's method name but compares the objects field by field, using "Class.field"
        // as the failure message, so two separate objects can pass.
        for (Field f : stored(expected)) {
            assertEquals(expected.getClass().getSimpleName() + "." + f.getName(), f.get(expected), f.get(actual));
        }
    }

    private static List<Field> stored(Object o) {
        List<Field> fields = new ArrayList<>();
        // getFields returns only public fields, inherited ones included; lists and nested objects
        // fail the type test and are compared separately.
        for (Field f : o.getClass().getFields()) {
            Class<?> t = f.getType();
            // An entry of the form "name@Class" skips that field on that class only, so updateTime
            // is skipped on Quadrant alone.
            if (Modifier.isStatic(f.getModifiers()) || NOT_STORED.contains(f.getName())
                    || NOT_STORED.contains(f.getName() + "@" + o.getClass().getSimpleName())) continue;
            if (t == int.class || t == long.class || t == double.class || t == boolean.class || t == String.class) fields.add(f);
        }
        return fields;
    }

    @After
    public void forgetTheCachedNotes() throws Exception {
        // Builds a driver here only to run kill, so the notes this test saved do not carry over to
        // the next test.
        new AppDriver().kill();
    }

    @Test
    public void aNoteOfEachTypeComesBackFromTheDatabaseWithEveryStoredField() throws Exception {
        NoteDatabase.init(RuntimeEnvironment.getApplication());
        TaskItem task = fill(new TaskItem(), 0);
        // The task's style object is filled on its own, since stored skips nested objects.
        fill(task.style, 40);
        ArrayList<TaskItem> tasks = new ArrayList<>(Arrays.asList(task));
        Quadrant quad = fill(new Quadrant(), 50);
        // The quadrant's title holds the serialized task list, so a quadrant that survives the
        // round trip also carries a task.
        quad.title = AppUtils.serializeTasks(tasks);
        NormalItem reminder = fill(new NormalItem(), 60);
        NoteEntry entry = fill(new NoteEntry(), 80);
        String html = "<font color=\"#000000\" size=\"10\">it's <b>云</b></font>";
        // Each pair holds a note type code and the text stored for it: types 1 and 4 get HTML, and
        // the others get a serialized list.
        Object[][] bodies = {{1, html}, {4, html}, {8, AppUtils.serializeTasks(tasks)},
                {16, AppUtils.serializeNormalItems(new ArrayList<>(Arrays.asList(reminder)))},
                {2, AppUtils.serializeEntries(new ArrayList<>(Arrays.asList(entry)))},
                {32, AppUtils.serializeQuadrants(new ArrayList<>(Arrays.asList(quad)))}};
        ArrayList<Note> notes = new ArrayList<>();
        for (Object[] body : bodies) {
            // notes.size() is read before the add, so the seeds run 0, 100, 200 and on, which
            // keeps each note's values apart from the others.
            Note note = fill(new Note(), 100 * notes.size());
            // type and text are set after fill, replacing the values fill gave them.
            note.type = (Integer) body[0];
            note.text = (String) body[1];
            InfoHolder member = new InfoHolder();
            member.summary = "u" + note.type;
            member.title = "成员";
            note.attachments = new ArrayList<>(Arrays.asList(member));
            notes.add(note);
            NoteDatabase.save(note);
        }

        Note[] loaded = NoteDatabase.loadAll();
        assertNotNull(loaded);
        assertEquals(notes.size(), loaded.length);
        // The notes are compared by index, so the test needs loadAll to return them in the order
        // they were saved.
        for (int i = 0; i < loaded.length; i++) {
            Note note = loaded[i];
            assertSame(notes.get(i), note);
            assertEquals("u" + note.type, note.attachments.get(0).summary);
            assertEquals("成员", note.attachments.get(0).title);
            AppUtils.loadNoteContent(note, 100);
            if (note.type == 8) {
                assertSame(task, note.items.get(0));
                assertSame(task.style, ((TaskItem) note.items.get(0)).style);
            } else if (note.type == 32) {
                Quadrant q = (Quadrant) note.items.get(0);
                assertSame(quad, q);
                assertSame(task, q.notes.get(0));
            } else if (note.type == 16) {
                assertSame(reminder, note.items.get(0));
            } else if (note.type == 2) {
                assertSame(entry, note.items.get(0));
            } else {
                // The two HTML-bodied types, 1 and 4, must parse to no items.
                assertEquals(0, note.items.size());
            }
        }
    }
}
