/*
 * A JPush message receiver with no overrides, so base-class handling applies.
 */
package com.dorrodex.yunxiaoji;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushReceiver extends JPushMessageReceiver {
}
