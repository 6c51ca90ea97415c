/*
 * Contract for parsing JSON text or a JSONObject into a model object.
 */
package com.meltavex.memeda2.share.sina.openapi.models;

import org.json.JSONObject;

public interface IParseable {
	
	public Object parse(String json);
	
	public Object parse(JSONObject jsonObject);

}
