// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler.auth;

/**
 * A save past the number of files that the edition allows.
 */
public class FileExceedException extends RuntimeException {
}
