// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.web.http.api.resources.utils;

public class FileUtils {

	/**
	 * ":public:a.datafor" becomes "/public/a.datafor".
	 */
	public static String idToPath(String pathId) {
		String path = pathId.replace(':', '/');
		return path.startsWith("/") ? path : "/" + path;
	}
}
