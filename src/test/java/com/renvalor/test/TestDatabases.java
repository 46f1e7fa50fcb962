package com.renvalor.test;

import com.renvalor.framework.connector.EnterpriseDBCreater;
import com.renvalor.framework.connector.H2DBCreator;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.framework.db.MSSQLDBCreater;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.StorageConfigurations;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Points the program at a throw-away upload folder (target/test-upload, set as -DuploadDir) and
 * at the test servers on 127.0.0.1 (user and password renvalor), and resets the database creators
 * between tests. The embedded H2 database in that folder lasts for the whole test run, since the
 * H2 creators fix its path when they load.
 */
public final class TestDatabases {

	public static final Path UPLOAD_DIR = Paths.get("target", "test-upload").toAbsolutePath();
	public static final String MARIADB_URL = "jdbc:mariadb://127.0.0.1:3306/renvalor";
	public static final String POSTGRES_URL = "jdbc:postgresql://127.0.0.1:5432/";
	/** No MSSQL server runs here: H2 in MSSQLServer mode stands in for it. */
	public static final String MSSQL_URL = "jdbc:h2:mem:mssql;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
	public static final String USER = "renvalor";
	private static final String S3RVER_URL = "http://127.0.0.1:4568";
	private static final String S3RVER_BUCKET = "test-bucket";

	static {
		FileUtils.deleteQuietly(UPLOAD_DIR.toFile());
		UPLOAD_DIR.toFile().mkdirs();
		System.setProperty(FileUtil.UPLOAD_DIR, UPLOAD_DIR.toString());
	}

	private TestDatabases() {
	}

	/**
	 * The enterprise edition on embedded H2 and storage on the local disk: no connector files and
	 * no storage.xml, and every creator loads its settings again on its next use. Call it before
	 * and after each test that uses a database or the storage.
	 */
	public static void reset() throws Exception {
		System.setProperty(FileUtil.UPLOAD_DIR, UPLOAD_DIR.toString());
		for (String name : new String[] { JDBCConnector.CONNECTOR_PROPERTIES_LOCATION,
				PostgresDBCreator.CONNECTOR_PROPERTIES_LOCATION, MSSQLDBCreater.CONNECTOR_PROPERTIES_LOCATION, FileUtil.STORAGE_PROPERTIES }) {
			Files.deleteIfExists(UPLOAD_DIR.resolve(name));
		}
		S3ClientFactory.resetCredentials();
		System.clearProperty(AppOfferingEnum.APP_OFFERING);
		EnterpriseDBCreater.reset();
		H2DBCreator.reset();
		com.renvalor.framework.db.H2DBCreator.reset();
		PostgresDBCreator.reset();
		PostgresDBCreator.closeDataSource();
		PostgresDBCreator.postgresConnector = null;
		// MSSQLDBCreater has no reset of its own.
		for (String name : new String[] { "mssqlDBCreater", "isMSSQLConfigured" }) {
			Field field = MSSQLDBCreater.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * The main database (JDBCConnector) on MariaDB's renvalor database, in the FREE edition.
	 */
	public static void useMariaDB() throws Exception {
		System.setProperty(AppOfferingEnum.APP_OFFERING, AppOfferingEnum.FREE.name());
		writeConnector(JDBCConnector.CONNECTOR_PROPERTIES_LOCATION, "JDBC", MARIADB_URL);
	}

	/**
	 * Creates the PostgreSQL database and writes connector-postgres.xml for it.
	 */
	public static void usePostgres(String database) throws Exception {
		try (Connection connection = DriverManager.getConnection(POSTGRES_URL + "postgres", USER, USER)) {
			connection.createStatement().execute("CREATE DATABASE " + database);
		}
		writeConnector(PostgresDBCreator.CONNECTOR_PROPERTIES_LOCATION, "JDBC", POSTGRES_URL + database);
	}

	/**
	 * Closes PostgresDBCreator's pool and drops the database.
	 */
	public static void dropPostgres(String database) throws Exception {
		PostgresDBCreator.closeDataSource();
		try (Connection connection = DriverManager.getConnection(POSTGRES_URL + "postgres", USER, USER)) {
			connection.createStatement().execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
		}
	}

	/**
	 * mssql-connector.xml for MSSQL_URL.
	 */
	public static void useMSSQL() throws Exception {
		writeConnector(MSSQLDBCreater.CONNECTOR_PROPERTIES_LOCATION, "SQL", MSSQL_URL);
	}

	/** storage.xml for s3rver, whose keys are S3RVER / S3RVER. */
	public static void useS3rver() throws Exception {
		Properties properties = new Properties();
		properties.setProperty(StorageConfigurations.PROP_END_POINT_URL, S3RVER_URL);
		properties.setProperty(StorageConfigurations.PROP_BUCKET_NAME, S3RVER_BUCKET);
		properties.setProperty(StorageConfigurations.PROP_ACCESS_KEY, "S3RVER");
		properties.setProperty(StorageConfigurations.PROP_SECRET_KEY, "S3RVER");
		try (OutputStream out = Files.newOutputStream(UPLOAD_DIR.resolve(FileUtil.STORAGE_PROPERTIES))) {
			properties.storeToXML(out, null);
		}
		S3ClientFactory.resetCredentials();
	}

	/** Writes the settings file with the keys prefix_URL, prefix_USER and prefix_PASSWORD. */
	private static void writeConnector(String fileName, String prefix, String url) throws Exception {
		Properties properties = new Properties();
		properties.setProperty(prefix + "_URL", url);
		properties.setProperty(prefix + "_USER", USER);
		properties.setProperty(prefix + "_PASSWORD", USER);
		try (OutputStream out = Files.newOutputStream(UPLOAD_DIR.resolve(fileName))) {
			properties.storeToXML(out, null);
		}
	}
}
