package com.renvalor.fastthread.dao;

import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Access to the ft_report table, one row per analysed thread dump.
 */
public class FTReportDAO {

	private static final String COUNT_ACTIVE_BY_TYPE = "SELECT COUNT(*) FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE";

	/**
	 * The user's reports of the type that are not deleted. Failures are thrown to the caller.
	 */
	public int getAllReportsByTypeActiveCount(int userId, String reportType) throws SQLException {
		try (Connection conn = JDBCConnector.getConnection(); PreparedStatement stmt = conn.prepareStatement(COUNT_ACTIVE_BY_TYPE)) {
			stmt.setInt(1, userId);
			stmt.setString(2, reportType);
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
