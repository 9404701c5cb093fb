package com.dallerix.pc.dashboard.service;

import com.dallerix.modeler.auth.FileService;

import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONObject;

public final class DataforFileService extends FileService {
	
	private static String timeStr;


	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
	}

	public static void setTimeStr(String timestr) {
		timeStr = timestr;
	}

	public static String getTimeStr() {
		return timeStr;
	}

	public static JSONObject parseProps(String props) {
		JSONObject result = new JSONObject();
		StringTokenizer t = new StringTokenizer(props, "\n");
		while (t.hasMoreTokens()) {
			String line = t.nextToken();
			int pos = line.indexOf('=');
			if (pos > 0) {
				String propname = line.substring(0, pos);
				String value = line.substring(pos + 1);
				if (value.length() > 0 && value.charAt(value.length() - 1) == '\r') {
					value = value.substring(0, value.length() - 1);
				}
				try {
					result.put(propname, value);
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

}
