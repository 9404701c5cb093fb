// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.engine;

public interface IPentahoSession {

	String getName();

	String getId();

	void setAttribute(String name, Object value);

	boolean isAuthenticated();

	void destroy();
}
