// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.repository2.unified;

public class UnifiedRepositoryException extends RuntimeException {

	public UnifiedRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
