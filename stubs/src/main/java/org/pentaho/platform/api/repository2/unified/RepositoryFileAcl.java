// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.repository2.unified;

import java.util.EnumSet;
import java.util.List;

/**
 * A file's owner and access entries; with entriesInheriting the parent folder's entries apply.
 */
public class RepositoryFileAcl {

	/**
	 * Recipient types are int constants here; Pentaho uses RepositoryFileSid with a type enum.
	 */
	public static final int USER = 0;
	public static final int ROLE = 1;

	private final String owner;
	private final boolean entriesInheriting;
	private final List<Ace> aces;

	public RepositoryFileAcl(String owner, boolean entriesInheriting, List<Ace> aces) {
		this.owner = owner;
		this.entriesInheriting = entriesInheriting;
		this.aces = aces;
	}

	public String getOwner() {
		return owner;
	}

	public boolean isEntriesInheriting() {
		return entriesInheriting;
	}

	public List<Ace> getAces() {
		return aces;
	}

	public static class Ace {

		private final String recipient;
		private final int recipientType;
		private final EnumSet<RepositoryFilePermission> permissions;

		public Ace(String recipient, int recipientType, EnumSet<RepositoryFilePermission> permissions) {
			this.recipient = recipient;
			this.recipientType = recipientType;
			this.permissions = permissions;
		}

		public String getRecipient() {
			return recipient;
		}

		public int getRecipientType() {
			return recipientType;
		}

		public EnumSet<RepositoryFilePermission> getPermissions() {
			return permissions;
		}
	}
}
