// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler;

/**
 * Only extended by the plugin; none of its members is called.
 */
public class DataforCoreResources {
}
