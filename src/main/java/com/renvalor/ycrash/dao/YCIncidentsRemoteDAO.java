/*
 * Points YCIncidentsDAO's insert and delete at the main database by returning a JDBCConnector
 * connection each time one is asked for.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * YCIncidentsDAO on the main database.
 */
public class YCIncidentsRemoteDAO extends YCIncidentsDAO {

	@Override
	protected Connection getConnection() throws SQLException {
		return JDBCConnector.getConnection();
	}
}
