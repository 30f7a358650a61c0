package com.dorrodex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers shared by the whole app: sizes, view ids, state drawables, the keyboard and
 * reflection. Sizes are given in pixels of a 720-pixel-wide design and scaled to the screen;
 * the few density-based helpers say so.
 */
public class AppUtils
{
	/** Width of the design that the sizes in the code are written for. */
	private static final int DESIGN_WIDTH = 720;
	private static int screenWidth, screenHeight;
	/** DisplayMetrics.density; scale is the same value under the name HtmlSpanParser reads. */
	public static float density = 1, scale = 1;
	private static int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
	private static final AtomicInteger nextViewId = new AtomicInteger(0x10000);

	/** Reads the screen size and density; called before any page is built. */
	public static void init(Activity activity)
	{
		setMetrics(activity.getResources().getDisplayMetrics());
	}

	private static void setMetrics(DisplayMetrics dm)
	{
		screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
		screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
		density = scale = dm.density;
		densityDpi = dm.densityDpi;
	}

	public static int getScreenWidth()
	{
		if (screenWidth == 0) setMetrics(Resources.getSystem().getDisplayMetrics());
		return screenWidth;
	}

	public static int screenWidth() {return getScreenWidth();}

	public static int getScreenHeight()
	{
		if (screenHeight == 0) setMetrics(Resources.getSystem().getDisplayMetrics());
		return screenHeight;
	}

	public static int screenDensity()
	{
		getScreenWidth();
		return densityDpi;
	}

	/** Design pixels of the 720-wide layout to screen pixels. */
	public static int scaleSize(int size)
	{
		return Math.round(size * getScreenWidth() / (float) DESIGN_WIDTH);
	}

	// The same scale under the names that the pages call it by.
	public static int dp(int size) {return scaleSize(size);}
	public static int toPixel(int size) {return scaleSize(size);}
	public static int toPixels(int size) {return scaleSize(size);}
	public static int toPx(int size) {return scaleSize(size);}
	public static int getRealPixel(int size) {return scaleSize(size);}
	public static int dpToPx(int size) {return scaleSize(size);}
	public static int scalePx(int size) {return scaleSize(size);}
	public static int dpWidth(int size) {return scaleSize(size);}
	public static int dp2px(int size) {return scaleSize(size);}
	public static int scaleHeight(int size) {return scaleSize(size);}
	public static int dpHeight(int size) {return scaleSize(size);}
	public static int toIconPixel(int size) {return scaleSize(size);}
	public static int dpSize(int size) {return scaleSize(size);}
	public static int toIconPixels(int size) {return scaleSize(size);}
	public static int scaledPx(int size) {return scaleSize(size);}
	public static int scaleWidth(int size) {return scaleSize(size);}
	public static int dpValue(int size) {return scaleSize(size);}

	/** Density-independent pixels to screen pixels. */
	public static float dipToPx(int dip)
	{
		getScreenWidth();
		return dip * density;
	}

	/** An HTML font size to the text size in dp that it stands for. */
	public static int toTextSize(int size)
	{
		return size;
	}

	public static int generateViewId() {return View.generateViewId();}
	public static int generateId() {return generateViewId();}
	public static int newViewId() {return generateViewId();}

	/** A drawable that shows pressed while touched and normal otherwise. */
	public static StateListDrawable createStateDrawable(Context context, Drawable normal, Drawable pressed)
	{
		return createStateDrawable(context, normal, pressed, null, null);
	}

	public static StateListDrawable createStateDrawable(Context context, Drawable normal, Drawable pressed, Drawable focused, Drawable disabled)
	{
		StateListDrawable drawable = new StateListDrawable();
		if (pressed != null) drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
		if (focused != null) drawable.addState(new int[]{android.R.attr.state_focused}, focused);
		if (disabled != null) drawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
		if (normal != null) drawable.addState(new int[]{}, normal);
		return drawable;
	}

	public static StateListDrawable createSelector(Drawable normal, Drawable pressed)
	{
		return createStateDrawable(null, normal, pressed);
	}

	/** Pressed state from the second drawable, as createStateDrawable. */
	public static StateListDrawable makeSelector(Context context, Drawable normal, Drawable pressed) {return createStateDrawable(context, normal, pressed);}
	public static StateListDrawable createStateBackground(Context context, Drawable normal, Drawable pressed) {return createStateDrawable(context, normal, pressed);}
	public static StateListDrawable stateBackground(Context context, Drawable normal, Drawable pressed) {return createStateDrawable(context, normal, pressed);}
	public static StateListDrawable newSelector(Context context, Drawable normal, Drawable pressed) {return createStateDrawable(context, normal, pressed);}

	public static Drawable createBackground(Context context, int normalRes, int pressedRes)
	{
		return createStateDrawable(context, context.getResources().getDrawable(normalRes), context.getResources().getDrawable(pressedRes));
	}

	/** Hides the soft keyboard of the activity's focused view. */
	public static void hideKeyboard(Activity activity)
	{
		View view = activity.getCurrentFocus();
		hideKeyboard(view != null ? view : activity.getWindow().getDecorView());
	}

	public static void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void hideSoftInput(Activity activity) {hideKeyboard(activity);}
	public static void hideSoftKeyboard(Activity activity) {hideKeyboard(activity);}
	/** Called when a page closes: the keyboard goes with it; the activity stays. */
	public static void onPageClose(Activity activity) {hideKeyboard(activity);}
	public static void exitActivity(Activity activity) {hideKeyboard(activity);}

	/**
	 * Calls the public method of target named methodName whose parameters accept params; returns
	 * its result, or null where there is none or the call fails.
	 */
	public static Object invokeMethod(Object target, String methodName, Object... params)
	{
		for (Method method : target.getClass().getMethods())
		{
			if (!method.getName().equals(methodName) || method.getParameterTypes().length != params.length) continue;
			try
			{
				return method.invoke(target, params);
			}
			catch (IllegalArgumentException e)
			{
				// another overload may take these arguments
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static String getProcessName(Context context)
	{
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null && am.getRunningAppProcesses() != null)
		{
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses())
			{
				if (info.pid == pid) return info.processName;
			}
		}
		return context.getApplicationInfo().processName;
	}

	/** Scales bitmap to a size x size square. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int size)
	{
		return Bitmap.createScaledBitmap(bitmap, size, size, true);
	}
}
