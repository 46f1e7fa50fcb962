package com.renvalor.ycrash.dao;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCIncidentInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the incidents' rows in yc_incidents_info. The subclasses give the database that
 * YCIncidentsDAOFactory chooses; the table and the SQL are the same in each.
 */
public abstract class YCIncidentsDAO {

	private static final Logger s_logger = LogManager.getLogger(YCIncidentsDAO.class);

	private static final String INSERT_SQL = "INSERT INTO yc_incidents_info (ou, incident_year_month, timestamp, appname, hostname, tags, hide_incident, filepath, summary, created_at, timezone, is_problematic_incident) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String DELETE_SQL = "DELETE FROM yc_incidents_info WHERE ou = ? AND created_at >= ? AND created_at < ?";

	protected abstract Connection getConnection() throws ClassNotFoundException, SQLException;

	/**
	 * The table's unique (timestamp, created_at) constraint refuses an incident stored before; that
	 * failure, like any other, is logged.
	 */
	public void insertIncidentInfo(YCIncidentInfo info) {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
			statement.setString(1, info.getOu());
			statement.setString(2, info.getIncidentYearMonth());
			statement.setString(3, info.getTimestamp());
			statement.setString(4, info.getAppName());
			statement.setString(5, info.getHostName());
			statement.setString(6, info.getTags());
			statement.setBoolean(7, info.isHideIncident());
			statement.setString(8, info.getFilePath());
			statement.setString(9, info.getSummary());
			statement.setTimestamp(10, Timestamp.valueOf(info.getCreatedAt()));
			statement.setString(11, info.getTimezone());
			statement.setBoolean(12, info.isProblematicIncident());
			statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to insert incident info " + info.getFilePath() + ": " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Deletes the OU's incidents created from start up to, not including, end. A failure is logged.
	 */
	public void delete(String ou, LocalDateTime start, LocalDateTime end) {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement(DELETE_SQL)) {
			statement.setString(1, ou);
			statement.setTimestamp(2, Timestamp.valueOf(start));
			statement.setTimestamp(3, Timestamp.valueOf(end));
			statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to delete the incident info of " + ou + ": " + ExceptionUtil.getDetails(e));
		}
	}
}
