package com.dallerix.pc.dashboard.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public final class DataforServiceUtils {

	/**
	 * The body of an HTTP GET of the url; throws when it cannot be fetched.
	 */
	public static String fetchUrl(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// Connect and read each time out after 10000 ms, 10 seconds, throwing an IOException.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
