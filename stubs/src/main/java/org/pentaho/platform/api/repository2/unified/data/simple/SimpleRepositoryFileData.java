// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.repository2.unified.data.simple;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SimpleRepositoryFileData {

	private final byte[] data;

	public SimpleRepositoryFileData(byte[] data) {
		this.data = data;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}
}
