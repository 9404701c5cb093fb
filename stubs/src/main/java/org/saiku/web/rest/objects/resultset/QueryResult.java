// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.web.rest.objects.resultset;

import java.util.List;

/**
 * A query's result: the header row, then one row per member combination.
 */
public class QueryResult {

	private final String query;
	private final List<List<Object>> cellset;

	public QueryResult(String query, List<List<Object>> cellset) {
		this.query = query;
		this.cellset = cellset;
	}

	public String getQuery() {
		return query;
	}

	public List<List<Object>> getCellset() {
		return cellset;
	}

	public int getHeight() {
		return cellset.size();
	}

	public int getWidth() {
		return cellset.isEmpty() ? 0 : cellset.get(0).size();
	}
}
