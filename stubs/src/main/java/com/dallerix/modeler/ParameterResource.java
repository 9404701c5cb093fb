// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import com.dallerix.modeler.auth.FileService;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameter definitions are JSON files /etc/DATAFOR_PARAMETER/{name}.json of the repository.
 */
public class ParameterResource {

	public static final String PARAMETER_REPOPATH = "/etc/DATAFOR_PARAMETER";

	/**
	 * The stored definitions of the named parameters (of the given type, when one is given).
	 */
	public JSONObject innerQuery(Set<String> names, String type) throws Exception {
		JSONArray data = new JSONArray();
		for (String name : names) {
			InputStream in = FileService.instance().fetchInputStream(PARAMETER_REPOPATH + "/" + name + ".json");
			JSONObject definition = in == null ? null : new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
			if (definition != null && (type == null || type.equals(definition.optString("type")))) {
				data.put(definition.put("name", name));
			}
		}
		return new JSONObject().put("data", data);
	}
}
