/*
 * Holds the data of one task entry on top of TaskItemInfo: timestamps, kind, status, sort order,
 * text fields, done and pinned flags, repeat type and style attributes. It also defines named int
 * constants for states, kinds, priorities and repeat types. copyOf builds a separate copy from an
 * existing item.
 */
package com.dorrodex.notes;

public class TaskItem extends TaskItemInfo {

    public static final int STATE_ARCHIVED = 3;
    public static final int STATE_TRASHED = 4;
    public static final int STATE_SHARED = 5;
    public static final int STATE_LOCKED = 6;

    public static final int KIND_TEXT = 0;
    public static final int KIND_CHECKLIST = 1;
    public static final int KIND_IMAGE = 2;

    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_MEDIUM = 1;
    public static final int PRIORITY_HIGH = 2;

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_DAILY = 1;
    public static final int REPEAT_WEEKLY = 2;

    /** Unix秒级时间 */
    public long createdTime;
    /** Unix秒级时间 */
    public long updatedTime;
    public long syncTime;
    public long reminderTime;
    public long finishTime;

    public int itemType;
    public int status;
    public int sortOrder;

    public String title2 = "";
    public String remark = "";
    public String location = "";
    public String extra = "";

    public boolean done;
    public boolean pinned;
    public int repeatType;
   
    public com.dorrodex.ctrls.qeditor.RichTextView editorFormat;
    public ItemAttributes style = new ItemAttributes();

    public boolean deleted;

    /**
     * Copies the listed fields one by one. The strings are shared, which is harmless because Java
     * strings are immutable. style gets its own ItemAttributes with four values copied, so
     * changing the copy's style leaves the original alone. editorFormat and deleted are not copied
     * and stay null and false.
     */
    public static TaskItem copyOf(TaskItem item) {
        TaskItem newItem = new TaskItem();
        newItem.title = item.title;
        newItem.createdTime = item.createdTime;
        newItem.updatedTime = item.updatedTime;
        newItem.syncTime = item.syncTime;
        newItem.reminderTime = item.reminderTime;
        newItem.finishTime = item.finishTime;
        newItem.itemType = item.itemType;
        newItem.status = item.status;
        newItem.sortOrder = item.sortOrder;
        newItem.title2 = item.title2;
        newItem.remark = item.remark;
        newItem.location = item.location;
        newItem.extra = item.extra;
        newItem.done = item.done;
        newItem.pinned = item.pinned;
        newItem.repeatType = item.repeatType;
        newItem.style = new ItemAttributes();
        newItem.style.valueC = item.style.valueC;
        newItem.style.valueA = item.style.valueA;
        newItem.style.valueB = item.style.valueB;
        newItem.style.minuteOfDay = item.style.minuteOfDay;
        newItem.noteId = item.noteId;
        newItem.uid = item.uid;
        return newItem;
    }
}
