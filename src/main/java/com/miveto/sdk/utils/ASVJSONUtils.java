package com.miveto.sdk.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ASVJSONUtils {

	/**
	 * Gives the top-level keys of a JSON object with their values as strings; an array or an
	 * object stays its JSON text.
	 */
	public static Map<String, String> getJsonValues(String json) throws JSONException {
		// Throws JSONException when the text is not a JSON object.
		JSONObject obj = new JSONObject(json);
		Map<String, String> values = new HashMap<String, String>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// getString turns numbers and booleans into their text. The map keeps no key order.
			values.put(key, obj.getString(key));
		}
		return values;
	}
}
