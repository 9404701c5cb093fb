// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.plugin.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

public class EncodeUtil {

	public static String encryptBase64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A new share id that carries its creator: URL-safe Base64 of "creator/random".
	 */
	public static String generateShareid(JSONObject share) {
		String id = share.getString("creator_name") + "/" + UUID.randomUUID();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The creator of a share id; throws when the id cannot be read.
	 */
	public static String analysisUserFormShareid(String shareid) {
		String id = new String(Base64.getUrlDecoder().decode(shareid), StandardCharsets.UTF_8);
		if (id.lastIndexOf('/') <= 0) {
			throw new IllegalArgumentException("invalid shareid");
		}
		return id.substring(0, id.lastIndexOf('/'));
	}
}
