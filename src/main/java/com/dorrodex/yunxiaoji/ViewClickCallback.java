/*
 * Callback type that reports a click on a given view through one method.
 */
package com.dorrodex.yunxiaoji;

import android.view.View;

public interface ViewClickCallback {

    void onViewClick(View v);
}
