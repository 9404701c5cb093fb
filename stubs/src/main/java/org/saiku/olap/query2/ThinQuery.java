// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.olap.query2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.saiku.olap.dto.SaikuCube;

/**
 * A query as the client sends it in JSON: its name, cube and model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThinQuery {

	public String name;
	public SaikuCube cube;
	public ThinQueryModel queryModel = new ThinQueryModel();

	public ThinQuery() {
	}

	public ThinQuery(String name, SaikuCube cube) {
		this.name = name;
		this.cube = cube;
	}

	public String getName() {
		return name;
	}

	public ThinQueryModel getQueryModel() {
		return queryModel;
	}
}
