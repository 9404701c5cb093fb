// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler;

import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class GlobalSettingsResource {

	/**
	 * The host's global setting, or null when unset.
	 */
	public String getUserSetting(String key) {
		return PentahoSystem.get(IUserSettingService.class).getGlobalUserSetting(key, null).getSettingValue();
	}
}
