// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.service.olap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.saiku.datasources.connection.SchemaConnectionManager;
import org.saiku.datasources.connection.SchemaConnectionManager.CubeData;
import org.saiku.olap.dto.SimpleCubeElement;
import org.saiku.olap.query2.ThinAxis;
import org.saiku.olap.query2.ThinQuery;
import org.saiku.olap.query2.ThinQueryModel;
import org.saiku.web.rest.objects.resultset.QueryResult;

/**
 * Keeps the queries by name with their last result, and computes results from the cube's rows.
 */
public class ThinQueryService {

	private SchemaConnectionManager connectionManager;
	private final Map<String, QueryContext> contexts = new ConcurrentHashMap<>();

	public void setConnectionManager(SchemaConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public QueryContext getContext(String name) {
		return contexts.get(name);
	}

	/**
	 * A blank value or "null" means no value.
	 */
	public String transParameters(String value) {
		return StringUtils.isBlank(value) || "null".equals(value.trim()) ? null : value.trim();
	}

	public void createQuery(ThinQuery query) {
		cube(query);
		contexts.put(query.getName(), new QueryContext(query, null));
	}

	public void deleteQuery(String name) {
		contexts.remove(name);
	}

	/**
	 * The distinct values of the level's column, those holding search when one is given, at most
	 * limit of them when limit is above 0.
	 */
	public List<SimpleCubeElement> getLevelMembers(String queryName, String hierarchy, String level, String search, int limit) {
		// Saiku asks the OLAP server for the level's members. Here they are the distinct non-null
		// values of the level's column in the cube's in-memory rows, kept in first-seen order, and
		// search is matched without regard to case.
		CubeData cube = cube(contexts.get(queryName).getOlapQuery());
		String[] found = cube.level(hierarchy, level);
		Set<String> values = new LinkedHashSet<>();
		for (Map<String, String> row : cube.rows) {
			String value = row.get(found[3]);
			if (value != null && (search == null || StringUtils.containsIgnoreCase(value, search))) {
				values.add(value);
			}
		}
		List<SimpleCubeElement> members = new ArrayList<>();
		for (String value : values) {
			if (limit <= 0 || members.size() < limit) {
				members.add(new SimpleCubeElement(value, "[" + found[1] + "].[" + value + "]", value));
			}
		}
		return members;
	}

	/**
	 * One row per member combination of the levels on ROWS, one column per measure. A non-empty
	 * axis keeps only the combinations that have data; otherwise every combination of the members
	 * is listed.
	 */
	public QueryResult execute(ThinQuery query) {
		// Unlike Saiku, which turns the query into MDX and runs it on the OLAP server, this stub
		// groups the cube's in-memory rows. Only the levels and filters of the ROWS axis are read,
		// so hierarchies placed on COLUMNS or on the FILTER axis do not change the result.
		CubeData cube = cube(query);
		ThinAxis axis = query.getQueryModel().getAxis(ThinQueryModel.AxisLocation.ROWS);
		List<String[]> levels = new ArrayList<>();
		for (ThinAxis.ThinHierarchy hierarchy : axis.hierarchies) {
			for (String level : hierarchy.levels.keySet()) {
				levels.add(cube.level(hierarchy.name, level));
			}
		}
		List<String[]> measures = new ArrayList<>();
		for (Map<String, String> measure : query.getQueryModel().details.measures) {
			measures.add(cube.measure(measure.get("name")));
		}
		Map<List<String>, List<Map<String, String>>> groups = new LinkedHashMap<>();
		List<Set<String>> members = new ArrayList<>();
		levels.forEach(level -> members.add(new LinkedHashSet<>()));
		for (Map<String, String> row : cube.rows) {
			if (accepts(cube, axis, row)) {
				List<String> key = new ArrayList<>();
				for (int i = 0; i < levels.size(); i++) {
					key.add(row.get(levels.get(i)[3]));
					members.get(i).add(row.get(levels.get(i)[3]));
				}
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
			}
		}
		List<List<Object>> cellset = new ArrayList<>();
		List<Object> header = new ArrayList<>();
		levels.forEach(level -> header.add(level[2]));
		measures.forEach(measure -> header.add(measure[0]));
		cellset.add(header);
		for (List<String> key : axis.nonEmpty ? groups.keySet() : combinations(members)) {
			List<Object> line = new ArrayList<>(key);
			for (String[] measure : measures) {
				List<String> values = new ArrayList<>();
				for (Map<String, String> row : groups.getOrDefault(key, List.of())) {
					if (StringUtils.isNotBlank(row.get(measure[1]))) {
						values.add(row.get(measure[1]));
					}
				}
				line.add(aggregate(measure[2], values));
			}
			boolean empty = measures.isEmpty() ? !groups.containsKey(key) : line.subList(key.size(), line.size()).stream().allMatch(Objects::isNull);
			if (!axis.nonEmpty || !empty) {
				cellset.add(line);
			}
		}
		QueryResult result = new QueryResult(query.getName(), cellset);
		contexts.put(query.getName(), new QueryContext(query, result));
		return result;
	}

	private CubeData cube(ThinQuery query) {
		CubeData cube = query.cube == null ? null : connectionManager.getCube(query.cube.getCatalog(), query.cube.getName());
		if (cube == null) {
			throw new IllegalArgumentException("no such cube: " + (query.cube == null ? null : query.cube.getName()));
		}
		return cube;
	}

	private static boolean accepts(CubeData cube, ThinAxis axis, Map<String, String> row) {
		for (Map<String, Object> filter : axis.filters) {
			String[] level = cube.level(null, String.valueOf(filter.get("level")));
			if (!(filter.get("members") instanceof Collection) || !((Collection<?>) filter.get("members")).contains(row.get(level[3]))) {
				return false;
			}
		}
		return true;
	}

	private static Collection<List<String>> combinations(List<Set<String>> members) {
		List<List<String>> combinations = new ArrayList<>();
		combinations.add(new ArrayList<>());
		for (Set<String> level : members) {
			List<List<String>> next = new ArrayList<>();
			for (List<String> prefix : combinations) {
				for (String member : level) {
					List<String> combination = new ArrayList<>(prefix);
					combination.add(member);
					next.add(combination);
				}
			}
			combinations = next;
		}
		return combinations;
	}

	private static Double aggregate(String aggregator, List<String> values) {
		if (values.isEmpty()) {
			return null;
		}
		if ("count".equals(aggregator)) {
			return (double) values.size();
		}
		if ("distinct-count".equals(aggregator)) {
			return (double) new HashSet<>(values).size();
		}
		DoubleSummaryStatistics statistics = values.stream().mapToDouble(Double::parseDouble).summaryStatistics();
		switch (aggregator) {
		case "min":
			return statistics.getMin();
		case "max":
			return statistics.getMax();
		case "avg":
			return statistics.getAverage();
		default:
			return statistics.getSum();
		}
	}

	public static class QueryContext {

		private final ThinQuery query;
		private final QueryResult result;

		QueryContext(ThinQuery query, QueryResult result) {
			this.query = query;
			this.result = result;
		}

		public ThinQuery getOlapQuery() {
			return query;
		}

		public QueryResult getResult() {
			return result;
		}
	}
}
