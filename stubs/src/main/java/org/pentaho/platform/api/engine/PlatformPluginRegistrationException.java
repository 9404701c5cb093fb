// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.engine;

public class PlatformPluginRegistrationException extends Exception {
}
