package com.dorrodex.notes;

/**
 * Package-private. Delivers a value, such as the TaskListView that changed, to callers in this
 * package.
 */
interface ValueCallback<T>
{
    void onValue(T value);
}
