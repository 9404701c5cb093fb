// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler.auth;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.api.repository2.unified.RepositoryFilePermission;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclAceDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.host.FolderRepository;

/**
 * Repository access as the current user.
 */
public class FileService {

	private static final FileService INSTANCE = new FileService();

	public static FileService instance() {
		return INSTANCE;
	}

	public IUnifiedRepository getRepository() {
		return PentahoSystem.get(IUnifiedRepository.class);
	}

	private FolderRepository repository() {
		return (FolderRepository) getRepository();
	}

	public boolean fileExists(String path) {
		return getRepositoryFileByPath(path) != null;
	}

	public RepositoryFile getRepositoryFileByPath(String path) {
		return getRepository().getFile(path);
	}

	/**
	 * Null when the file is missing, a folder or not readable.
	 */
	public InputStream fetchInputStream(String path) {
		RepositoryFile file = getRepositoryFileByPath(path);
		if (file == null || file.isFolder()) {
			return null;
		}
		return getRepository().getDataForRead(file.getId(), SimpleRepositoryFileData.class).getInputStream();
	}

	public JSONObject getFileByPath(String path) throws IOException {
		RepositoryFile file = getRepositoryFileByPath(path);
		if (file == null || file.isFolder()) {
			throw new FileNotFoundException(path);
		}
		InputStream in = getRepository().getDataForRead(file.getId(), SimpleRepositoryFileData.class).getInputStream();
		return new JSONObject().put("path", file.getPath()).put("title", file.getTitle()).put("fileContent", IOUtils.toString(in, StandardCharsets.UTF_8));
	}

	public List<RepositoryFile> getChildren(String path) {
		return repository().getChildren(path);
	}

	public void doDeleteFileByPath(String path) {
		repository().delete(path);
	}

	public RepositoryFile createDir(String path, boolean createParents) {
		RepositoryFile parent = getRepositoryFileByPath(FilenameUtils.getFullPathNoEndSeparator(path));
		if (!createParents && parent == null) {
			throw new IllegalArgumentException("no parent folder: " + path);
		}
		return repository().save(path, null, null, null, null);
	}

	/**
	 * Creates or replaces the file. The editors save with overwrite false and the configuration
	 * writers with true; both replace an existing file that the user may write.
	 */
	public RepositoryFile saveFile(String path, String title, String description, boolean overwrite, InputStream content) throws IOException {
		return saveFile(path, title, description, overwrite, content, null);
	}

	public RepositoryFile saveFile(String path, String title, String description, boolean overwrite, InputStream content,
			RepositoryFileAcl acl) throws IOException {
		return repository().save(path, IOUtils.toByteArray(content), title, description, acl);
	}

	/**
	 * Imports one file, or unpacks a .zip under the parent folder. Existing files are kept unless
	 * overwrite is set.
	 */
	public JSONObject importFile(String parent, String name, InputStream content, boolean overwrite, boolean retainOwnership,
			boolean applyAclSettings, boolean overwriteAclSettings, String comment, String charset) {
		JSONObject result = new JSONObject();
		try {
			if (name.toLowerCase().endsWith(".zip")) {
				ZipInputStream zip = new ZipInputStream(content, Charset.forName(charset));
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					if (entry.isDirectory()) {
						createDir(parent + "/" + entry.getName(), true);
					} else {
						importOne(parent + "/" + entry.getName(), IOUtils.toByteArray(zip), overwrite);
					}
				}
			} else {
				importOne(parent + "/" + name, IOUtils.toByteArray(content), overwrite);
			}
			result.put("success", true);
		} catch (Exception e) {
			result.put("success", false).put("msg", e.getMessage());
		}
		return result;
	}

	private void importOne(String path, byte[] data, boolean overwrite) {
		if (overwrite || !fileExists(path)) {
			repository().save(path, data, null, null, null);
		}
	}

	/**
	 * The filter is "glob|type"; folders are always kept so that the tree can be walked.
	 */
	public RepositoryFileTreeDto doGetTree(String path, Integer depth, String filter, Boolean showHidden, Boolean includeAcls,
			Boolean includeSystemFolders) {
		return tree(getRepositoryFileByPath(path), depth == null ? -1 : depth, StringUtils.substringBefore(filter, "|"));
	}

	private RepositoryFileTreeDto tree(RepositoryFile file, int depth, String glob) {
		List<RepositoryFileTreeDto> children = new ArrayList<>();
		if (file.isFolder() && depth != 0) {
			for (RepositoryFile child : getChildren(file.getPath())) {
				if (child.isFolder() || FilenameUtils.wildcardMatch(child.getName(), glob)) {
					children.add(tree(child, depth - 1, glob));
				}
			}
		}
		return new RepositoryFileTreeDto(file, children);
	}

	/**
	 * Makes the current user the owner when none is given, and refuses unknown permission numbers
	 * and recipient types.
	 */
	public void prepareAcl(RepositoryFileAclDto acl) {
		if (StringUtils.isBlank(acl.getOwner())) {
			acl.setOwner(PentahoSessionHolder.getSession().getName());
		}
		for (RepositoryFileAclAceDto ace : acl.getAces()) {
			if (StringUtils.isBlank(ace.getRecipient()) || ace.getRecipientType() < RepositoryFileAcl.USER
					|| ace.getRecipientType() > RepositoryFileAcl.ROLE) {
				throw new IllegalArgumentException("invalid recipient: " + ace.getRecipient());
			}
			for (Integer permission : ace.getPermissions()) {
				if (permission == null || permission < 0 || permission >= RepositoryFilePermission.values().length) {
					throw new IllegalArgumentException("invalid permission: " + permission);
				}
			}
		}
	}

	public RepositoryFileAcl unmarshal(RepositoryFileAclDto acl) {
		List<RepositoryFileAcl.Ace> aces = new ArrayList<>();
		for (RepositoryFileAclAceDto ace : acl.getAces()) {
			EnumSet<RepositoryFilePermission> permissions = EnumSet.noneOf(RepositoryFilePermission.class);
			for (Integer permission : ace.getPermissions()) {
				permissions.add(RepositoryFilePermission.values()[permission]);
			}
			aces.add(new RepositoryFileAcl.Ace(ace.getRecipient(), ace.getRecipientType(), permissions));
		}
		return new RepositoryFileAcl(acl.getOwner(), acl.isEntriesInheriting(), aces);
	}
}
