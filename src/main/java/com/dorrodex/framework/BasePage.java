/*
 * A RelativeLayout with a do-nothing version of every Page callback, so subclasses override only
 * the events they need; invoke passes the method name and arguments to AppUtils.invokeMethod with
 * this page as target.
 */
package com.dorrodex.framework;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.dorrodex.utils.AppUtils;

public class BasePage extends RelativeLayout implements Page
{
	public BasePage(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}
	public BasePage(Context context, AttributeSet attrs) {super(context, attrs);}
	public BasePage(Context context) {super(context);}
	
	/**
	 * Returning false makes PageActivity fall back to its own super.onActivityResult.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {return false;}
	public void onNewIntent(Intent intent) {}
	public void init() {}
	public void onResume() {}
	public void onStart() {}
	public void onDestroy() {}
	public void onStop() {}
	public boolean onKeyDown2(int keyCode, KeyEvent event) {return false;}
	public boolean onKeyUp2(int keyCode, KeyEvent event) {return false;}
	public Object invoke(String methodName, Object... params) {return AppUtils.invokeMethod(this, methodName, params);}
	/**
	 * Returning false lets the hosting activity or PageLayout run goBack instead.
	 */
	public boolean onBack() {return false;}
	public void onPause() {}
}
