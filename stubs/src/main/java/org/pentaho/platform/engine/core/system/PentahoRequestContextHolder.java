// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.engine.core.system;

import org.pentaho.platform.api.engine.IPentahoRequestContext;

public class PentahoRequestContextHolder {

	private static final ThreadLocal<IPentahoRequestContext> context = new ThreadLocal<>();

	public static IPentahoRequestContext getRequestContext() {
		return context.get();
	}

	public static void setRequestContext(IPentahoRequestContext value) {
		context.set(value);
	}

	public static void removeRequestContext() {
		context.remove();
	}
}
