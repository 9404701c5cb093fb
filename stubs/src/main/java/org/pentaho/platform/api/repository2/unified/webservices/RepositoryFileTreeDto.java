// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.repository2.unified.webservices;

import java.util.List;

import org.pentaho.platform.api.repository2.unified.RepositoryFile;

public class RepositoryFileTreeDto {

	private final RepositoryFile file;
	private final List<RepositoryFileTreeDto> children;

	public RepositoryFileTreeDto(RepositoryFile file, List<RepositoryFileTreeDto> children) {
		this.file = file;
		this.children = children;
	}

	public RepositoryFile getFile() {
		return file;
	}

	public List<RepositoryFileTreeDto> getChildren() {
		return children;
	}
}
