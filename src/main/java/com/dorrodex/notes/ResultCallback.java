package com.dorrodex.notes;

/**
 * Delivers a NormalItem result, even though the parameter is named note.
 */
public interface ResultCallback
{
    void onResult(NormalItem note);
}
