// Stand-in for the Mondrian OLAP engine's classes that the plugin calls; see the README.
package mondrian.web.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A cube's dimensions and measures for the client, or the error that kept them from being read.
 */
public class CubeMetadata {

	private final String name;
	private final List<Map<String, Object>> dimensions;
	private final List<Map<String, Object>> measures;
	private final String info;
	private final List<Parameter> parameters;
	private final String error;

	public CubeMetadata(String name, List<Map<String, Object>> dimensions, List<Map<String, Object>> measures, String info,
			List<Parameter> parameters, String error) {
		this.name = name;
		this.dimensions = dimensions;
		this.measures = measures;
		this.info = info;
		this.parameters = parameters == null ? new ArrayList<>() : parameters;
		this.error = error;
	}

	public String getName() {
		return name;
	}

	public List<Map<String, Object>> getDimensions() {
		return dimensions;
	}

	public List<Map<String, Object>> getMeasures() {
		return measures;
	}

	public String getInfo() {
		return info;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public String getError() {
		return error;
	}
}
