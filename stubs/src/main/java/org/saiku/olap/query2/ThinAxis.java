// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.olap.query2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An axis: its hierarchies with their levels (keyed by level name), whether empty rows are
 * dropped, and its filters, each keeping the rows whose "level" member is one of "members".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThinAxis {

	public boolean nonEmpty = true;
	public List<ThinHierarchy> hierarchies = new ArrayList<>();
	public List<Map<String, Object>> filters = new ArrayList<>();

	public void clearFilters() {
		filters.clear();
	}

	public void setNonEmpty(boolean nonEmpty) {
		this.nonEmpty = nonEmpty;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ThinHierarchy {

		public String name;
		public Map<String, Object> levels = new LinkedHashMap<>();
	}
}
