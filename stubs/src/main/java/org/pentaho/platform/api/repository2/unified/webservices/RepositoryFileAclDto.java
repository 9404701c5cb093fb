// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.api.repository2.unified.webservices;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryFileAclDto {

	private String owner;
	private boolean entriesInheriting;
	private List<RepositoryFileAclAceDto> aces = new ArrayList<>();

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isEntriesInheriting() {
		return entriesInheriting;
	}

	public void setEntriesInheriting(boolean entriesInheriting) {
		this.entriesInheriting = entriesInheriting;
	}

	public List<RepositoryFileAclAceDto> getAces() {
		return aces;
	}

	public void setAces(List<RepositoryFileAclAceDto> aces) {
		this.aces = aces;
	}
}
