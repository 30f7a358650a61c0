/*
 * Holds one note's state as public mutable fields: placement offsets, size, style, timestamps,
 * status booleans, text and media paths. NoteManager creates, stores and filters these objects,
 * using type as a bit mask tested against the FLAG_ constants. clone builds a fresh Note and fills
 * it through copyFrom, so both stay in step only for the fields copyFrom lists.
 */
package com.dorrodex.notes;

import com.dorrodex.yunxiaoji.InfoHolder;

import java.util.ArrayList;

public class Note
{
    /**
     * Each flag is a distinct bit, so flags combine with OR, e.g. FLAG_TODO | FLAG_STARRED gives
     * 0x5.
     */
    public static final int FLAG_TODO = 0x1;
    public static final int FLAG_DONE = 0x2;
    public static final int FLAG_STARRED = 0x4;
    public static final int FLAG_PINNED = 0x8;
    public static final int FLAG_ARCHIVED = 0x10;
    public static final int FLAG_LOCKED = 0x20;

    public long id;
    /**
     * NoteManager.createNote sets these in seconds since the epoch, not milliseconds.
     */
    public long createdTime;
    public long updatedTime;
    public long alarmTime;
    /**
     * createNote picks offsetX in [0.6, 0.8) and offsetY in [0.3, 0.5).
     */
    public double offsetX;
    public double offsetY;
    public int width = 200;
    public int height = 200;
    public int style = 2;
    public int sortOrder;
    /**
     * createNote gives type 1 style 2 and any other type style 12.
     */
    public int type = 1;
    public String fontName = "微软雅黑";
    public int brightness = 100;
    public boolean starred;
    public boolean done;
    public int repeatType;
    public CharSequence preview;
    public CharSequence content = "";
    public boolean archived;
    public int opacity = 255;
    public int position;
    /**
     * Holds a tag id; NoteManager counts a group with no matching tag as group 0.
     */
    public int group;
    public boolean pinned;
    public boolean notifyPending;
    public String text = "";
    public String extraInfo = "";
    public int parentId = -1; public String formatVersion = "1";
    public ArrayList<NoteBase> items = new ArrayList<NoteBase>();
    public boolean ready;
    public boolean reminded;
    public boolean selected;

    public String imagePath;
    public String audioPath;
    public String videoPath;
    public ArrayList<InfoHolder> attachments;

    /**
     * copyFrom skips preview, content, items and ready, so the clone keeps their defaults, and
     * attachments is assigned by reference, so clone and original share one list.
     */
    @Override
    public Note clone()
    {
        Note n = new Note();
        copyFrom(n);

        return n;
    }

    // Copies the persisted fields of this note into the given note
    public void copyFrom(Note n)
    {
        n.id = id;
        n.createdTime = createdTime;
        n.updatedTime = updatedTime;
        n.alarmTime = alarmTime;
        n.offsetX = offsetX;
        n.offsetY = offsetY;
        n.width = width;
        n.height = height;
        n.style = style;
        n.sortOrder = sortOrder;
        n.type = type;
        n.fontName = fontName;
        n.brightness = brightness;
        n.starred = starred;
        n.done = done;
        n.repeatType = repeatType;
        n.reminded = reminded;
        n.selected = selected;
        n.imagePath = imagePath;
        n.archived = archived;
        n.audioPath = audioPath;
        n.videoPath = videoPath;
        n.attachments = attachments;
        n.opacity = opacity;
        n.position = position;
        n.group = group;
        n.pinned = pinned;
        n.notifyPending = notifyPending;
        n.text = text;
        n.extraInfo = extraInfo;
        n.parentId = parentId;
        n.formatVersion = formatVersion;
    }
}
