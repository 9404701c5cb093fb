// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.plugin.util;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.host.PentahoHost;

/**
 * The logged-in sessions of the host, by id (the JSESSIONID).
 */
public class SessionUtils {

	public static IPentahoSession gainSession(String id) {
		return id == null ? null : PentahoHost.SESSIONS.get(id);
	}

	public static void clearSession(String id) {
		if (id != null) {
			PentahoHost.SESSIONS.remove(id);
		}
	}
}
