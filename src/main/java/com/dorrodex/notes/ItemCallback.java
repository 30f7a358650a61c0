package com.dorrodex.notes;

/**
 * Delivers a single NoteItem, even though the parameter is named note.
 */
public interface ItemCallback
{
    void onItem(NoteItem note);
}
