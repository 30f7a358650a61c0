/*
 * Reports a change in working state together with a status code.
 */
package com.dorrodex.gif;

public interface GifCallback {
    public void onStatusChanged(boolean isWorking, int status);
}
