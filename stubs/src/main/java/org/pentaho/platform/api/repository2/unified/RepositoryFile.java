// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.repository2.unified;

import java.io.Serializable;
import java.util.Date;

/**
 * A file or folder of the repository; its id is its path.
 */
public class RepositoryFile implements Serializable {

	private final String path;
	private final String title;
	private final Date createdDate;
	private final boolean folder;

	public RepositoryFile(String path, String title, Date createdDate, boolean folder) {
		this.path = path;
		this.title = title;
		this.createdDate = createdDate;
		this.folder = folder;
	}

	/**
	 * The id here is the path, unlike Pentaho's node ids.
	 */
	public Serializable getId() {
		return path;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getTitle() {
		return title;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public boolean isFolder() {
		return folder;
	}
}
