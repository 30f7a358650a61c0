package com.dorrodex.notes;

/**
 * Delivers a NormalItem result.
 */
public interface ResultCallback
{
    void onResult(NormalItem item);
}
