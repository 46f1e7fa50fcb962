/*
 * Reads and adds the GC limits of one user (longest pause and throughput) in the gc_threshold
 * table. Each call takes its own connection from JDBCConnector, and try-with-resources closes it
 * with the statement. Both methods log an SQLException with the user id and turn it into an
 * IllegalStateException with a short message, so callers handle no checked exception.
 */
package com.renvalor.dao;

import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The gc_threshold table of the main database: one row of GC limits per user.
 */
public class GCThresholdDAO {

	private static final Logger s_logger = LogManager.getLogger(GCThresholdDAO.class);

	private static final String SELECT_SQL = "SELECT max_pause_time, throughput_percentage FROM gc_threshold WHERE user_id = ?";
	private static final String INSERT_SQL = "INSERT INTO gc_threshold (user_id, max_pause_time, throughput_percentage) VALUES (?, ?, ?)";

	/**
	 * Null when the user has no row.
	 */
	public GCThreshold selectByUserId(int userId) {
		// Connection and statement are closed when the try ends, on the null return and on the
		// normal return alike.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_SQL)) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (!resultSet.next()) {
					return null;
				}
				// Only the first row is read, so any further rows for the same user are never
				// used.
				return new GCThreshold(userId, resultSet.getFloat("max_pause_time"), resultSet.getFloat("throughput_percentage"));
			}
		} catch (SQLException e) {
			s_logger.error("Failed to select the GC threshold of user " + userId + ": " + ExceptionUtil.getDetails(e));
			// The SQLException is not attached as the cause; its details are only in the log line
			// above.
			throw new IllegalStateException("Sorry, couldn't retrieve the GC threshold");
		}
	}

	/**
	 * maxPauseTime in seconds, throughputPercentage in %.
	 */
	public void insert(int userId, float maxPauseTime, float throughputPercentage) {
		// Values are bound to the placeholders in the order user_id, pause, throughput, for
		// example (7, 0.5f, 98.5f) for 0.5 s and 98.5 %.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setFloat(2, maxPauseTime);
			statement.setFloat(3, throughputPercentage);
			statement.executeUpdate();
		} catch (SQLException e) {
			s_logger.error("Failed to insert the GC threshold of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the GC threshold");
		}
	}
}
