/*
 * Reads a channel string from the manifest meta-data into a static field, so later calls can
 * return it or test it for the "_dev" marker without asking the package manager again.
 */
package com.dorrodex.yunxiaoji;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ChannelHelper {
	public static String channel = "";
	public static void loadChannel(Context context){
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			if (bundle != null) {
				// A missing key stores ""; an exception above leaves the previous value.
				String channelId = bundle.getString("MY_CHANNEL_VALUE", "");
				channel = channelId;
			}
		} catch (Exception e) {

		}
	}

	public static String getChannel(){
		return channel;
	}

	public static boolean isDevChannel(){
		return (channel != null && channel.contains("_dev"));
	}
}
