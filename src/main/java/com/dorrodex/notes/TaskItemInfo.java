package com.dorrodex.notes;

/**
 * The ids of a task item: its own id, its unique string id and the id of the note that holds it.
 */
public class TaskItemInfo extends NoteBase {

    public long id;
    public String uid = "";
    public long noteId;
}
