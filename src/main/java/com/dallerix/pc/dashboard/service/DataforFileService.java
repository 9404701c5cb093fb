/*
 * Extends the file service with lookup of repository files by path or encoded page id, a shared
 * string, and a parser for key=value text. getFileJsonObject decodes the id, fetches the file
 * through the inherited getFileByPath, and adds per-permission access flags and a canonical page
 * id. timeStr is static, so whatever setTimeStr stores is seen by every instance and caller.
 */
package com.dallerix.pc.dashboard.service;

import com.dallerix.modeler.auth.FileService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.EnumSet;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONObject;
import org.pentaho.platform.api.repository2.unified.RepositoryFilePermission;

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
			// pos > 0 skips lines with no '=' and lines starting with '='; splitting at the first
			// '=' turns "a=b=c" into key "a", value "b=c".
			int pos = line.indexOf('=');
			if (pos > 0) {
				String propname = line.substring(0, pos);
				String value = line.substring(pos + 1);
				// Drops the carriage return left by CRLF line ends, since tokens split only on
				// '\n'.
				if (value.length() > 0 && value.charAt(value.length() - 1) == '\r') {
					value = value.substring(0, value.length() - 1);
				}
				try {
					// A repeated key overwrites the earlier value.
					result.put(propname, value);
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * The page of a repository file, by its path or the URL-safe Base64 of its path; null when
	 * there is no such file for the current user. acl maps the permission numbers (0 read, 1 write,
	 * 2 delete, 3 acl management, 4 all) to "true" or "false".
	 */
	public JSONObject getFileJsonObject(String pageId) throws IOException {
		String path;
		try {
			// Ids starting with "/" are used as raw paths; anything else must be URL-safe Base64,
			// and bad input returns null.
			path = pageId.startsWith("/") ? pageId : new String(Base64.getUrlDecoder().decode(pageId), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		JSONObject result;
		try {
			result = getFileByPath(path);
		} catch (FileNotFoundException e) {
			return null;
		}
		JSONObject acl = new JSONObject();
		for (RepositoryFilePermission permission : RepositoryFilePermission.values()) {
			// Each permission is checked on its own, so "4" reflects only the all-permissions
			// check.
			acl.put(String.valueOf(permission.ordinal()), String.valueOf(getRepository().hasAccess(path, EnumSet.of(permission))));
		}
		result.put("acl", acl);
		// Re-encoded from the returned path, so a request made with a raw path still gets an
		// encoded page id.
		result.put("pageId", Base64.getUrlEncoder().encodeToString(result.getString("path").getBytes(StandardCharsets.UTF_8)));
		return result;
	}

}
