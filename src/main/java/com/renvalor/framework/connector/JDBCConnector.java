package com.renvalor.framework.connector;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The shared connection pool of the main database (MariaDB / MySQL), used by the editions other
 * than enterprise. Its settings file has the keys of connector-postgres.xml. When the pool is
 * first built, the schema file is applied, so a fresh database works on start.
 */
public class JDBCConnector {

	private static final Logger s_logger = LogManager.getLogger(JDBCConnector.class);

	public static final String CONNECTOR_PROPERTIES_LOCATION = "connector.xml";
	public static final String SCHEMA_FILE = "schema-mysql.sql";

	private static volatile HikariDataSource dataSource = null;

	/**
	 * The caller closes the connection to give it back to the pool.
	 */
	public static Connection getConnection() throws SQLException {
		if (dataSource == null) {
			synchronized (JDBCConnector.class) {
				if (dataSource == null) {
					dataSource = buildDataSource();
				}
			}
		}
		return dataSource.getConnection();
	}

	/**
	 * The number that a COUNT query gives; failures are logged and count 0.
	 */
	public static int count(String sql, Object... params) {
		try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (Exception e) {
			s_logger.error("Failed to count: " + sql + ": " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}

	private static HikariDataSource buildDataSource() throws SQLException {
		Properties properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
		if (properties == null) {
			throw new SQLException("Main database settings " + CONNECTOR_PROPERTIES_LOCATION + " not found");
		}
		HikariConfig config = new HikariConfig();
		config.setPoolName("Main-Pool");
		config.setDriverClassName("org.mariadb.jdbc.Driver");
		config.setJdbcUrl(properties.getProperty(PostgresDBCreator.SQL_URL));
		config.setUsername(properties.getProperty(PostgresDBCreator.SQL_USER));
		config.setPassword(properties.getProperty(PostgresDBCreator.SQL_PASSWORD));
		config.setMaximumPoolSize(30);
		HikariDataSource pool = new HikariDataSource(config);
		try {
			applySchema(pool);
		} catch (SQLException e) {
			pool.close();
			throw e;
		}
		s_logger.info("Main database: initialized the connection pool.");
		return pool;
	}

	/**
	 * Every statement of the schema file is CREATE TABLE IF NOT EXISTS, so a database that has
	 * the tables is left as it is.
	 */
	private static void applySchema(HikariDataSource pool) throws SQLException {
		String schema = FileUtil.loadPropertiesBF(SCHEMA_FILE);
		if (schema == null) {
			throw new SQLException("Schema file " + SCHEMA_FILE + " not found");
		}
		try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : schema.split(";")) {
				if (StringUtil.isValid(sql)) {
					statement.execute(sql);
				}
			}
		}
	}
}
