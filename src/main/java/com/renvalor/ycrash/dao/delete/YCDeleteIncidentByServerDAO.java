package com.renvalor.ycrash.dao.delete;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The runs of the incident deletion on the servers of a cloud deployment
 * (yc_delete_incident_by_server, main database).
 */
public class YCDeleteIncidentByServerDAO {

	private static final Logger s_logger = LogManager.getLogger(YCDeleteIncidentByServerDAO.class);

	private static final String INSERT_SQL = "INSERT INTO yc_delete_incident_by_server (server_ip, last_executed, deleted_incidents, status) VALUES (?, ?, ?, ?)";

	/**
	 * deletedIncidents lists the deleted folders, each followed by a comma. A failure is logged.
	 */
	public void insert(String serverIP, String lastExecuted, String deletedIncidents, boolean status) {
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
			statement.setString(1, serverIP);
			statement.setString(2, lastExecuted);
			statement.setString(3, deletedIncidents);
			statement.setBoolean(4, status);
			statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to insert the delete run of " + serverIP + ": " + ExceptionUtil.getDetails(e));
		}
	}
}
