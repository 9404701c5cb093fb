// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.database.model;

/**
 * A named JDBC connection.
 */
public interface IDatabaseConnection {

	String getName();

	String getUrl();

	String getUsername();

	String getPassword();
}
