package com.renvalor.common.dao;

import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The report_upload_tracker table: per user, how many GC logs and thread dumps were uploaded on
 * the web page and through the API, and when each count last changed.
 */
public class ReportUploadTrackerDAO {

	private static final Logger s_logger = LogManager.getLogger(ReportUploadTrackerDAO.class);

	private static final String RESET_GC_COUNTS_SQL = "UPDATE report_upload_tracker SET gc_web_upload_count = 0, gc_api_upload_count = 0 WHERE user_id = ?";
	private static final String RESET_FT_COUNTS_SQL = "UPDATE report_upload_tracker SET ft_web_upload_count = 0, ft_api_upload_count = 0 WHERE user_id = ?";

	/**
	 * Runs the caller's query, whose one parameter is the user id, and reads the columns it
	 * selects; null when it finds no row.
	 */
	public ReportUploadTrackerData selectReportsByLastUpdatedDate(String selectQuery, int userId) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(selectQuery)) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (!resultSet.next()) {
					return null;
				}
				ResultSetMetaData metaData = resultSet.getMetaData();
				Map<String, Object> columns = new HashMap<>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					String column = metaData.getColumnLabel(i).toLowerCase();
					columns.put(column, column.endsWith("_count") ? (Object) resultSet.getInt(i) : resultSet.getTimestamp(i));
				}
				return new ReportUploadTrackerData(columns);
			}
		} catch (SQLException e) {
			s_logger.error("Failed to select the upload counts of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the upload counts");
		}
	}

	/**
	 * The user's web and API upload counts of the product start again from zero.
	 */
	public void resetUploadCounts(String product, int userId) {
		String sql = App.GC_EASY.toString().equalsIgnoreCase(product) ? RESET_GC_COUNTS_SQL : RESET_FT_COUNTS_SQL;
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			statement.setInt(1, userId);
			statement.executeUpdate();
		} catch (SQLException e) {
			s_logger.error("Failed to reset the upload counts of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't reset the upload counts");
		}
	}
}
