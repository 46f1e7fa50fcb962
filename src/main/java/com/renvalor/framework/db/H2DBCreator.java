/*
 * Sets up an embedded H2 database file kept under the upload directory, through one shared
 * instance built on first use. The constructor runs the inherited init(). initCredentials fills
 * static URL, user and password fields from h2-connector.xml, or from built-in defaults pointing
 * at dbFilePath() when that file does not load. Each create or alter method opens its own
 * connection through getConnection, runs one DDL statement guarded by IF NOT EXISTS, and logs any
 * failure instead of throwing it. alterYCIncidentsInfoTable needs yc_incidents_info to exist, so
 * createYCIncidentsInfoTable has to run before it.
 */
package com.renvalor.framework.db;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class H2DBCreator extends EnterpriseDBCreater {

  private static final Logger s_logger = LogManager.getLogger(H2DBCreator.class);

  private static final String DB_DRIVER = "org.h2.Driver";
  /**
   * Built once when the class loads, so a later change to the upload directory does not move the
   * database. With upload dir "/data/up" on Unix it starts "jdbc:h2:/data/up/database/yc-db;". The
   * identifier settings match framework.connector.H2DBCreator's, which opens the same file.
   * AUTO_SERVER lets several processes open the same file.
   */
  private static final String DB_URL = "jdbc:h2:" + dbFilePath() + ";DATABASE_TO_UPPER=false;CASE_INSENSITIVE_IDENTIFIERS=TRUE;AUTO_SERVER=TRUE";
  private static final String DB_USER = "username";
  private static final String DB_PASSWORD = "password";
  public static final String CONNECTOR_PROPERTIES_LOCATION = "h2-connector.xml";
  private static final String H2_URL = "H2_URL";
  private static final String H2_USER = "H2_USER";
  private static final String H2_PASSWORD = "H2_PASSWORD";
  /**
   * Static, so they outlive any one instance; an instance built after reset() overwrites them when
   * its credentials are loaded.
   */
  private static String dbURL;
  private static String dbUser;
  private static String dbPassword;
  /**
   * Volatile so the double-checked locking in getInstance never hands another thread a reference
   * to a partly constructed object.
   */
  private static volatile H2DBCreator h2DBCreator;

  /**
   * Private so the only way to get an instance is getInstance, which builds one at most once until
   * reset() is called.
   */
  private H2DBCreator() {
    init();
  }

  public static H2DBCreator getInstance() {
    // The first check skips the lock once the instance exists; the second, inside the lock, stops
    // two threads that both saw null from each building one.
    if (h2DBCreator == null) {
      synchronized (H2DBCreator.class) {
        if (h2DBCreator == null) {
          h2DBCreator = new H2DBCreator();
        }
      }
    }
    return h2DBCreator;
  }

  /**
   * Only drops the reference; the next getInstance call constructs a new object and runs init()
   * again, while the static credential fields keep their old values until then.
   */
  public static void reset() {
    h2DBCreator = null;
  }

  /**
   * Example: an upload dir of "/data/up/" already ends with the separator, so no extra one is
   * added and the result is "/data/up/database/yc-db".
   */
  public static String dbFilePath() {
    String uploadDirectory = FileUtil.getUploadDirAbsFilePath();
    // When the upload directory fails StringUtil.isValid, the path falls back to the working
    // directory, giving "./database/yc-db" on Unix.
    String uploadDir = StringUtil.isValid(uploadDirectory) ? uploadDirectory : ".";

    return new StringBuilder(uploadDir)
        .append(uploadDir.endsWith(File.separator) ? "" : File.separatorChar)
        .append("database")
        .append(File.separator)
        .append("yc-db")
        .toString();
  }

  @Override
  public void initCredentials() {
    Properties h2Properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
    // A null result from loading is treated as no config file, which selects the embedded defaults
    // in the else branch.
    if (h2Properties != null) {
      dbURL = String.valueOf(h2Properties.get(H2_URL));
      dbUser = String.valueOf(h2Properties.get(H2_USER));
      dbPassword = String.valueOf(h2Properties.get(H2_PASSWORD));
    } else {
      dbURL = DB_URL;
      dbUser = DB_USER;
      dbPassword = DB_PASSWORD;
    }
  }

  @Override
  public Connection getConnection() throws ClassNotFoundException, SQLException {
    // Loading the driver class registers it with DriverManager; if the H2 jar is absent this
    // throws ClassNotFoundException to the caller.
    Class.forName(DB_DRIVER);
    // Each call opens a new connection; the callers in this class close it through
    // try-with-resources.
    return DriverManager.getConnection(dbURL, dbUser, dbPassword);
  }

  @Override
  public void createLogErrorTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String createLogErrorTable =
          "CREATE TABLE IF NOT EXISTS log_error ("
              + "log_error_id INT AUTO_INCREMENT PRIMARY KEY, "
              + "org VARCHAR(255), "
              + "app VARCHAR(255), "
              + "log_file VARCHAR(255), "
              + "match_pattern VARCHAR(1250), "
              + "raw_log_line VARCHAR(1250), "
              + "occurred_at TIMESTAMP, "
              + "last_updated_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
              + ")";
      // IF NOT EXISTS makes a repeat call leave an existing table and its rows untouched.
      statement.executeUpdate(createLogErrorTable);
      s_logger.info("log_error table created successfully.");
    } catch (Exception e) {
      // The exception is only logged, so callers cannot tell from this method whether the table
      // exists.
      s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createYCIncidentsInfoTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      // The timestamp column is plain text while created_at is a real TIMESTAMP; both are later
      // combined in a unique constraint.
      String createYCIncidentInfoTable =
          "CREATE TABLE IF NOT EXISTS yc_incidents_info ("
              + "incident_id INT AUTO_INCREMENT PRIMARY KEY, "
              + "ou VARCHAR(255), "
              + "incident_year_month VARCHAR(255), "
              + "timestamp VARCHAR(255), "
              + "appname VARCHAR(1250), "
              + "hostname VARCHAR(1250), "
              + "tags VARCHAR(1250), "
              + "hide_incident BOOLEAN,"
              + "filepath VARCHAR(255),"
              + "summary VARCHAR(2550),"
              + "created_at TIMESTAMP,"
              + "timezone VARCHAR(255),"
              + "is_problematic_incident BOOLEAN"
              + ")";
      statement.executeUpdate(createYCIncidentInfoTable);
      s_logger.info("yc_incidents_info table created successfully.");
    } catch (Exception e) {
      s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createKeyValueTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String createKeyValueTable =
          "CREATE TABLE IF NOT EXISTS key_value ("
              + "id INT AUTO_INCREMENT PRIMARY KEY, "
              + "ou VARCHAR(255), "
              + "is_db_sync_with_fs BOOLEAN"
              + ")";
      statement.executeUpdate(createKeyValueTable);
      s_logger.info("key_value table created successfully.");
    } catch (Exception e) {
      s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void alterYCIncidentsInfoTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      // With the default URL, CASE_INSENSITIVE_IDENTIFIERS lets this upper-case name match the
      // lower-case table created above; if the table does not exist yet the statement fails and
      // the error is only logged.
      String alterTable =
          "ALTER TABLE YC_INCIDENTS_INFO "
              + "ADD CONSTRAINT IF NOT EXISTS UC_Timestamp_CreatedAt UNIQUE (timestamp, created_at)";
      statement.executeUpdate(alterTable);
      s_logger.info("Checked and altered YC_INCIDENTS_INFO table if needed successfully.");
    } catch (Exception e) {
      s_logger.error("Failed to alter YC_INCIDENTS_INFO table: " + ExceptionUtil.getDetails(e));
    }
  }

  /**
   * Returns 0 both for an empty table and for any failure, such as a missing table or an
   * unreachable database.
   */
  public int userRowCount() {
    int rowCount = 0;
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM \"user\"")) {
      if (resultSet.next()) {
        rowCount = resultSet.getInt(1);
      }
    } catch (Exception e) {
      s_logger.error("Failed to get row count: " + ExceptionUtil.getDetails(e));
    }
    return rowCount;
  }

  @Override
  public boolean isConfigPresent() {
    // Checks only that the file exists, not that it loads; initCredentials still falls back to
    // defaults if loading returns null.
    return FileUtil.exists(CONNECTOR_PROPERTIES_LOCATION);
  }
}
