/*
 * Keeps the app's in-memory list of notes and its list of tags, each tag a NoteTextSpan whose
 * start is the tag id and content the name. Changes are written through to NoteDatabase, while tag
 * edits are persisted by ConfigStore.save and announced with SyncManager. loadNotes fills the note
 * list from the database, then reorders it by the comma-separated ids in ConfigStore.orderIds, the
 * same format encodeIds writes. Note methods synchronize on the note list itself. A note whose
 * group matches no tag is treated as group 0 when counting or filtering by group.
 */
package com.dorrodex.notes;

import android.text.TextUtils;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.JsonReader;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.SyncManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class NoteManager
{
    /**
     * Its order is the stored order: encodeIds writes it out, while reorderByIds, saveNote and
     * bringNoteToFront change it.
     */
    private static ArrayList<Note> notes = new ArrayList<Note>();
    /**
     * The same list object as ConfigStore's groups, so tag edits here change the config directly
     * and ConfigStore.save persists them.
     */
    private static ArrayList<NoteTextSpan> tags = ConfigStore.getInstance().groups;

    /**
     * A FLAG_LOCKED type starts with text holding the JSON of four labelled Quadrant entries; any
     * other type starts with empty text.
     */
    public static Note createTypedNote(int group, int type)
    {
        String text = "";

        if (type == Note.FLAG_LOCKED)
        {
            ArrayList<Quadrant> items = new ArrayList<Quadrant>();
            Quadrant quad;

            quad = new Quadrant();
            quad.label = "重要但不紧急";
            items.add(quad);

            quad = new Quadrant();
            quad.label = "重要且紧急";
            items.add(quad);

            quad = new Quadrant();
            quad.label = "不紧急也不重要";
            items.add(quad);

            quad = new Quadrant();
            quad.label = "紧急但不重要";
            items.add(quad);

            text = AppUtils.toJsonString(items);
        }

        return createNote(group, type, text);
    }

    public static Note createNote(int group, int type, String text)
    {
        Note note = new Note();
        // Math.random() / 5 lies in [0, 0.2), so e.g. 0.1 gives offsetX 0.7.
        note.offsetX = (float) Math.random() / 5 + 0.6f;
        note.offsetY = (float) Math.random() / 5 + 0.3f;
        note.formatVersion = "1";
        note.type = type;

        if (type == 1)
        {
            note.style = 2;
        } else
        {
            note.style = 12;
        }

        // Clamps negative groups, so -1 or -2 passed in becomes group 0.
        if (group < 0)
        {
            group = 0;
        }

        note.text = text;

        note.reminded = false;
        // Milliseconds divided by 1000 give seconds; alarmTime starts equal to the creation time.
        note.createdTime = new Date().getTime() / 1000;
        note.updatedTime = note.createdTime;
        note.alarmTime = note.createdTime;
        note.group = group;
        note.id = AppUtils.newId();
        // saveNote adds the note to the list and database before sync is registered for it.
        saveNote(note);

        SyncManager.addSyncInfo(note.id, SyncManager.SyncInfo.TYPE_NOTE, true);
        return note;
    }

    /**
     * A null result from the database leaves the current list untouched, but the reorder by saved
     * ids still runs.
     */
    public static void loadNotes()
    {
        Note[] loaded = NoteDatabase.loadAll();

        if (loaded != null)
        {
            synchronized (NoteManager.notes)
            {
                NoteManager.notes.clear();

                for (int i = 0; i < loaded.length; i++)
                {
                    Note note = loaded[i];

                    if (note.group < 0)
                    {
                        note.group = 0;
                    }

                    NoteManager.notes.add(note);
                }
            }
        }

        // Holds ids such as "5,3", as produced by encodeIds.
        String orderIds = ConfigStore.getInstance().orderIds;

        if (!TextUtils.isEmpty(orderIds))
        {
            String[] arr = orderIds.split(",");
            reorderByIds(arr);
        }

        getTags();
    }

    /**
     * Database first, then memory, then the CLEAR_ALLNOTES event, so listeners see an empty list.
     */
    public static void clearAll()
    {
        NoteDatabase.deleteAll();
        synchronized (notes)
        {
            notes.clear();
        }
        EventBus.dispatch(EventType.CLEAR_ALLNOTES);
    }

    /**
     * Renames only the first tag with this id, then marks sync and saves the config; an unknown id
     * changes nothing.
     */
    public static void renameTag(int id, String name)
    {
        synchronized (tags)
        {
            for (NoteTextSpan ts : tags)
            {
                if (ts.start == id)
                {
                    ts.content = name;
                    SyncManager.markNotesChanged();
                    ConfigStore.getInstance().save();
                    break;
                }
            }
        }
    }

    /**
     * Notes named in ids come first, in that order, and ids with no note are skipped. The
     * remaining notes follow in their previous order.
     */
    public static void reorderByIds(String[] ids)
    {
        // Long.parseLong throws on non-numeric entries before the list is touched; an empty entry
        // stays 0 in arr. Example: notes [1, 2, 3] with ids ["3", "9", "1"] become [3, 1, 2].
        if (ids == null || ids.length == 0)
        {
            return;
        }
        int len = ids.length;
        long[] arr = new long[len];

        for (int i = 0; i < len; i++)
        {
            String str = ids[i];

            if (str != null && str.length() > 0)
            {
                arr[i] = Long.parseLong(str);
            }
        }

        // A copy lets the shared list be cleared and rebuilt inside the same lock.
        ArrayList<Note> list = new ArrayList<Note>();

        synchronized (notes)
        {
            list.addAll(notes);
            notes.clear();

            ArrayList<Note> tempList = new ArrayList<Note>();

            for (Note n : list)
            {
                boolean match = false;

                for (int i = 0; i < len; i++)
                {
                    if (arr[i] == n.id)
                    {
                        match = true;
                        break;
                    }
                }

                if (!match)
                {
                    tempList.add(n);
                }
            }

            for (int i = 0; i < len; i++)
            {
                long id = arr[i];
                Note match = null;

                for (Note n : list)
                {
                    if (id == n.id)
                    {
                        match = n;
                        break;
                    }
                }

                if (match != null)
                {
                    NoteManager.notes.add(match);
                }
            }

            // put all unsorted notes at the end
            NoteManager.notes.addAll(tempList);
        }
    }

    /**
     * Replaces all tags from a JSON array of objects with "id" and "name". Errors are swallowed: a
     * bad string leaves tags as they were, but a bad later element leaves tags partly rebuilt and
     * the config unsaved.
     */
    public static void loadTags(String str)
    {
        try
        {
            JSONArray ja = new JSONArray(str);
            tags.clear();

            for (int i = 0; i < ja.length(); i++)
            {
                NoteTextSpan ts = new NoteTextSpan();
                JsonReader jr = new JsonReader(ja.getJSONObject(i));
                ts.start = jr.getInt("id");
                ts.content = jr.getString("name");
                tags.add(ts);
            }

            ConfigStore.getInstance().save();
        } catch (Exception e)
        {
        }
    }

    /**
     * Writes the in-memory note back to the database; an unknown id does nothing.
     */
    public static void refreshNote(long noteId)
    {
        Note n = findNoteById(noteId);

        if (n != null)
        {
            NoteDatabase.updateAll(new Note[]{n});
        }
    }

    /**
     * Returns null on an exact duplicate name. The new id is one more than the largest id, with 1
     * as the floor, so the first tag gets 2 and tags 2 and 5 give 6.
     */
    public static NoteTextSpan addTag(String name)
    {
        int maxId = 1;

        for (NoteTextSpan ts : tags)
        {
            if (ts.start > maxId)
            {
                maxId = ts.start;
            }

            if (ts.content.equals(name))
            {
                return null;
            }
        }

        NoteTextSpan ts = new NoteTextSpan();
        ts.content = name;
        ts.start = maxId + 1;
        tags.add(ts);
        SyncManager.markNotesChanged();
        ConfigStore.getInstance().save();
        return ts;
    }

    /**
     * Keeps the caller's id and skips duplicate names, but unlike addTag it neither marks sync nor
     * saves the config.
     */
    public static void addTagWithId(int id, String name)
    {
        if (!hasTagNamed(name))
        {
            NoteTextSpan ts = new NoteTextSpan();
            ts.start = id;
            ts.content = name;
            tags.add(ts);
        }
    }

    /**
     * Removes every note with the same id, the i-- keeping the index right after a removal, then
     * appends, so saving moves the note to the end of the order.
     */
    public static void saveNote(Note note)
    {
        if (note == null)
        {
            return;
        }

        if (note.id == -1)
        {
            note.id = AppUtils.newId();
        }

        synchronized (notes)
        {
            if (notes.size() > 0)
            {
                for (int i = 0; i < notes.size(); i++)
                {
                    if (notes.get(i).id == note.id)
                    {
                        notes.remove(i);
                        i--;
                    }
                }
            }

            notes.add(note);
            NoteDatabase.save(note);
        }
    }

    /**
     * Appends without removing same-id notes, and assigns new ids before saveAll so the database
     * gets the final ids.
     */
    public static void addNotes(Note[] added)
    {
        if (added == null)
        {
            return;
        }

        synchronized (notes)
        {
            for (Note note : added)
            {
                if (note.id == -1)
                {
                    note.id = AppUtils.newId();
                }

                notes.add(note);
            }

            NoteDatabase.saveAll(added);
        }
    }

    /**
     * Ids 5 then 3 give "5,3"; an empty list gives "" once the trailing comma is dropped.
     */
    public static String encodeIds()
    {
        StringBuilder sb = new StringBuilder();

        synchronized (notes)
        {
            for (Note note : notes)
            {
                sb.append("" + note.id);
                sb.append(",");
            }
        }

        if (sb.length() > 0)
        {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Resets notifyPending, registers each note for sync and writes all changed notes in one
     * batch; with none pending the database is not called.
     */
    public static void clearAlarmFlags()
    {
        synchronized (notes)
        {
            ArrayList<Note> list = new ArrayList<Note>();

            for (Note note : notes)
            {
                if (note.notifyPending)
                {
                    note.notifyPending = false;
                    list.add(note);
                    SyncManager.addSyncInfo(note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
                }
            }

            if (list.size() > 0)
            {
                Note[] arr = list.toArray(new Note[list.size()]);
                NoteDatabase.updateAll(arr);
            }
        }
    }

    /**
     * Like clearAlarmFlags but registers no sync, so selection is only stored locally.
     */
    public static void clearSelection()
    {
        synchronized (notes)
        {
            ArrayList<Note> list = new ArrayList<Note>();

            for (Note note : notes)
            {
                if (note.selected)
                {
                    note.selected = false;
                    list.add(note);
                }
            }

            if (list.size() > 0)
            {
                Note[] arr = list.toArray(new Note[list.size()]);
                NoteDatabase.updateAll(arr);
            }
        }
    }

    /**
     * Notes in the deleted group move to group 0 and are synced and saved before the tag itself is
     * removed.
     */
    public static void deleteTag(int id)
    {
        synchronized (notes)
        {
            int count = notes.size();
            ArrayList<Note> list = new ArrayList<Note>();

            for (int i = 0; i < count; i++)
            {
                Note note = notes.get(i);

                if (note.group == id)
                {
                    note.group = 0;
                    SyncManager.addSyncInfo(note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
                    list.add(note);
                }
            }

            if (list.size() > 0)
            {
                Note[] arr = list.toArray(new Note[list.size()]);
                NoteDatabase.updateAll(arr);
            }

            for (NoteTextSpan ts : tags)
            {
                if (ts.start == id)
                {
                    // Removing inside the for-each works only because break follows at once.
                    tags.remove(ts);
                    SyncManager.markNotesChanged();
                    ConfigStore.getInstance().save();
                    break;
                }
            }
        }
    }

    /**
     * note is reset to null on each miss, so after the loop it is non-null only on a match; the
     * database delete and DELNOTE event run outside the lock.
     */
    public static void deleteNoteById(long noteId)
    {
        Note note = null;

        synchronized (notes)
        {
            for (int i = 0; i < notes.size(); i++)
            {
                note = notes.get(i);

                if (note.id == noteId)
                {
                    notes.remove(note);
                    break;
                }

                note = null;
            }
        }

        if (note != null)
        {
            NoteDatabase.delete(note);
            EventBus.dispatch(EventType.DELNOTE, note.id);
        }
    }

    /**
     * Deletes from the database and dispatches DELNOTE even if the note was not in the list.
     */
    public static void deleteNote(Note note)
    {
        synchronized (notes)
        {
            notes.remove(note);
        }

        NoteDatabase.delete(note);
        EventBus.dispatch(EventType.DELNOTE, note.id);
    }

    public static int getNoteCount()
    {
        return notes.size();
    }

    /**
     * Treats type as a bit mask: type 0x3 counts notes whose type has bit 0x1 or 0x2 set.
     */
    public static int countByType(int type)
    {
        synchronized (notes)
        {
            int count = 0;

            for (int i = 0; i < notes.size(); i++)
            {
                if ((notes.get(i).type & type) > 0)
                {
                    count++;
                }
            }

            return count;
        }
    }

    public static NoteTextSpan findTagById(int id)
    {
        synchronized (tags)
        {
            for (NoteTextSpan ts : tags)
            {
                if (ts.start == id)
                {
                    return ts;
                }
            }
        }

        return null;
    }

    /**
     * Returns the position in the tag list, or -1 when no tag has this id.
     */
    public static int indexOfTag(int id)
    {
        synchronized (tags)
        {
            for (int i = 0; i < tags.size(); i++)
            {
                NoteTextSpan ts = tags.get(i);

                if (ts.start == id)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * A note in group 7 with no tag 7 counts toward group 0.
     */
    public static int countInGroup(int group)
    {
        synchronized (notes)
        {
            int count = 0;

            for (Note note : notes)
            {
                int g = note.group;

                if (!hasTag(g))
                {
                    g = 0;
                }

                if (g == group)
                {
                    count++;
                }
            }

            return count;
        }
    }

    /**
     * Returns the live shared list, so changes by callers reach ConfigStore.groups.
     */
    public static ArrayList<NoteTextSpan> getTags()
    {
        return tags;
    }

    public static Note findNoteById(long id)
    {
        synchronized (notes)
        {
            for (Note note : notes)
            {
                if (note.id == id)
                {
                    return note;
                }
            }
        }

        return null;
    }

    /**
     * Returns the live list, not a copy; the methods here lock on this same object.
     */
    public static ArrayList<Note> getNotes()
    {
        return notes;
    }

    // -2 returns the selected notes, -1 returns all notes
    public static ArrayList<Note> getNotesInGroup(int gid)
    {
        if (gid == -2)
        {
            ArrayList<Note> list = new ArrayList<Note>();

            synchronized (notes)
            {
                for (Note note : notes)
                {
                    if (note.selected)
                    {
                        list.add(note);
                    }
                }
            }

            return list;
        }

        // Unlike the other cases, this returns the live list instead of a filtered copy.
        if (gid == -1)
        {
            return NoteManager.notes;
        }

        ArrayList<Note> list = new ArrayList<Note>();

        synchronized (NoteManager.notes)
        {
            Note note;
            int g;

            for (int i = 0; i < NoteManager.notes.size(); i++)
            {
                note = NoteManager.notes.get(i);
                g = note.group;

                if (!hasTag(g))
                {
                    g = 0;
                }

                if (g == gid)
                {
                    list.add(note);
                }
            }
        }

        return list;
    }

    /**
     * Uses the same bit test as countByType.
     */
    public static ArrayList<Note> getNotesByType(int type)
    {
        ArrayList<Note> list = new ArrayList<Note>();

        synchronized (notes)
        {
            Note note;

            for (int i = 0; i < notes.size(); i++)
            {
                note = notes.get(i);

                if ((note.type & type) > 0)
                {
                    list.add(note);
                }
            }
        }

        return list;
    }

    public static int countSelected()
    {
        synchronized (notes)
        {
            int count = 0;

            for (int i = 0; i < notes.size(); i++)
            {
                if (notes.get(i).selected)
                {
                    count++;
                }
            }

            return count;
        }
    }

    public static boolean hasAlarmPending()
    {
        synchronized (notes)
        {
            for (Note note : notes)
            {
                if (note.notifyPending)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The int tag id widens to long for the comparison; null entries are skipped.
     */
    public static boolean hasTag(long tagId)
    {
        synchronized (tags)
        {
            for (NoteTextSpan ts : tags)
            {
                if (ts != null && ts.start == tagId)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Exact, case-sensitive match; null entries are skipped.
     */
    public static boolean hasTagNamed(String name)
    {
        synchronized (tags)
        {
            for (NoteTextSpan ts : tags)
            {
                if (ts != null && ts.content.equals(name))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * toPosition is an insertion slot counted before removal. With [a, b, c, d], moving 0 to 3
     * removes a, then inserts at 2 to give [b, c, a, d]; from == to - 1 would land in place, so it
     * returns early.
     */
    public static void moveTag(int fromPosition, int toPosition)
    {
        if (fromPosition == toPosition)
        {
            return;
        }

        if (fromPosition < toPosition && fromPosition == toPosition - 1)
        {
            return;
        }

        NoteTextSpan ts = tags.get(fromPosition);

        if (fromPosition < toPosition)
        {
            tags.remove(fromPosition);
            tags.add(toPosition - 1, ts);
        } else
        {
            tags.remove(fromPosition);
            tags.add(toPosition, ts);
        }

        SyncManager.markNotesChanged();
        ConfigStore.getInstance().save();
    }

    /**
     * "Front" means the end of the list, so the note comes last in encodeIds output.
     */
    public static void bringNoteToFront(long noteId)
    {
        Note note = findNoteById(noteId);

        if (note != null)
        {
            synchronized (notes)
            {
                notes.remove(note);
                notes.add(note);
            }
        }
    }
}
