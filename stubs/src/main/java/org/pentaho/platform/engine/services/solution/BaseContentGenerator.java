// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.engine.services.solution;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.pentaho.platform.api.engine.IParameterProvider;

public abstract class BaseContentGenerator {

	protected Map<String, IParameterProvider> parameterProviders;

	public void setParameterProviders(Map<String, IParameterProvider> parameterProviders) {
		this.parameterProviders = parameterProviders;
	}

	public abstract Log getLogger();

	public abstract void createContent() throws Exception;
}
