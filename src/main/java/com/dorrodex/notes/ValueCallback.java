package com.dorrodex.notes;

/**
 * Package-private. Delivers a TaskListView to callers in this package.
 */
interface ValueCallback
{
    void onValue(TaskListView view);
}
