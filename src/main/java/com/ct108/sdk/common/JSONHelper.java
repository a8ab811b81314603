/*
 * Wraps org.json's opt lookups, so a missing key gives an empty string or null rather than an
 * exception.
 */
package com.ct108.sdk.common;

import org.json.JSONObject;

public class JSONHelper {
	public static String getJSONString(JSONObject json, String key) {
		return json.optString(key);
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json.optJSONObject(key);
	}
}
