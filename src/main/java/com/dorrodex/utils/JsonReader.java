package com.dorrodex.utils;

import org.json.JSONObject;

/**
 * Reads values from a JSON object by dotted path ("login.uid" walks into the "login" object).
 * Missing keys give null for strings and objects and 0 for numbers; null or invalid text reads
 * as an empty object.
 */
public class JsonReader {
	private JSONObject json;

	public JsonReader(String text) {
		try {
			json = new JSONObject(text);
		} catch (Exception e) {
			json = new JSONObject();
		}
	}

	public JsonReader(JSONObject object) {
		json = object != null ? object : new JSONObject();
	}

	/**
	 * Returns the object holding the last key of path, or null when a step on the way is
	 * missing or not an object.
	 */
	private JSONObject parentOf(String path) {
		JSONObject obj = json;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			obj = obj.optJSONObject(keys[i]);
			if (obj == null) {
				return null;
			}
		}
		return obj;
	}

	private static String lastKey(String path) {
		return path.substring(path.lastIndexOf('.') + 1);
	}

	/** Strings as they are; numbers, booleans, objects and arrays as their JSON text. */
	public String getString(String path) {
		JSONObject parent = parentOf(path);
		if (parent == null) {
			return null;
		}
		Object value = parent.opt(lastKey(path));
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		return value.toString();
	}

	public int getInt(String path) {
		JSONObject parent = parentOf(path);
		return parent == null ? 0 : parent.optInt(lastKey(path));
	}

	public long getLong(String path) {
		JSONObject parent = parentOf(path);
		return parent == null ? 0 : parent.optLong(lastKey(path));
	}

	public JsonReader getObject(String path) {
		JSONObject parent = parentOf(path);
		if (parent == null) {
			return null;
		}
		JSONObject obj = parent.optJSONObject(lastKey(path));
		return obj == null ? null : new JsonReader(obj);
	}
}
