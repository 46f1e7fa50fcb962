package com.renvalor.ycrash.dao;

import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps, per OU, whether the database already holds every incident stored on the file system
 * (key_value.is_db_sync_with_fs). The subclasses give the database that KeyValueDAOFactory chooses.
 */
public abstract class KeyValueDAO {

	private static final Logger s_logger = LogManager.getLogger(KeyValueDAO.class);

	private static final String INSERT_SQL = "INSERT INTO key_value (ou, is_db_sync_with_fs) VALUES (?, ?)";
	private static final String SELECT_BY_OU_SQL = "SELECT is_db_sync_with_fs FROM key_value WHERE ou = ? ORDER BY id DESC";

	protected abstract Connection getConnection() throws ClassNotFoundException, SQLException;

	public void insert(String ou, boolean isDBSyncWithFS) {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
			statement.setString(1, ou);
			statement.setBoolean(2, isDBSyncWithFS);
			statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to insert key_value of " + ou + ": " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The value stored last for the OU; null when none is stored or the lookup fails.
	 */
	public Boolean selectByOU(String ou) {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement(SELECT_BY_OU_SQL)) {
			statement.setString(1, ou);
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? resultSet.getBoolean(1) : null;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select key_value of " + ou + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
