package com.dorrodex.framework;

import android.content.Intent;
import android.view.KeyEvent;

import com.dorrodex.framework.module.ModuleInvoker;

/**
 * Lifecycle, input and result callbacks that PageActivity and PageLayout forward to their top
 * page. The boolean methods return true when the page consumed the event, which stops the host
 * from applying its own handling.
 */
public interface Page extends ModuleInvoker
{
	//invoked when onActivityResult occurs on the activity
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
	
	//receives a new intent
	public void onNewIntent(Intent intent);
	
	/**
	 *  raised when the page is opened
	 */
	public void init();
	
	/**
	 *  raised when the page is resumed
	 */
	public void onResume();

	/**
	 *  raised when the page is started
	 */
	public void onStart();
	
	/**
	 *  raised when the page is destroyed
	 */
	public void onDestroy();
	
	/**
	 *  raised when the page is stopped
	 */
	public void onStop();

	/**
	 * raised when the activity receives a physical KeyDown event; called only if the top page is not null
	 */
	public boolean onKeyDown2(int keyCode, KeyEvent event);

	/**
	 * raised when the activity receives a physical KeyUp event; called only if the top page is not null
	 */
	public boolean onKeyUp2(int keyCode, KeyEvent event);

	/**
	 * raised when the activity receives an onBackPressed event; called only if the top page is not null
	 * 
	 * @return true if the page consumed the back event, false otherwise
	 */
	public boolean onBack();

	/**
	 * raised when the activity receives an onPause event; called only if the top page is not null
	 */
	public void onPause();
}
