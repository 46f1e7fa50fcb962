/*
 * Gives KeyValueDAO its connections from the MSSQLDBCreater singleton; insert and selectByOU each
 * close the connection they get when done.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.db.MSSQLDBCreater;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * KeyValueDAO on the enterprise edition's MSSQL database (mssql-connector.xml).
 */
public class KeyValueRemoteMSSQLDAO extends KeyValueDAO {

	@Override
	protected Connection getConnection() throws ClassNotFoundException, SQLException {
		return MSSQLDBCreater.getInstance().getConnection();
	}
}
