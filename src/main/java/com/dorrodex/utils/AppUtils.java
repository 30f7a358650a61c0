package com.dorrodex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorrodex.notes.NormalItem;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteBase;
import com.dorrodex.notes.NoteEntry;
import com.dorrodex.notes.Quadrant;
import com.dorrodex.notes.Spacing;
import com.dorrodex.notes.TaskItem;
import com.dorrodex.yunxiaoji.InfoHolder;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: sizes, view ids, state drawables, the keyboard,
 * reflection, the JSON of notes and their items, dates and schedules, bitmaps, intents and files.
 * Sizes are given in pixels of a 720-pixel-wide design and scaled to the screen; the few
 * density-based helpers say so.
 */
public class AppUtils
{
	/** Width of the design that the sizes in the code are written for. */
	private static final int DESIGN_WIDTH = 720;
	private static int screenWidth, screenHeight;
	/** DisplayMetrics.density; scale is the same value under the name HtmlSpanParser reads. */
	public static float density = 1, scale = 1;
	private static int densityDpi = DisplayMetrics.DENSITY_DEFAULT;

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

	// ---- Notes and their items as JSON ----
	// A note is one JSON object whose keys are the names of the fields Note.copyFrom copies; the
	// team members (attachments) are the array "member" of {uid, username}, as the server sends
	// them. The body (text) is HTML for types 1 and 4 and the JSON of the items for the others.

	/** The JSON text of a note, as stored in the database and sent to the server. */
	public static String noteToJson(Note note)
	{
		return noteToJsonObject(note).toString();
	}

	private static JSONObject noteToJsonObject(Note note)
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("id", note.id);
			o.put("type", note.type);
			o.put("text", note.text);
			o.put("extraInfo", note.extraInfo);
			o.put("createdTime", note.createdTime);
			o.put("updatedTime", note.updatedTime);
			o.put("alarmTime", note.alarmTime);
			o.put("offsetX", note.offsetX);
			o.put("offsetY", note.offsetY);
			o.put("width", note.width);
			o.put("height", note.height);
			o.put("style", note.style);
			o.put("sortOrder", note.sortOrder);
			o.put("fontName", note.fontName);
			o.put("brightness", note.brightness);
			o.put("starred", note.starred);
			o.put("done", note.done);
			o.put("repeatType", note.repeatType);
			o.put("reminded", note.reminded);
			o.put("selected", note.selected);
			o.put("archived", note.archived);
			o.put("opacity", note.opacity);
			o.put("position", note.position);
			o.put("group", note.group);
			o.put("pinned", note.pinned);
			o.put("notifyPending", note.notifyPending);
			o.put("parentId", note.parentId);
			o.put("formatVersion", note.formatVersion);
			o.put("imagePath", note.imagePath);
			o.put("audioPath", note.audioPath);
			o.put("videoPath", note.videoPath);
			if (note.attachments != null)
			{
				JSONArray members = new JSONArray();
				for (InfoHolder info : note.attachments)
				{
					JSONObject member = new JSONObject();
					member.put("uid", info.summary);
					member.put("username", info.title);
					members.put(member);
				}
				o.put("member", members);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return o;
	}

	/** The note that noteToJson wrote; keys that are missing keep the Note defaults. */
	public static Note noteFromJson(JSONObject o)
	{
		if (o == null) return null;
		Note note = new Note();
		note.id = o.optLong("id", note.id);
		note.type = o.optInt("type", note.type);
		note.text = o.optString("text", note.text);
		note.extraInfo = o.optString("extraInfo", note.extraInfo);
		note.createdTime = o.optLong("createdTime");
		note.updatedTime = o.optLong("updatedTime");
		note.alarmTime = o.optLong("alarmTime");
		note.offsetX = o.optDouble("offsetX", 0);
		note.offsetY = o.optDouble("offsetY", 0);
		note.width = o.optInt("width", note.width);
		note.height = o.optInt("height", note.height);
		note.style = o.optInt("style", note.style);
		note.sortOrder = o.optInt("sortOrder");
		note.fontName = o.optString("fontName", note.fontName);
		note.brightness = o.optInt("brightness", note.brightness);
		note.starred = o.optBoolean("starred");
		note.done = o.optBoolean("done");
		note.repeatType = o.optInt("repeatType");
		note.reminded = o.optBoolean("reminded");
		note.selected = o.optBoolean("selected");
		note.archived = o.optBoolean("archived");
		note.opacity = o.optInt("opacity", note.opacity);
		note.position = o.optInt("position");
		note.group = o.optInt("group");
		note.pinned = o.optBoolean("pinned");
		note.notifyPending = o.optBoolean("notifyPending");
		note.parentId = o.optInt("parentId", note.parentId);
		note.formatVersion = o.optString("formatVersion", note.formatVersion);
		note.imagePath = optText(o, "imagePath");
		note.audioPath = optText(o, "audioPath");
		note.videoPath = optText(o, "videoPath");
		JSONArray members = o.optJSONArray("member");
		if (members != null)
		{
			note.attachments = new ArrayList<InfoHolder>();
			for (int i = 0; i < members.length(); i++)
			{
				JSONObject member = members.optJSONObject(i);
				if (member == null) continue;
				InfoHolder info = new InfoHolder();
				info.summary = optText(member, "uid");
				info.title = optText(member, "username");
				note.attachments.add(info);
			}
		}
		return note;
	}

	public static Note parseNote(JSONObject o) {return noteFromJson(o);}

	/** The notes of a JSON array of note objects; an empty list for empty or bad text. */
	public static ArrayList<Note> parseNotes(String json)
	{
		ArrayList<Note> notes = new ArrayList<Note>();
		JSONArray array = parseArray(json);
		for (int i = 0; i < array.length(); i++)
		{
			Note note = noteFromJson(array.optJSONObject(i));
			if (note != null) notes.add(note);
		}
		return notes;
	}

	/** The notes parameter of teamNotesCreate: the note's JSON. */
	public static String buildTeamCreatePayload(Note note)
	{
		return noteToJson(note);
	}

	/** The note types this version opens: 1 text, 2 timeline, 4 to-do text, 8 tasks, 16 reminders, 32 quadrants. */
	public static boolean isSupportedNoteType(int type)
	{
		return type == 1 || type == 2 || type == 4 || type == 8 || type == 16 || type == 32;
	}

	/** A string value, or null where the key is missing or null. */
	private static String optText(JSONObject o, String key)
	{
		return o.isNull(key) ? null : o.optString(key);
	}

	private static JSONArray parseArray(String json)
	{
		if (json == null || json.length() == 0) return new JSONArray();
		try
		{
			return new JSONArray(json);
		}
		catch (JSONException e)
		{
			return new JSONArray();
		}
	}

	// ---- Tasks (type 8 body, quadrant title) ----

	/** A JSON array of the tasks with every field but the render cache and the overdue flag. */
	public static String serializeTasks(ArrayList<TaskItem> items)
	{
		JSONArray array = new JSONArray();
		try
		{
			for (TaskItem item : items)
			{
				JSONObject o = new JSONObject();
				o.put("id", item.id);
				o.put("uid", item.uid);
				o.put("noteId", item.noteId);
				o.put("title", item.title);
				o.put("updateTime", item.updateTime);
				o.put("createdTime", item.createdTime);
				o.put("updatedTime", item.updatedTime);
				o.put("syncTime", item.syncTime);
				o.put("reminderTime", item.reminderTime);
				o.put("finishTime", item.finishTime);
				o.put("itemType", item.itemType);
				o.put("status", item.status);
				o.put("sortOrder", item.sortOrder);
				o.put("title2", item.title2);
				o.put("remark", item.remark);
				o.put("location", item.location);
				o.put("extra", item.extra);
				o.put("done", item.done);
				o.put("pinned", item.pinned);
				o.put("repeatType", item.repeatType);
				JSONObject style = new JSONObject();
				style.put("valueA", item.style.valueA);
				style.put("valueB", item.style.valueB);
				style.put("valueC", item.style.valueC);
				style.put("minuteOfDay", item.style.minuteOfDay);
				o.put("style", style);
				array.put(o);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return array.toString();
	}

	/** The tasks that serializeTasks wrote; an empty list for empty or bad text. */
	public static ArrayList<TaskItem> parseTaskItems(String json)
	{
		ArrayList<TaskItem> items = new ArrayList<TaskItem>();
		JSONArray array = parseArray(json);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject o = array.optJSONObject(i);
			if (o == null) continue;
			TaskItem item = new TaskItem();
			item.id = o.optLong("id");
			item.uid = o.optString("uid", item.uid);
			item.noteId = o.optLong("noteId");
			item.title = o.optString("title", item.title);
			item.updateTime = o.optLong("updateTime", item.updateTime);
			item.createdTime = o.optLong("createdTime");
			item.updatedTime = o.optLong("updatedTime");
			item.syncTime = o.optLong("syncTime");
			item.reminderTime = o.optLong("reminderTime");
			item.finishTime = o.optLong("finishTime");
			item.itemType = o.optInt("itemType");
			item.status = o.optInt("status");
			item.sortOrder = o.optInt("sortOrder");
			item.title2 = o.optString("title2", item.title2);
			item.remark = o.optString("remark", item.remark);
			item.location = o.optString("location", item.location);
			item.extra = o.optString("extra", item.extra);
			item.done = o.optBoolean("done");
			item.pinned = o.optBoolean("pinned");
			item.repeatType = o.optInt("repeatType");
			JSONObject style = o.optJSONObject("style");
			if (style != null)
			{
				item.style.valueA = style.optInt("valueA");
				item.style.valueB = style.optInt("valueB");
				item.style.valueC = style.optInt("valueC");
				item.style.minuteOfDay = style.optInt("minuteOfDay");
			}
			items.add(item);
		}
		return items;
	}

	// ---- Quadrants (type 32 body): [{label, title}], title being the quadrant's task JSON ----

	public static String serializeQuadrants(ArrayList<Quadrant> quads)
	{
		JSONArray array = new JSONArray();
		try
		{
			for (Quadrant quad : quads)
			{
				JSONObject o = new JSONObject();
				o.put("label", quad.label);
				o.put("title", quad.title);
				array.put(o);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return array.toString();
	}

	public static String toJsonString(ArrayList<Quadrant> quads) {return serializeQuadrants(quads);}
	public static String quadsToString(ArrayList<Quadrant> quads) {return serializeQuadrants(quads);}

	/** The quadrants that serializeQuadrants wrote, without their parsed tasks; empty for bad text. */
	public static ArrayList<Quadrant> parseQuadrants(String json)
	{
		ArrayList<Quadrant> quads = new ArrayList<Quadrant>();
		JSONArray array = parseArray(json);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject o = array.optJSONObject(i);
			if (o == null) continue;
			Quadrant quad = new Quadrant();
			quad.label = o.optString("label", "");
			quad.title = o.optString("title", "");
			quads.add(quad);
		}
		return quads;
	}

	public static ArrayList<Quadrant> parseQuads(String json) {return parseQuadrants(json);}

	// ---- Reminders (type 16 body) ----

	public static String serializeNormalItems(ArrayList<NormalItem> items)
	{
		JSONArray array = new JSONArray();
		try
		{
			for (NormalItem item : items)
			{
				JSONObject o = new JSONObject();
				o.put("id", item.id);
				o.put("title", item.title);
				o.put("updateTime", item.updateTime);
				o.put("createTime", item.createTime);
				o.put("remindTime", item.remindTime);
				o.put("remindType", item.remindType);
				o.put("remindDates", item.remindDates);
				o.put("startDate", item.startDate);
				o.put("endDate", item.endDate);
				o.put("endType", item.endType);
				o.put("endCount", item.endCount);
				o.put("intervalMinutes", item.intervalMinutes);
				o.put("periodStart", item.periodStart);
				o.put("periodEnd", item.periodEnd);
				array.put(o);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return array.toString();
	}

	/** The reminders that serializeNormalItems wrote; an empty list for empty or bad text. */
	public static ArrayList<NormalItem> parseNormalItems(String json)
	{
		ArrayList<NormalItem> items = new ArrayList<NormalItem>();
		JSONArray array = parseArray(json);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject o = array.optJSONObject(i);
			if (o == null) continue;
			NormalItem item = new NormalItem();
			item.id = o.optLong("id");
			item.title = o.optString("title", item.title);
			item.updateTime = o.optLong("updateTime");
			item.createTime = o.optLong("createTime");
			item.remindTime = o.optLong("remindTime");
			item.remindType = o.optInt("remindType");
			item.remindDates = optText(o, "remindDates");
			item.startDate = optText(o, "startDate");
			item.endDate = optText(o, "endDate");
			item.endType = o.optInt("endType");
			item.endCount = o.optInt("endCount");
			item.intervalMinutes = o.optInt("intervalMinutes");
			item.periodStart = o.optInt("periodStart");
			item.periodEnd = o.optInt("periodEnd");
			items.add(item);
		}
		return items;
	}

	// ---- Timeline entries (type 2 body) ----

	public static String serializeEntries(ArrayList<NoteEntry> items)
	{
		JSONArray array = new JSONArray();
		try
		{
			for (NoteEntry item : items)
			{
				JSONObject o = new JSONObject();
				o.put("id", item.id);
				o.put("title", item.title);
				o.put("updateTime", item.updateTime);
				o.put("type", item.type);
				o.put("createTime", item.createTime);
				o.put("remindTime", item.remindTime);
				o.put("checked", item.checked);
				array.put(o);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return array.toString();
	}

	public static String timelineItemsToString(ArrayList<NoteEntry> items) {return serializeEntries(items);}

	/** The entries that serializeEntries wrote; an empty list for empty or bad text. */
	public static ArrayList<NoteEntry> parseTimelineItems(String json)
	{
		ArrayList<NoteEntry> items = new ArrayList<NoteEntry>();
		JSONArray array = parseArray(json);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject o = array.optJSONObject(i);
			if (o == null) continue;
			NoteEntry item = new NoteEntry();
			item.id = o.optLong("id");
			item.title = o.optString("title", item.title);
			item.updateTime = o.optLong("updateTime");
			item.type = o.optInt("type");
			item.createTime = o.optLong("createTime");
			item.remindTime = o.optLong("remindTime");
			item.checked = o.optBoolean("checked");
			items.add(item);
		}
		return items;
	}

	// ---- Summaries and rich text ----

	/** The editor's HTML as spanned text (colours, sizes, bold, underline, strike, links). */
	public static SpannableStringBuilder toRichText(String html)
	{
		HtmlSpanParser parser = new HtmlSpanParser();
		if (html == null || !parser.parse(html)) return new SpannableStringBuilder();
		return new SpannableStringBuilder(parser.buildSpannable(1.0f));
	}

	/** At most max characters of the spanned HTML, from character start on. */
	public static CharSequence buildSummary(Context context, String html, int start, int max)
	{
		SpannableStringBuilder text = toRichText(html);
		if (start >= text.length()) return "";
		return text.subSequence(start, Math.min(text.length(), start + max));
	}

	private static String plainText(String html)
	{
		HtmlSpanParser parser = new HtmlSpanParser();
		if (html == null || !parser.parse(html)) return "";
		return parser.getPlainText();
	}

	/**
	 * The short display text of a note of any type: its title in bold on the first line when it
	 * has one, then the plain text of its body or of its items, one item a line, cut to max
	 * characters.
	 */
	public static SpannableString buildNoteSummary(Note note, int max)
	{
		StringBuilder body = new StringBuilder();
		if (note.type == 8)
		{
			for (TaskItem item : parseTaskItems(note.text)) appendLine(body, plainText(item.title));
		}
		else if (note.type == 32)
		{
			for (Quadrant quad : parseQuadrants(note.text))
			{
				for (TaskItem item : parseTaskItems(quad.title)) appendLine(body, plainText(item.title));
			}
		}
		else if (note.type == 16)
		{
			for (NormalItem item : parseNormalItems(note.text)) appendLine(body, plainText(item.title));
		}
		else if (note.type == 2)
		{
			for (NoteEntry item : parseTimelineItems(note.text)) appendLine(body, plainText(item.title));
		}
		else
		{
			body.append(plainText(note.text));
		}
		String title = note.extraInfo == null ? "" : note.extraInfo.trim();
		String text = title.length() > 0 ? title + "\n" + body : body.toString();
		if (text.length() > max) text = text.substring(0, max);
		SpannableString summary = new SpannableString(text);
		int titleEnd = Math.min(title.length(), text.length());
		if (titleEnd > 0) summary.setSpan(new StyleSpan(Typeface.BOLD), 0, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return summary;
	}

	public static SpannableString buildContentSpan(Note note, int max) {return buildNoteSummary(note, max);}

	private static void appendLine(StringBuilder sb, String line)
	{
		if (line.length() == 0) return;
		if (sb.length() > 0) sb.append('\n');
		sb.append(line);
	}

	/**
	 * Fills note.preview with the summary of at most max characters and refills note.items with
	 * the parsed items of the note's type (tasks, quadrants with their tasks, reminders or
	 * timeline entries) for the alarm monitor. Runs on a worker thread.
	 */
	public static void loadNoteContent(Note note, int max)
	{
		ArrayList<? extends NoteBase> items;
		if (note.type == 8)
		{
			items = parseTaskItems(note.text);
		}
		else if (note.type == 32)
		{
			ArrayList<Quadrant> quads = parseQuadrants(note.text);
			for (Quadrant quad : quads) quad.notes = parseTaskItems(quad.title);
			items = quads;
		}
		else if (note.type == 16)
		{
			items = parseNormalItems(note.text);
		}
		else if (note.type == 2)
		{
			items = parseTimelineItems(note.text);
		}
		else
		{
			items = new ArrayList<NoteBase>();
		}
		synchronized (note.items)
		{
			note.items.clear();
			note.items.addAll(items);
		}
		note.preview = buildNoteSummary(note, max);
	}

	// ---- Dates and schedules (all times in epoch seconds, local time) ----

	private static final String[] TASK_TYPE_NAMES = {"不重复", "每天", "每周", "每月", "每年", "农历每年"};
	private static final String[] REMIND_TYPE_NAMES = {"单次提醒", "多日提醒", "间隔提醒", "每天", "每周", "每月", "每年", "农历每年"};

	/**
	 * The repeat kind of a task (TaskItem.itemType): 0 none, 1 daily, 2 weekly, 3 monthly, 4
	 * yearly, 5 yearly by the lunar calendar.
	 */
	public static String getTypeName(int itemType)
	{
		return itemType >= 0 && itemType < TASK_TYPE_NAMES.length ? TASK_TYPE_NAMES[itemType] : "";
	}

	/**
	 * The kind of a reminder (NormalItem.remindType): 0 once, 1 on several dates, 2 at intervals
	 * within a period of the chosen weekdays, 3 daily, 4 weekly, 5 monthly, 6 yearly, 7 yearly by
	 * the lunar calendar.
	 */
	public static String getRemindTypeName(int remindType)
	{
		return remindType >= 0 && remindType < REMIND_TYPE_NAMES.length ? REMIND_TYPE_NAMES[remindType] : "";
	}

	public static String getLabelName(int remindType) {return getRemindTypeName(remindType);}

	/**
	 * The day of sec: 今天, 明天 or 昨天, else 3月5日, with the year in front when it is not this
	 * year. When out is not null it gets the number of days from today, negative for a past day.
	 */
	public static String formatDate(long sec, ArrayList<Integer> out)
	{
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(sec * 1000L);
		int days = daysFromToday(day);
		if (out != null) out.add(days);
		if (days == 0) return "今天";
		if (days == 1) return "明天";
		if (days == -1) return "昨天";
		if (day.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
			return String.format(Locale.CHINA, "%d月%d日", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		return String.format(Locale.CHINA, "%d年%d月%d日", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
	}

	public static String formatRemindDate(long sec, ArrayList<Integer> out) {return formatDate(sec, out);}

	/** As formatDate, for the lunar kinds: the day in the lunar calendar, such as 农历三月初五. */
	public static String formatPeriodDate(long sec, ArrayList<Integer> out)
	{
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(sec * 1000L);
		if (out != null) out.add(daysFromToday(day));
		Lunar lunar = Lunar.fromDate(day.getTime());
		return "农历" + lunar.getMonthInChinese() + "月" + lunar.getDayInChinese();
	}

	public static String formatRemindDateSpecial(long sec, ArrayList<Integer> out) {return formatPeriodDate(sec, out);}

	private static int daysFromToday(Calendar day)
	{
		Calendar d = startOfDay(day.getTimeInMillis());
		Calendar today = startOfDay(System.currentTimeMillis());
		return (int) Math.round((d.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
	}

	private static Calendar startOfDay(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** "yyyy-MM-dd" as year, month 1-12 and day; all 0 for bad text. */
	public static Spacing parseDate(String date)
	{
		Spacing ymd = new Spacing();
		if (date == null) return ymd;
		String[] parts = date.trim().split("-");
		if (parts.length != 3) return ymd;
		try
		{
			ymd.year = Integer.parseInt(parts[0].trim());
			ymd.month = Integer.parseInt(parts[1].trim());
			ymd.day = Integer.parseInt(parts[2].trim());
		}
		catch (NumberFormatException e)
		{
			return new Spacing();
		}
		return ymd;
	}

	/** A comma list of "yyyy-MM-dd" dates; an empty list for null. */
	public static List<Spacing> parseDates(String dates)
	{
		List<Spacing> list = new ArrayList<Spacing>();
		if (dates == null) return list;
		for (String date : dates.split(","))
		{
			if (date.trim().length() > 0) list.add(parseDate(date));
		}
		return list;
	}

	/**
	 * Called when a repeating task is ticked: moves its start (updatedTime) on by its repeat kind
	 * until it is after today, and sets its next alarm (syncTime) there when the alarm is on.
	 * Returns false, changing nothing, for a task that does not repeat.
	 */
	public static boolean scheduleNextRepeat(TaskItem item)
	{
		if (!item.done || item.itemType < 1 || item.itemType >= TASK_TYPE_NAMES.length) return false;
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(item.updatedTime * 1000L);
		long tomorrow = startOfDay(System.currentTimeMillis()).getTimeInMillis() + 86400000L;
		do
		{
			start = nextRepeat(start, item.itemType);
		}
		while (start.getTimeInMillis() < tomorrow);
		item.updatedTime = start.getTimeInMillis() / 1000;
		if (item.pinned) item.syncTime = taskAlarmTime(item, start);
		return true;
	}

	/**
	 * finished: the task was ticked, as scheduleNextRepeat. Otherwise its alarm (syncTime) has
	 * gone off: a repeating task's alarm moves to its next occurrence after now, and any other
	 * task's alarm is cleared to 0.
	 */
	public static void updateTaskState(TaskItem item, boolean finished)
	{
		if (finished)
		{
			scheduleNextRepeat(item);
			return;
		}
		if (!item.done || item.itemType < 1 || item.itemType >= TASK_TYPE_NAMES.length)
		{
			item.syncTime = 0;
			return;
		}
		long now = System.currentTimeMillis() / 1000;
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(item.updatedTime * 1000L);
		long alarm = taskAlarmTime(item, day);
		while (alarm <= now)
		{
			day = nextRepeat(day, item.itemType);
			alarm = taskAlarmTime(item, day);
		}
		item.syncTime = alarm;
	}

	/** The alarm time of the task on the given day: that day at style.minuteOfDay. */
	private static long taskAlarmTime(TaskItem item, Calendar day)
	{
		Calendar c = startOfDay(day.getTimeInMillis());
		c.add(Calendar.MINUTE, item.style.minuteOfDay);
		return c.getTimeInMillis() / 1000;
	}

	/** The day one repeat after day for a task repeat kind (1 daily … 5 lunar yearly). */
	private static Calendar nextRepeat(Calendar day, int itemType)
	{
		Calendar next = (Calendar) day.clone();
		switch (itemType)
		{
			case 1: next.add(Calendar.DAY_OF_MONTH, 1); break;
			case 2: next.add(Calendar.WEEK_OF_YEAR, 1); break;
			case 3: next.add(Calendar.MONTH, 1); break;
			case 4: next.add(Calendar.YEAR, 1); break;
			default:
				Lunar lunar = Lunar.fromDate(day.getTime());
				Solar solar = lunarDay(lunar.getYear() + 1, lunar.getMonth(), lunar.getDay());
				next.set(solar.getYear(), solar.getMonth() - 1, solar.getDay());
				break;
		}
		return next;
	}

	/** The solar day of a lunar date; a leap month or a 30th missing that year falls back to the plain month and the 29th. */
	private static Solar lunarDay(int year, int month, int day)
	{
		try
		{
			return Lunar.fromYmd(year, month, day).getSolar();
		}
		catch (Exception e)
		{
			return Lunar.fromYmd(year, Math.abs(month), Math.min(day, 29)).getSolar();
		}
	}

	/**
	 * Moves a reminder's remindTime to its next occurrence by its schedule (see NormalItem), or to
	 * 0 when none is left. The time of day is that of the current remindTime (interval reminders
	 * use periodStart, periodEnd and intervalMinutes instead). reset: the schedule has just been
	 * set, so an occurrence at this very second counts; otherwise the reminder has just gone off
	 * and the next one must be later than both now and the current remindTime.
	 */
	public static void updateReminderState(NormalItem item, boolean reset)
	{
		long now = System.currentTimeMillis() / 1000;
		long after = reset ? now - 1 : Math.max(now, item.remindTime);
		item.remindTime = nextReminder(item, after);
	}

	private static long nextReminder(NormalItem item, long after)
	{
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(item.remindTime * 1000L);
		int minuteOfDay = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
		long best = 0;
		int type = item.remindType;
		if (type == 0 || type == 1 || type == 6 || type == 7)
		{
			// Dates: once each (0, 1), every year on that day (6) or on that lunar day (7).
			Calendar afterDay = Calendar.getInstance();
			afterDay.setTimeInMillis(after * 1000L);
			for (Spacing date : parseDates(item.remindDates))
			{
				if (date.isEmpty()) continue;
				for (int k = 0; k < 3; k++)
				{
					long t;
					if (type == 6)
					{
						t = atMinute(afterDay.get(Calendar.YEAR) + k, date.month, date.day, minuteOfDay);
					}
					else if (type == 7)
					{
						Lunar lunar = Solar.fromYmd(date.year, date.month, date.day).getLunar();
						Solar solar = lunarDay(Lunar.fromDate(afterDay.getTime()).getYear() - 1 + k, lunar.getMonth(), lunar.getDay());
						t = atMinute(solar.getYear(), solar.getMonth(), solar.getDay(), minuteOfDay);
					}
					else
					{
						t = k == 0 ? atMinute(date.year, date.month, date.day, minuteOfDay) : 0;
					}
					if (t > after && (best == 0 || t < best)) best = t;
				}
			}
			return best;
		}
		if (type < 2 || type > 5) return 0;
		// Day rules: every day (3), on the weekdays (2, 4) or days of the month (5) in remindDates,
		// from startDate up to the end date or count.
		Calendar day = startOfDay(after * 1000L);
		Spacing start = parseDate(item.startDate);
		long firstDay = start.year > 0 ? atMinute(start.year, start.month, start.day, 0) : 0;
		long lastDay = lastReminderDay(item, start);
		List<Integer> days = new ArrayList<Integer>();
		if (item.remindDates != null)
		{
			for (String d : item.remindDates.split(","))
			{
				try
				{
					days.add(Integer.parseInt(d.trim()));
				}
				catch (NumberFormatException e)
				{
					// not a number: skipped
				}
			}
		}
		for (int i = 0; i < 400; i++, day.add(Calendar.DAY_OF_MONTH, 1))
		{
			long dayStart = day.getTimeInMillis() / 1000;
			if (lastDay > 0 && dayStart > lastDay) return 0;
			if (dayStart < firstDay) continue;
			if (type == 2 || type == 4)
			{
				if (!days.contains(day.get(Calendar.DAY_OF_WEEK) - 1)) continue;
			}
			else if (type == 5)
			{
				if (!days.contains(day.get(Calendar.DAY_OF_MONTH))) continue;
			}
			if (type == 2)
			{
				if (item.intervalMinutes <= 0) return 0;
				for (int m = item.periodStart; m <= item.periodEnd; m += item.intervalMinutes)
				{
					if (dayStart + m * 60L > after) return dayStart + m * 60L;
				}
			}
			else if (dayStart + minuteOfDay * 60L > after)
			{
				return dayStart + minuteOfDay * 60L;
			}
		}
		return 0;
	}

	/** The start of the last day a day-rule reminder may go off, or 0 when it has no end. */
	private static long lastReminderDay(NormalItem item, Spacing start)
	{
		if (item.endType == 1)
		{
			Spacing end = parseDate(item.endDate);
			return end.year > 0 ? atMinute(end.year, end.month, end.day, 0) : 0;
		}
		if (item.endType != 2 || start.year == 0) return 0;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(atMinute(start.year, start.month, start.day, 0) * 1000L);
		if (item.remindType == 3) c.add(Calendar.DAY_OF_MONTH, item.endCount - 1);
		else if (item.remindType == 5) c.add(Calendar.MONTH, item.endCount);
		else c.add(Calendar.DAY_OF_MONTH, item.endCount * 7);
		return c.getTimeInMillis() / 1000;
	}

	/** Epoch seconds of the day year-month(1-12)-day at the given minute after midnight. */
	private static long atMinute(int year, int month, int day, int minuteOfDay)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, 0, 0, 0);
		c.add(Calendar.MINUTE, minuteOfDay);
		return c.getTimeInMillis() / 1000;
	}

	// ---- Ids ----

	private static long lastId;

	/**
	 * A new note or item id: the current second, raised past the last id given out so that two in
	 * one second differ. It fits an int, as note ids travel as ints (push nid, sync delIds).
	 */
	public static synchronized long newId()
	{
		long id = System.currentTimeMillis() / 1000;
		if (id <= lastId) id = lastId + 1;
		lastId = id;
		return id;
	}

	public static long newItemId() {return newId();}

	/** A random 32-digit hex string. */
	public static String newUniqueId()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String createUid() {return newUniqueId();}

	// ---- Bitmaps ----

	/**
	 * Decodes an image file, sampled down by the whole factor that brings its longer side near
	 * maxSide (it can stay above it; callers scale it then). Null when it cannot be read.
	 */
	public static Bitmap loadBitmap(String path, int maxSide)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		decodeBounds(path, options, true);
		int longer = Math.max(options.outWidth, options.outHeight);
		if (longer <= 0) return null;
		options.inSampleSize = Math.max(1, longer / maxSide);
		return decodeBounds(path, options, false);
	}

	public static Bitmap decodeBitmap(String path, int maxSide) {return loadBitmap(path, maxSide);}

	/** Decodes the file with these options; boundsOnly only fills options.outWidth/outHeight and gives null. */
	public static Bitmap decodeBounds(String path, BitmapFactory.Options options, boolean boundsOnly)
	{
		options.inJustDecodeBounds = boundsOnly;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The bitmap scaled so that its longer side is maxSide, keeping its shape; the same bitmap
	 * when it already fits.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxSide, boolean filter)
	{
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (w <= maxSide && h <= maxSide) return bitmap;
		float ratio = maxSide / (float) Math.max(w, h);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), filter);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide) {return resizeBitmap(bitmap, maxSide, true);}
	public static Bitmap limitSize(Bitmap bitmap, int maxSide) {return resizeBitmap(bitmap, maxSide, true);}

	/** Writes the bitmap to path: PNG when the path ends in .png, else JPEG at quality. */
	public static boolean saveBitmap(Bitmap bitmap, String path, int quality)
	{
		Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(path);
			return bitmap.compress(format, quality, out);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			closeQuietly(out);
		}
	}

	/** Saves an image to be shared as a PNG in the cache folder share/; returns its path, or null. */
	public static String saveBitmap(Context context, Bitmap bitmap)
	{
		File dir = new File(context.getCacheDir(), "share");
		if (!dir.isDirectory() && !dir.mkdirs()) return null;
		String path = new File(dir, "share_" + System.currentTimeMillis() + ".png").getAbsolutePath();
		return saveBitmap(bitmap, path, 100) ? path : null;
	}

	public static String saveBitmapToFile(Context context, Bitmap bitmap) {return saveBitmap(context, bitmap);}

	/**
	 * Offers an image file to other apps through the share chooser, as a content:// uri of the
	 * FileProvider with authority "<package>.fileprovider". False when that fails.
	 */
	public static boolean shareImage(Context context, String path)
	{
		try
		{
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(context, Intent.createChooser(intent, "发送到"));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static boolean shareImageFile(Context context, String path) {return shareImage(context, path);}
	public static boolean sendImage(Context context, String path) {return shareImage(context, path);}

	// ---- Phone, messages, contacts ----

	/** Opens the dialer with the number filled in. */
	public static void dial(Context context, String number)
	{
		startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void dialNumber(Context context, String number) {dial(context, number);}

	/** Opens the messaging app on a new message to number (may be empty) with body. */
	public static void sendSms(Context context, String number, String body)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", body);
		startActivity(context, intent);
	}

	/** Opens the contacts app on a new contact with this phone number. */
	public static void addNewContact(Context context, String number)
	{
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		startActivity(context, intent);
	}

	public static void addContact(Context context, String number) {addNewContact(context, number);}
	public static void addToContacts(Context context, String number) {addNewContact(context, number);}

	/** Opens the contacts app to pick an existing contact and add this phone number to it. */
	public static void addToExistingContact(Context context, String number)
	{
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		startActivity(context, intent);
	}

	public static void addToContact(Context context, String number) {addToExistingContact(context, number);}
	public static void addExistingContact(Context context, String number) {addToExistingContact(context, number);}

	/** Starts another app's activity; tells the user when no app can handle it. */
	private static void startActivity(Context context, Intent intent)
	{
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			showToast(context, "没有可以打开的应用");
		}
	}

	/** Opens the app's page in the app market. */
	public static void openMarket(Context context, String packageName)
	{
		startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	public static void copyToClipboard(Context context, String text)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	// ---- Messages, app, theme ----

	/** A short toast. */
	public static void showToast(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(Context context, String text) {showToast(context, text);}
	public static void showTip(Context context, String text) {showToast(context, text);}
	public static void showNotice(Context context, String text) {showToast(context, text);}

	public static String getVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	/** True on a metered connection (mobile data), where a download is worth telling the user about. */
	public static boolean shouldShowDownloadMessage(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null && cm.isActiveNetworkMetered();
	}

	/** The first colour in the light (day) theme, the second in the dark (night) theme. */
	public static int themeColor(int light, int dark)
	{
		int night = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return night == Configuration.UI_MODE_NIGHT_YES ? dark : light;
	}

	/** A password as sent to the server: the lowercase hex MD5 of its UTF-8 bytes. */
	public static String encodePassword(String password)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---- Files ----

	/** The root of the shared external storage. */
	public static String getSdcardPath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Copies a file into dir under the same name. */
	public static void copyFileToDir(String file, String dir) throws IOException
	{
		File source = new File(file);
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(new File(dir, source.getName()));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		}
		finally
		{
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/** Deletes a folder with everything in it. */
	public static void deleteDir(String path)
	{
		deleteFile(new File(path));
	}

	private static void deleteFile(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children) deleteFile(child);
		}
		file.delete();
	}

	/**
	 * The name in the app's images folder of an image the server knows by serverPath: its last
	 * path part without extension, plus ext (".img").
	 */
	public static String toLocalFileName(String serverPath, String ext)
	{
		String name = serverPath.substring(serverPath.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0) name = name.substring(0, dot);
		return name + ext;
	}

	private static void closeQuietly(Closeable c)
	{
		if (c == null) return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			// nothing more to do
		}
	}
}
