/*
 * Callback interface that hands a single Note to its listener.
 */
package com.dorrodex.notes;

public interface NoteChangeListener
{
    void onNoteChanged(Note note);
}
