// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.engine;

import java.util.List;

public interface IAuthorizationPolicy {

	List<String> getAllowedActions(String actionNamespace);
}
