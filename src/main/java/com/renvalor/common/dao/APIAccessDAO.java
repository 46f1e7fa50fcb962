/*
 * Reads and writes api_access rows over JDBC, with each call opening and closing its own
 * connection from JDBCConnector. Both lookups share the private select, so they map rows alike and
 * read only user_id and api_key; max_count, time_period and ip_address are written by insert but
 * never read back here. Any SQLException is logged with its details and rethrown as an
 * IllegalStateException carrying a generic message.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The api_access table of the main database: each user's API key and its call limit.
 */
public class APIAccessDAO {

	private static final Logger s_logger = LogManager.getLogger(APIAccessDAO.class);

	private static final String SELECT_BY_USER_ID_SQL = "SELECT user_id, api_key FROM api_access WHERE user_id = ?";
	private static final String SELECT_BY_API_KEY_SQL = "SELECT user_id, api_key FROM api_access WHERE api_key = ?";
	private static final String INSERT_SQL = "INSERT INTO api_access (user_id, api_key, max_count, time_period, ip_address) VALUES (?, ?, ?, ?, ?)";

	/**
	 * Null when the user has no key.
	 */
	public APIAccessData selectAPIAccessByUserId(int userId) {
		return select(SELECT_BY_USER_ID_SQL, userId);
	}

	/**
	 * Null when no user has this key.
	 */
	public APIAccessData selectAPIAccessByAPIKey(String apiKey) {
		return select(SELECT_BY_API_KEY_SQL, apiKey);
	}

	/**
	 * maxCount API calls are allowed per timePeriod hours.
	 */
	public void insert(int userId, String apiKey, int maxCount, int timePeriod, String ipAddress) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, apiKey);
			statement.setInt(3, maxCount);
			statement.setInt(4, timePeriod);
			statement.setString(5, ipAddress);
			statement.executeUpdate();
		} catch (SQLException e) {
			s_logger.error("Failed to insert the API key of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the API key");
		}
	}

	private static APIAccessData select(String sql, Object param) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			// setObject lets the driver choose the SQL type from the Java type, so the boxed int
			// user id and the String key go through this same path.
			statement.setObject(1, param);
			try (ResultSet resultSet = statement.executeQuery()) {
				// Only the first matching row is read; a query that finds no row yields null
				// rather than an exception.
				return resultSet.next() ? new APIAccessData(resultSet.getInt("user_id"), resultSet.getString("api_key")) : null;
			}
		} catch (SQLException e) {
			s_logger.error("Failed to select API access data: " + ExceptionUtil.getDetails(e));
			// The SQLException is not attached to the thrown exception, so its details appear only
			// in the log line above.
			throw new IllegalStateException("Sorry, couldn't retrieve the API key");
		}
	}
}
