// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler.metadata.service;

import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class DelegatingUserSettingsService {

	public static IUserSettingService getInstance() {
		return PentahoSystem.get(IUserSettingService.class, PentahoSessionHolder.getSession());
	}
}
