package com.renvalor.ycrash.dao;

import com.renvalor.framework.db.H2DBCreator;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * KeyValueDAO on the enterprise edition's embedded H2 database.
 */
public class KeyValueResidentDAO extends KeyValueDAO {

	@Override
	protected Connection getConnection() throws ClassNotFoundException, SQLException {
		return H2DBCreator.getInstance().getConnection();
	}
}
