// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.repository2.unified;

/**
 * The ordinals are the permission numbers of the ACL DTOs.
 */
public enum RepositoryFilePermission {
	READ, WRITE, DELETE, ACL_MANAGEMENT, ALL
}
