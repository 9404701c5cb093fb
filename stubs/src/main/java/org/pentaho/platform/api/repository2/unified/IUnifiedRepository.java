// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.repository2.unified;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;

public interface IUnifiedRepository {

	RepositoryFile getFile(String path);

	<T> T getDataForRead(Serializable fileId, Class<T> dataClass);

	Map<String, Serializable> getFileMetadata(Serializable fileId);

	void setFileMetadata(Serializable fileId, Map<String, Serializable> metadata);

	boolean hasAccess(String path, EnumSet<RepositoryFilePermission> permissions);
}
