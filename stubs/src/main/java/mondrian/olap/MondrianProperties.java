// Stand-in for the Mondrian OLAP engine's classes that the plugin calls; see the README.
package mondrian.olap;

import java.util.Properties;

/**
 * The engine's properties; empty until loaded.
 */
public class MondrianProperties extends Properties {

	private static final MondrianProperties instance = new MondrianProperties();

	public static MondrianProperties instance() {
		return instance;
	}
}
