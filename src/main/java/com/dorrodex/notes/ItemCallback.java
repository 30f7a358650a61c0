package com.dorrodex.notes;

/**
 * Delivers a single TaskItem, even though the parameter is named note.
 */
public interface ItemCallback
{
    void onItem(TaskItem note);
}
