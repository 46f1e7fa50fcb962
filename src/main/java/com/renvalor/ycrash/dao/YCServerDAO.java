/*
 * Reads every row of yc_server into a list of YCServerIP, one per server_ip value, in the order
 * the database returns them.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.delete.YCServerIP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The servers of a cloud deployment (yc_server, main database).
 */
public class YCServerDAO {

	private static final Logger s_logger = LogManager.getLogger(YCServerDAO.class);

	private static final String SELECT_ALL_SQL = "SELECT server_ip FROM yc_server";

	/**
	 * Empty when the lookup fails.
	 */
	public List<YCServerIP> selectAll() {
		// Created before the try so that rows read before a failure are still returned rather than
		// lost.
		List<YCServerIP> servers = new ArrayList<>();
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement statement = connection.prepareStatement(SELECT_ALL_SQL);
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				// Column 1 is server_ip, the only selected column; an SQL NULL becomes a
				// YCServerIP holding null.
				servers.add(new YCServerIP(resultSet.getString(1)));
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the servers: " + ExceptionUtil.getDetails(e));
		}
		return servers;
	}
}
