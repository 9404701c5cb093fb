// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.web.http.api.resources.utils;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EscapeUtils {

	/**
	 * HTML-escapes the string values of a JSON text, or the whole text when it is not JSON.
	 */
	public static String escapeJsonOrRaw(String text) {
		try {
			if (text.startsWith("{")) {
				return escape(new JSONObject(text)).toString();
			}
			if (text.startsWith("[")) {
				return escape(new JSONArray(text)).toString();
			}
		} catch (JSONException e) {
		}
		return StringEscapeUtils.escapeHtml(text);
	}

	private static Object escape(Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			for (String key : object.keySet()) {
				object.put(key, escape(object.get(key)));
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				array.put(i, escape(array.get(i)));
			}
		} else if (value instanceof String) {
			return StringEscapeUtils.escapeHtml((String) value);
		}
		return value;
	}
}
