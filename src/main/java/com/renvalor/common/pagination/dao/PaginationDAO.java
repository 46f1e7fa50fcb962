package com.renvalor.common.pagination.dao;

import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs the paging queries that PaginationTable builds on the main database.
 */
public class PaginationDAO {

	/**
	 * The page's rows, each as a JSON object of its columns (a NULL column is left out), so every
	 * module's table maps alike.
	 */
	public List<JSONObject> selectFilteredRecords(String query, DataTableRequest dataTableRequest) throws SQLException {
		List<JSONObject> records = new ArrayList<JSONObject>();
		try (Connection conn = JDBCConnector.getConnection(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				JSONObject record = new JSONObject();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					record.put(metaData.getColumnLabel(i), rs.getObject(i));
				}
				records.add(record);
			}
		}
		return records;
	}

	/**
	 * The "total" of a count query.
	 */
	public int getFilteredRecordCount(String query) throws SQLException {
		try (Connection conn = JDBCConnector.getConnection(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			rs.next();
			return rs.getInt("total");
		}
	}
}
