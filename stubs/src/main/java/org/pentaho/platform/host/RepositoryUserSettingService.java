// Stand-in for the Pentaho user settings service (the host); see the README.
package org.pentaho.platform.host;

import java.io.Serializable;
import java.util.Map;

import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.api.usersettings.pojo.IUserSetting;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.security.SecurityHelper;

/**
 * Keeps a user's settings as metadata of the user's home folder, and the global ones as metadata
 * of the repository root.
 */
public class RepositoryUserSettingService implements IUserSettingService {

	private static final String PREFIX = "_USERSETTING_";

	private final FolderRepository repository;

	public RepositoryUserSettingService(FolderRepository repository) {
		this.repository = repository;
	}

	public IUserSetting getUserSetting(String key, String defaultValue) {
		return read(home(), key, defaultValue);
	}

	public void setUserSetting(String key, String value) {
		write(home(), key, value);
	}

	public IUserSetting getGlobalUserSetting(String key, String defaultValue) {
		return read("/", key, defaultValue);
	}

	public void setGlobalUserSetting(String key, String value) {
		write("/", key, value);
	}

	private static String home() {
		return "/home/" + PentahoSessionHolder.getSession().getName();
	}

	private IUserSetting read(String folder, String key, String defaultValue) {
		Serializable value = asSystem(() -> repository.getFile(folder) == null ? null : repository.getFileMetadata(folder).get(PREFIX + key));
		return () -> value == null ? defaultValue : value.toString();
	}

	private void write(String folder, String key, String value) {
		asSystem(() -> {
			repository.save(folder, null, null, null, null);
			Map<String, Serializable> metadata = repository.getFileMetadata(folder);
			metadata.put(PREFIX + key, value);
			repository.setFileMetadata(folder, metadata);
			return null;
		});
	}

	private static <T> T asSystem(java.util.concurrent.Callable<T> call) {
		try {
			return SecurityHelper.getInstance().runAsSystem(call);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
