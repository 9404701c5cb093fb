// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.usersettings;

import org.pentaho.platform.api.usersettings.pojo.IUserSetting;

public interface IUserSettingService {

	IUserSetting getUserSetting(String key, String defaultValue);

	void setUserSetting(String key, String value);

	IUserSetting getGlobalUserSetting(String key, String defaultValue);

	void setGlobalUserSetting(String key, String value);
}
