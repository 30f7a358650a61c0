/*
 * Callback with no arguments, signalled by calling onComplete.
 */
package com.dorrodex.notes;

public interface VoidCallback
{
    void onComplete();
}
