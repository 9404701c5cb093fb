// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.engine.core.system;

import org.pentaho.platform.api.engine.IPentahoSession;

public class PentahoSessionHolder {

	private static final ThreadLocal<IPentahoSession> session = new ThreadLocal<>();

	public static IPentahoSession getSession() {
		return session.get();
	}

	public static void setSession(IPentahoSession value) {
		session.set(value);
	}

	public static void removeSession() {
		session.remove();
	}
}
