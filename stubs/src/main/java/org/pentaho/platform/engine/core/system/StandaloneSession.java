// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.engine.core.system;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.platform.api.engine.IPentahoSession;

/**
 * A user's session: named, with attributes; destroy() ends its login.
 */
public class StandaloneSession implements IPentahoSession {

	private final String name;
	private final String id;
	private volatile boolean authenticated;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	public StandaloneSession(String name, String id, boolean authenticated) {
		this.name = name;
		this.id = id;
		this.authenticated = authenticated;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void destroy() {
		authenticated = false;
		attributes.clear();
	}
}
