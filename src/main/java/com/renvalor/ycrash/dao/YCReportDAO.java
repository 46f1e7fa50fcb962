/*
 * Writes one row per call through a new main-database connection, binding the user, OU,
 * application, host and timestamp in the column order of the insert; nothing is read back.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The reports of the root cause analyser's users, a row per upload (yc_report, main database).
 */
public class YCReportDAO {

	private static final Logger s_logger = LogManager.getLogger(YCReportDAO.class);

	private static final String INSERT_SQL = "INSERT INTO yc_report (user_id, ou, app_name, host_name, ts) VALUES (?, ?, ?, ?, ?)";

	/**
	 * A failure is logged.
	 */
	public void insert(int userId, String ou, String appName, String hostName, String ts) {
		// The statement and the connection are closed when the block ends, also after a failure.
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, ou);
			statement.setString(3, appName);
			statement.setString(4, hostName);
			statement.setString(5, ts);
			statement.executeUpdate();
		} catch (Exception e) {
			// The error is swallowed after logging, so the caller cannot tell whether the row was
			// stored.
			s_logger.error("Failed to insert the yc_report row of " + ou + " " + ts + ": " + ExceptionUtil.getDetails(e));
		}
	}
}
