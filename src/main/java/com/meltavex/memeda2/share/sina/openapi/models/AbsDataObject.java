/*
 * Base parser: parse(String) turns non-empty JSON text into a JSONObject for parse(JSONObject),
 * which returns null here; empty or malformed text yields null.
 */
package com.meltavex.memeda2.share.sina.openapi.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsDataObject implements IParseable{
	
	@Override
	public Object parse(String json) {
		Object obj = null;
		if(!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				obj = parse(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	@Override
	public Object parse(JSONObject jsonObject) {
		return null;
	}

}
