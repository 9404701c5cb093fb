// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler.datasource.wizard.service.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * The host's named connections, from system/connections.properties of the solution.
 */
public class ConnectionServiceImpl {

	public IDatabaseConnection getConnectionByName(String name) throws IOException {
		Properties connections = new Properties();
		try (InputStream in = new FileInputStream(PentahoSystem.getApplicationContext().getSolutionPath("system/connections.properties"))) {
			connections.load(in);
		}
		String url = connections.getProperty(name + ".url");
		if (url == null) {
			throw new IllegalArgumentException("no connection named " + name);
		}
		return new IDatabaseConnection() {
			public String getName() {
				return name;
			}

			public String getUrl() {
				return url;
			}

			public String getUsername() {
				return connections.getProperty(name + ".user", "");
			}

			public String getPassword() {
				return connections.getProperty(name + ".password", "");
			}
		};
	}
}
