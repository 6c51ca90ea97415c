package com.meltavex.memeda2.json;

import org.json.JSONArray;

/**
 * A JSON array over org.json; object and array elements come back wrapped.
 */
public class JsonArray {
	final JSONArray mArray;

	public JsonArray() {
		this(new JSONArray());
	}

	JsonArray(JSONArray array) {
		mArray = array;
	}

	/**
	 * Appends the value; a JsonObject or JsonArray is stored as its JSON, null as JSON null.
	 */
	public void add(Object value) {
		mArray.put(JsonObject.unwrap(value));
	}

	public int size() {
		return mArray.length();
	}

	/**
	 * @return the element at index: a JsonObject, a JsonArray, a String, Number or Boolean, or
	 *         null for JSON null or an index outside the array
	 */
	public Object get(int index) {
		return JsonObject.wrap(mArray.opt(index));
	}

	public String toJsonString() {
		return mArray.toString();
	}
}
