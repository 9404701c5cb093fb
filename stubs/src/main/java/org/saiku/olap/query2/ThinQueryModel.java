// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.olap.query2;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The axes with their hierarchies and levels, and the measures under details.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThinQueryModel {

	public enum AxisLocation {
		ROWS, COLUMNS, FILTER
	}

	public Map<AxisLocation, ThinAxis> axes = new EnumMap<>(AxisLocation.class);
	public Details details = new Details();

	public ThinAxis getAxis(AxisLocation location) {
		return axes.computeIfAbsent(location, l -> new ThinAxis());
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Details {

		public List<Map<String, String>> measures = new ArrayList<>();
	}
}
