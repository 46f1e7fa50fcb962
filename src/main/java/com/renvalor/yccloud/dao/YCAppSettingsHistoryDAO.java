/*
 * Appends a snapshot of a settings row to yc_app_settings_history with a single INSERT ... SELECT,
 * so the values are copied by the database from the row as it stands. insert and update differ
 * only in the action text stored and in their argument order. Each should run after the settings
 * row is written, otherwise the earlier values, or nothing, are copied.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * yc_app_settings_history: a copy of an org's app settings each time they are saved, with the
 * user who saved them.
 */
public class YCAppSettingsHistoryDAO {

	private static final Logger s_logger = LogManager.getLogger(YCAppSettingsHistoryDAO.class);

	public static final String INSERT = "insert";
	public static final String UPDATE = "update";

	private static final String SETTINGS_COLUMNS = "yc_app_settings_id, org_id, mask_heap_data, mask_heap_text, headline_status, headline_text, "
			+ "download_dump, delete_report_status, delete_access, parallel_processing, only_trouble_shoot, only_performance_report";
	/**
	 * The SELECT repeats SETTINGS_COLUMNS so values line up with columns by position; the two
	 * placeholders fill user_id and action, and changed_at comes from the database clock.
	 */
	private static final String INSERT_HISTORY_SQL = "INSERT INTO yc_app_settings_history (" + SETTINGS_COLUMNS + ", user_id, action, changed_at) "
			+ "SELECT " + SETTINGS_COLUMNS + ", ?, ?, now() FROM yc_app_settings WHERE yc_app_settings_id = ?";

	/**
	 * Records the settings just inserted.
	 */
	public int insert(int appSettingsId, User user) {
		return record(appSettingsId, user, INSERT);
	}

	/**
	 * Records the settings just updated.
	 */
	public int update(User user, int appSettingsId) {
		// Unlike insert, this takes the user before the id.
		return record(appSettingsId, user, UPDATE);
	}

	private int record(int appSettingsId, User user, String action) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_HISTORY_SQL)) {
			// A null user throws NullPointerException here, which is reported as
			// IllegalStateException.
			statement.setInt(1, user.getUserId());
			statement.setString(2, action);
			statement.setInt(3, appSettingsId);
			// Returns 1 when the id names a row, and 0 with no error when it names none, since the
			// SELECT then yields nothing.
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to record the app settings " + appSettingsId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't record the app settings history");
		}
	}
}
