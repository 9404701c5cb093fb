// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.web.http.api.resources.services;

import java.util.ArrayList;

import org.pentaho.platform.host.PentahoHost;
import org.pentaho.platform.web.http.api.resources.UserListWrapper;

public class UserRoleDaoService {

	public UserListWrapper getUsers() {
		return new UserListWrapper(new ArrayList<>(PentahoHost.USERS.keySet()));
	}
}
