// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler.datasource.wizard.service.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.database.model.IDatabaseConnection;

public class MultitableDatasourceService {

	/**
	 * The rows of the query, at most limit of them when limit is above 0.
	 */
	public List<Object[]> getSqlRows(String sql, IDatabaseConnection connection, int limit) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(connection.getUrl(), connection.getUsername(), connection.getPassword());
				Statement statement = c.createStatement()) {
			statement.setMaxRows(Math.max(limit, 0));
			ResultSet result = statement.executeQuery(sql);
			while (result.next()) {
				Object[] row = new Object[result.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = result.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
