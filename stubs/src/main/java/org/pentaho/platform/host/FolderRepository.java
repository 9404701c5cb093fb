// Stand-in for the Pentaho repository (the host's JCR store): a folder on disk; see the README.
package org.pentaho.platform.host;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.api.repository2.unified.RepositoryFilePermission;
import org.pentaho.platform.api.repository2.unified.UnifiedRepositoryException;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Files and folders live under the root folder; titles, descriptions, created dates, metadata and
 * ACLs are kept in the index file .meta.json beside them. A file's created date is fixed when it is
 * first seen. Access follows the nearest ACL that does not inherit (owner and Administrator always
 * pass); where no ACL decides, any logged-in user passes.
 */
public class FolderRepository implements IUnifiedRepository {

	private static final String INDEX = ".meta.json";

	private final File root;
	private final JSONObject index;

	public FolderRepository(File root) throws IOException {
		this.root = root;
		root.mkdirs();
		File indexFile = new File(root, INDEX);
		index = indexFile.exists() ? new JSONObject(FileUtils.readFileToString(indexFile, StandardCharsets.UTF_8)) : new JSONObject();
	}

	public RepositoryFile getFile(String path) {
		path = normalize(path);
		if (!file(path).exists() || !hasAccess(path, EnumSet.of(RepositoryFilePermission.READ))) {
			return null;
		}
		JSONObject entry = entry(path);
		return new RepositoryFile(path, entry.optString("title", file(path).getName()), new Date(entry.getLong("created")),
				file(path).isDirectory());
	}

	/**
	 * The id is read as a repository path, which matches this stub's RepositoryFile ids. In
	 * Pentaho's JCR-backed repository, a file id is a node identifier, not its path.
	 */
	public <T> T getDataForRead(Serializable fileId, Class<T> dataClass) {
		String path = check(fileId.toString(), RepositoryFilePermission.READ);
		try {
			return dataClass.cast(new SimpleRepositoryFileData(FileUtils.readFileToByteArray(file(path))));
		} catch (IOException e) {
			throw new UnifiedRepositoryException(e.getMessage(), e);
		}
	}

	public Map<String, Serializable> getFileMetadata(Serializable fileId) {
		Map<String, Serializable> metadata = new HashMap<>();
		JSONObject stored = entry(check(fileId.toString(), RepositoryFilePermission.READ)).getJSONObject("metadata");
		for (String key : stored.keySet()) {
			metadata.put(key, stored.get(key).toString());
		}
		return metadata;
	}

	public synchronized void setFileMetadata(Serializable fileId, Map<String, Serializable> metadata) {
		entry(check(fileId.toString(), RepositoryFilePermission.WRITE)).put("metadata", new JSONObject(metadata));
		store();
	}

	public List<RepositoryFile> getChildren(String path) {
		List<RepositoryFile> children = new ArrayList<>();
		File[] files = file(normalize(path)).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			RepositoryFile child = INDEX.equals(files[i].getName()) ? null : getFile(("/".equals(path) ? "" : path) + "/" + files[i].getName());
			if (child != null) {
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * Creates or replaces a file (a folder when data is null, with its missing parents); a new entry
	 * is owned by the current user and inherits its folder's ACL unless an ACL is given.
	 */
	public synchronized RepositoryFile save(String path, byte[] data, String title, String description, RepositoryFileAcl acl) {
		path = normalize(path);
		String target = path;
		while (!file(target).exists()) {
			target = parent(target);
		}
		check(target, RepositoryFilePermission.WRITE);
		boolean created = !file(path).exists();
		try {
			if (data == null) {
				FileUtils.forceMkdir(file(path));
			} else {
				FileUtils.writeByteArrayToFile(file(path), data);
			}
		} catch (IOException e) {
			throw new UnifiedRepositoryException(e.getMessage(), e);
		}
		JSONObject entry = entry(path);
		if (created) {
			entry.put("created", System.currentTimeMillis());
			entry.put("acl", new JSONObject().put("owner", currentUser().getName()).put("entriesInheriting", true));
		}
		entry.putOpt("title", title).putOpt("description", description);
		if (acl != null) {
			JSONArray aces = new JSONArray();
			for (RepositoryFileAcl.Ace ace : acl.getAces()) {
				aces.put(new JSONObject().put("recipient", ace.getRecipient()).put("recipientType", ace.getRecipientType())
						.put("permissions", ace.getPermissions()));
			}
			entry.put("acl", new JSONObject().put("owner", acl.getOwner()).put("entriesInheriting", acl.isEntriesInheriting()).put("aces", aces));
		}
		store();
		return getFile(path);
	}

	public synchronized void delete(String path) {
		path = check(path, RepositoryFilePermission.DELETE);
		FileUtils.deleteQuietly(file(path));
		for (String key : new ArrayList<>(index.keySet())) {
			if (key.equals(path) || key.startsWith(path + "/")) {
				index.remove(key);
			}
		}
		store();
	}

	public boolean hasAccess(String path, EnumSet<RepositoryFilePermission> permissions) {
		Authentication user = currentUser();
		if (user == null) {
			return false;
		}
		Set<String> roles = AuthorityUtils.authorityListToSet(user.getAuthorities());
		if (roles.contains(PentahoHost.ADMIN_ROLE)) {
			return true;
		}
		for (String p = normalize(path); p != null; p = parent(p)) {
			JSONObject acl = index.has(p) ? index.getJSONObject(p).optJSONObject("acl") : null;
			if (acl != null && user.getName().equals(acl.optString("owner"))) {
				return true;
			}
			if (acl == null || acl.optBoolean("entriesInheriting")) {
				continue;
			}
			EnumSet<RepositoryFilePermission> granted = EnumSet.noneOf(RepositoryFilePermission.class);
			JSONArray aces = acl.optJSONArray("aces");
			for (int i = 0; aces != null && i < aces.length(); i++) {
				JSONObject ace = aces.getJSONObject(i);
				String recipient = ace.getString("recipient");
				if (ace.getInt("recipientType") == RepositoryFileAcl.ROLE ? roles.contains(recipient) : recipient.equals(user.getName())) {
					for (Object permission : ace.getJSONArray("permissions")) {
						granted.add(RepositoryFilePermission.valueOf(permission.toString()));
					}
				}
			}
			return granted.contains(RepositoryFilePermission.ALL) || granted.containsAll(permissions);
		}
		return true;
	}

	private static Authentication currentUser() {
		return SecurityContextHolder.getContext().getAuthentication();
	}

	private String check(String path, RepositoryFilePermission permission) {
		path = normalize(path);
		if (!hasAccess(path, EnumSet.of(permission))) {
			throw new UnifiedRepositoryException(permission + " access denied: " + path, new AccessDeniedException(path));
		}
		return path;
	}

	private File file(String path) {
		return new File(root, path);
	}

	private JSONObject entry(String path) {
		synchronized (this) {
			if (!index.has(path)) {
				index.put(path, new JSONObject().put("created", file(path).lastModified()).put("metadata", new JSONObject()));
				store();
			}
			return index.getJSONObject(path);
		}
	}

	private void store() {
		try {
			FileUtils.writeStringToFile(new File(root, INDEX), index.toString(1), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String normalize(String path) {
		String normalized = FilenameUtils.normalizeNoEndSeparator(path.startsWith("/") ? path : "/" + path, true);
		if (normalized == null || normalized.isEmpty()) {
			throw new IllegalArgumentException("invalid repository path: " + path);
		}
		return normalized;
	}

	private static String parent(String path) {
		return "/".equals(path) ? null : FilenameUtils.getFullPathNoEndSeparator(path);
	}
}
