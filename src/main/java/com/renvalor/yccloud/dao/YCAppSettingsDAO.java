/*
 * Reads and writes an org's app settings row in yc_app_settings, each call on its own connection
 * from JDBCConnector. getAppSettingsId finds the row's id for an org, while insert and
 * updateByOrgId both pass through write, which binds the ten settings in one fixed order and then
 * the org id. That order matches the placeholders of both INSERT_SQL and UPDATE_SQL, so a column
 * added to one statement must be added to the other and to write. Every failure is logged with its
 * details and rethrown as an IllegalStateException with a fixed message.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * yc_app_settings: one row of app settings per org, in the main database.
 */
public class YCAppSettingsDAO {

	private static final Logger s_logger = LogManager.getLogger(YCAppSettingsDAO.class);

	/**
	 * If an org had more than one row, only the first row the database returns would be read.
	 */
	private static final String SELECT_ID_SQL = "SELECT yc_app_settings_id FROM yc_app_settings WHERE org_id = ?";

	/**
	 * Both take the settings in the same order, then the org id.
	 */
	private static final String INSERT_SQL = "INSERT INTO yc_app_settings (mask_heap_data, mask_heap_text, headline_status, headline_text, "
			+ "download_dump, delete_report_status, delete_access, parallel_processing, only_trouble_shoot, only_performance_report, last_updated, org_id) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now(), ?)";
	private static final String UPDATE_SQL = "UPDATE yc_app_settings SET mask_heap_data = ?, mask_heap_text = ?, headline_status = ?, headline_text = ?, "
			+ "download_dump = ?, delete_report_status = ?, delete_access = ?, parallel_processing = ?, only_trouble_shoot = ?, only_performance_report = ?, "
			+ "last_updated = now() WHERE org_id = ?";

	/**
	 * 0 when the org has no settings.
	 */
	public int getAppSettingsId(int orgId) {
		// Try-with-resources closes the statement and then the connection, even when the query
		// throws.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_ID_SQL)) {
			statement.setInt(1, orgId);
			try (ResultSet resultSet = statement.executeQuery()) {
				// With no matching row, next() is false and 0 is returned rather than an
				// exception.
				return resultSet.next() ? resultSet.getInt(1) : 0;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the app settings of org " + orgId + ": " + ExceptionUtil.getDetails(e));
			// The cause is only logged; the thrown exception carries a fixed message without it.
			throw new IllegalStateException("Sorry, couldn't retrieve the app settings");
		}
	}

	public int insert(int orgId, Boolean maskHeapData, String maskHeapText, Boolean headlineStatus, String headlineText, Boolean downloadDump,
			Boolean deleteReportStatus, String deleteAccess, Boolean parallelProcessing, Boolean onlyTroubleShoot, Boolean onlyPerformanceReport) {
		// orgId moves from first argument to last here, because both statements bind it as
		// parameter 11.
		return write(INSERT_SQL, maskHeapData, maskHeapText, headlineStatus, headlineText, downloadDump, deleteReportStatus, deleteAccess,
				parallelProcessing, onlyTroubleShoot, onlyPerformanceReport, orgId);
	}

	public int updateByOrgId(Boolean maskHeapData, String maskHeapText, Boolean headlineStatus, String headlineText, Boolean downloadDump,
			Boolean deleteReportStatus, String deleteAccess, Boolean parallelProcessing, Boolean onlyTroubleShoot, Boolean onlyPerformanceReport, int orgId) {
		return write(UPDATE_SQL, maskHeapData, maskHeapText, headlineStatus, headlineText, downloadDump, deleteReportStatus, deleteAccess,
				parallelProcessing, onlyTroubleShoot, onlyPerformanceReport, orgId);
	}

	private int write(String sql, Boolean maskHeapData, String maskHeapText, Boolean headlineStatus, String headlineText, Boolean downloadDump,
			Boolean deleteReportStatus, String deleteAccess, Boolean parallelProcessing, Boolean onlyTroubleShoot, Boolean onlyPerformanceReport, int orgId) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			// setBoolean takes a primitive, so each Boolean is unboxed; a null one throws
			// NullPointerException, which the catch turns into IllegalStateException.
			statement.setBoolean(1, maskHeapData);
			statement.setString(2, maskHeapText);
			statement.setBoolean(3, headlineStatus);
			statement.setString(4, headlineText);
			statement.setBoolean(5, downloadDump);
			statement.setBoolean(6, deleteReportStatus);
			statement.setString(7, deleteAccess);
			statement.setBoolean(8, parallelProcessing);
			statement.setBoolean(9, onlyTroubleShoot);
			statement.setBoolean(10, onlyPerformanceReport);
			statement.setInt(11, orgId);
			// For the insert this is 1; for the update it is the number of rows of that org, 0
			// when it has none, since no row is created.
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to save the app settings of org " + orgId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't save the app settings");
		}
	}
}
