// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler;

import mondrian.olap.MondrianProperties;

import org.json.JSONObject;

public class OlapConfigResource {

	/**
	 * Drops every property that was loaded, back to the stand-in's empty defaults.
	 */
	public void innerResetdefault() {
		MondrianProperties.instance().clear();
	}

	/**
	 * The current Mondrian properties, or the one named by key.
	 */
	public String meta(String key) {
		JSONObject data = new JSONObject();
		MondrianProperties properties = MondrianProperties.instance();
		for (String name : properties.stringPropertyNames()) {
			if (key == null || key.equals(name)) {
				data.put(name, properties.getProperty(name));
			}
		}
		return new JSONObject().put("success", true).put("data", data).toString();
	}
}
