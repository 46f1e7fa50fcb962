/*
 * Loads every org's retention setting, parsing each delete_frequency JSON text with Gson into
 * AutoDeleteSettingsData and pairing it with the row's org_id.
 */
package com.renvalor.ycrash.dao.delete;

import com.google.gson.Gson;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;
import com.renvalor.ycrash.orchestrator.delete.AutoDeleteSettingsData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The orgs' incident retention settings (yc_admin_incident_delete, main database), each kept as
 * the JSON of auto-delete-settings.json.
 */
public class YCAdminIncidentDeleteDAO {

	private static final Logger s_logger = LogManager.getLogger(YCAdminIncidentDeleteDAO.class);

	private static final String SELECT_ALL_SQL = "SELECT org_id, delete_frequency FROM yc_admin_incident_delete";

	/**
	 * Empty when the lookup fails.
	 */
	public List<YCAdminIncidentDelete> selectAll() {
		// Filled row by row; if one row's JSON fails to parse, the loop stops there and only the
		// rows before it are returned.
		List<YCAdminIncidentDelete> settings = new ArrayList<>();
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement statement = connection.prepareStatement(SELECT_ALL_SQL);
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				// A NULL delete_frequency gives a null AutoDeleteSettingsData, since Gson returns
				// null for null input, so callers of getDeleteFrequency may see null.
				settings.add(new YCAdminIncidentDelete(resultSet.getInt(1),
						new Gson().fromJson(resultSet.getString(2), AutoDeleteSettingsData.class)));
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the orgs' delete settings: " + ExceptionUtil.getDetails(e));
		}
		return settings;
	}
}
