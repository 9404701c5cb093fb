// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.web.http.api.resources;

import java.util.List;

public class UserListWrapper {

	private final List<String> users;

	public UserListWrapper(List<String> users) {
		this.users = users;
	}

	public List<String> getUsers() {
		return users;
	}
}
