// Stand-in for the Mondrian OLAP engine's classes that the plugin calls; see the README.
package mondrian.web.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parameter named in a schema, with its stored definition.
 */
public class Parameter {

	private final String name;
	private final String type;
	private final String value;

	public Parameter(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public static List<Parameter> transList(JSONArray definitions) {
		List<Parameter> parameters = new ArrayList<>();
		for (int i = 0; definitions != null && i < definitions.length(); i++) {
			JSONObject definition = definitions.getJSONObject(i);
			parameters.add(new Parameter(definition.getString("name"), definition.optString("type", null), definition.optString("value", null)));
		}
		return parameters;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
