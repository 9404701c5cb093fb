// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import mondrian.util.ParserUtil;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;

public class ModelerResource {

	/**
	 * Runs the sql, or "select *" of schema.table, on the named connection and answers at most limit
	 * rows from start. Each ${name} or #{name} of the sql becomes a JDBC parameter holding the value
	 * of that name in params. columns, paramDefs, withParams and testMode are not used here.
	 */
	public String preview(String connection, String schema, String table, String sql, String columns, String params, String paramDefs,
			Integer start, Integer limit, String withParams, Integer testMode) {
		JSONObject result = new JSONObject();
		try {
			if (StringUtils.isBlank(sql)) {
				sql = "select * from " + (StringUtils.isBlank(schema) ? "" : identifier(schema) + ".") + identifier(table);
			}
			Map<String, Object> values = new HashMap<>();
			JSONArray entries = StringUtils.isBlank(params) ? new JSONArray() : new JSONArray(params);
			for (int i = 0; i < entries.length(); i++) {
				values.put(entries.getJSONObject(i).optString("name"), entries.getJSONObject(i).opt("value"));
			}
			List<Object> bound = new ArrayList<>();
			Matcher matcher = ParserUtil.PARAMETER.matcher(sql);
			while (matcher.find()) {
				bound.add(values.get(matcher.group(1)));
			}
			IDatabaseConnection database = new ConnectionServiceImpl().getConnectionByName(connection);
			JSONArray columnNames = new JSONArray();
			JSONArray rows = new JSONArray();
			try (Connection c = DriverManager.getConnection(database.getUrl(), database.getUsername(), database.getPassword());
					PreparedStatement statement = c.prepareStatement(matcher.replaceAll("?"))) {
				for (int i = 0; i < bound.size(); i++) {
					statement.setObject(i + 1, bound.get(i));
				}
				ResultSet resultSet = statement.executeQuery();
				int width = resultSet.getMetaData().getColumnCount();
				for (int i = 1; i <= width; i++) {
					columnNames.put(resultSet.getMetaData().getColumnLabel(i));
				}
				for (int index = 0; resultSet.next() && rows.length() < limit; index++) {
					if (index >= start) {
						JSONArray row = new JSONArray();
						for (int i = 1; i <= width; i++) {
							row.put(resultSet.getObject(i) == null ? JSONObject.NULL : resultSet.getObject(i));
						}
						rows.put(row);
					}
				}
			}
			result.put("success", true).put("columns", columnNames).put("data", rows);
		} catch (Exception e) {
			result.put("success", false).put("msg", e.getMessage());
		}
		return result.toString();
	}

	private static String identifier(String name) {
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("invalid name: " + name);
		}
		return name;
	}
}
