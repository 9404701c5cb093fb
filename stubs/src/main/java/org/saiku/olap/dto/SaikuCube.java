// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.olap.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaikuCube {

	public String connection;
	public String uniqueName;
	public String name;
	public String caption;
	public String catalog;
	public String schema;

	public SaikuCube() {
	}

	public SaikuCube(String connection, String uniqueName, String name, String caption, String catalog, String schema) {
		this.connection = connection;
		this.uniqueName = uniqueName;
		this.name = name;
		this.caption = caption;
		this.catalog = catalog;
		this.schema = schema;
	}

	public String getName() {
		return name;
	}

	public String getCatalog() {
		return catalog;
	}
}
