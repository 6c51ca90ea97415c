/*
 * Builds a GroupTag from a JSON object and returns null for null input; tag stays unset.
 */
package com.meltavex.memeda2.share.sina.openapi.models;

import org.json.JSONObject;

public class GroupTag {
	
	public String tag;
	
	public static GroupTag parse(JSONObject jsonObject) {
		if(jsonObject == null) {
			return null;
		}
		GroupTag gt = new GroupTag();
		
		
		return gt;
	}

}
