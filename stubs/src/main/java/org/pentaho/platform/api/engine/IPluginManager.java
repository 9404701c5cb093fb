// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.engine;

import org.springframework.beans.factory.BeanFactory;

public interface IPluginManager {

	BeanFactory getBeanFactory(String pluginId);

	Object getPluginSetting(String pluginId, String key, String defaultValue);
}
