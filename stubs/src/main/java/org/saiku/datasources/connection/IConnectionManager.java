// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.datasources.connection;

public interface IConnectionManager {

	void init();
}
