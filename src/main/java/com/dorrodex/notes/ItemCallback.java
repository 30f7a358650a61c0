package com.dorrodex.notes;

/**
 * Delivers a single TaskItem.
 */
public interface ItemCallback
{
    void onItem(TaskItem item);
}
