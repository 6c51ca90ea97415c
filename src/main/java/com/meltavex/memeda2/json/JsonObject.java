package com.meltavex.memeda2.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object over org.json. Nested objects and arrays come back wrapped as JsonObject and
 * JsonArray.
 */
public class JsonObject {
	final JSONObject mObject;

	public JsonObject() {
		this(new JSONObject());
	}

	JsonObject(JSONObject object) {
		mObject = object;
	}

	/**
	 * @return the object, or null when the text is null or not a JSON object
	 */
	public static JsonObject parseObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JsonObject(new JSONObject(text));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A JsonObject or JsonArray value is stored as its JSON; null is stored as JSON null.
	 */
	public void put(String key, Object value) {
		try {
			mObject.put(key, unwrap(value));
		} catch (JSONException e) {
			// only a NaN or infinite number ends here
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the value as text (a number as its digits), or null when absent or JSON null
	 */
	public String getString(String key) {
		if (mObject.isNull(key)) {
			return null;
		}
		return String.valueOf(mObject.opt(key));
	}

	/**
	 * @return the value as a number (numeric text is read too), or NaN when absent or not a
	 *         number
	 */
	public double getNum(String key) {
		return mObject.optDouble(key);
	}

	/**
	 * @return the value as a boolean ("true"/"false" text too), false when absent
	 */
	public boolean getBool(String key) {
		return mObject.optBoolean(key);
	}

	/**
	 * @return the array under key, or null when absent or not an array
	 */
	public JsonArray getJsonArray(String key) {
		JSONArray array = mObject.optJSONArray(key);
		return array == null ? null : new JsonArray(array);
	}

	public boolean containsKey(String key) {
		return mObject.has(key);
	}

	public String toJsonString() {
		return mObject.toString();
	}

	static Object unwrap(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		} else if (value instanceof JsonObject) {
			return ((JsonObject) value).mObject;
		} else if (value instanceof JsonArray) {
			return ((JsonArray) value).mArray;
		}
		return value;
	}

	static Object wrap(Object value) {
		if (value instanceof JSONObject) {
			return new JsonObject((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return new JsonArray((JSONArray) value);
		} else if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
}
