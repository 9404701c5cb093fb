// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import com.dallerix.modeler.auth.FileService;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.RepositoryFilePermission;
import org.pentaho.platform.web.http.api.resources.utils.FileUtils;
import org.springframework.security.access.AccessDeniedException;

public class FileResource {

	/**
	 * A file's content or a folder's children; mode "edit" needs write permission.
	 */
	public String doGetFileOrDir(String mode, String pathId) throws IOException {
		FileService files = FileService.instance();
		String path = FileUtils.idToPath(pathId);
		RepositoryFile file = files.getRepositoryFileByPath(path);
		if (file == null) {
			throw new FileNotFoundException(path);
		}
		if ("edit".equals(mode) && !files.getRepository().hasAccess(path, EnumSet.of(RepositoryFilePermission.WRITE))) {
			throw new AccessDeniedException(path);
		}
		JSONObject result = new JSONObject().put("success", true).put("path", path).put("title", file.getTitle());
		if (file.isFolder()) {
			JSONArray children = new JSONArray();
			for (RepositoryFile child : files.getChildren(path)) {
				children.put(new JSONObject().put("path", child.getPath()).put("title", child.getTitle()).put("folder", child.isFolder()));
			}
			result.put("children", children);
		} else {
			result.put("fileContent", IOUtils.toString(files.fetchInputStream(path), StandardCharsets.UTF_8));
		}
		return result.toString();
	}
}
