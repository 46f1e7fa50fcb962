/*
 * Creates the same three tables and unique constraint as the H2 setup, but on Microsoft SQL
 * Server, through one shared instance built on first use. Connection details come only from
 * mssql-connector.xml; with no file, the credential fields stay null and each later connection
 * attempt fails, which the table methods catch and log. Each DDL statement is wrapped in a T-SQL
 * IF NOT EXISTS check against the system catalog, so repeat runs change nothing. isMSSQLConfigured
 * caches, once per process, whether the config file loads.
 */
package com.renvalor.framework.db;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MSSQLDBCreater extends EnterpriseDBCreater {

  private static final Logger s_logger = LogManager.getLogger(MSSQLDBCreater.class);

  public static final String CONNECTOR_PROPERTIES_LOCATION = "mssql-connector.xml";
  private static final String MSSQL_URL = "SQL_URL";
  private static final String MSSQL_USER = "SQL_USER";
  private static final String MSSQL_PASSWORD = "SQL_PASSWORD";
  /**
   * Instance fields, unlike the H2 class, so each constructed instance holds its own copy filled
   * during init().
   */
  private String dbURL;
  private String dbUser;
  private String dbPassword;
  /**
   * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
   */
  private static volatile MSSQLDBCreater mssqlDBCreater;
  /**
   * A Boolean rather than boolean so null can mean the check has not run yet.
   */
  private static Boolean isMSSQLConfigured;

  private MSSQLDBCreater() {
    init();
  }

  /**
   * The lock is taken only while the instance is still null; the inner check stops a second thread
   * from building another one.
   */
  public static MSSQLDBCreater getInstance() {
    if (mssqlDBCreater == null) {
      synchronized (MSSQLDBCreater.class) {
        if (mssqlDBCreater == null) {
          mssqlDBCreater = new MSSQLDBCreater();
        }
      }
    }
    return mssqlDBCreater;
  }

  @Override
  public void initCredentials() {
    Properties msSqlProperties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
    // There is no fallback branch: when loading returns null the three fields keep their previous
    // values, which are null on a new instance.
    if (msSqlProperties != null) {
      dbURL = String.valueOf(msSqlProperties.get(MSSQL_URL));
      dbUser = String.valueOf(msSqlProperties.get(MSSQL_USER));
      dbPassword = String.valueOf(msSqlProperties.get(MSSQL_PASSWORD));
    }
  }

  @Override
  public Connection getConnection() throws ClassNotFoundException, SQLException {
    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    // With a null URL, DriverManager throws SQLException, which the table methods catch and log.
    return DriverManager.getConnection(dbURL, dbUser, dbPassword);
  }

  @Override
  public void createLogErrorTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      // SQL Server lacks CREATE TABLE IF NOT EXISTS, so the batch looks the name up in sysobjects,
      // where xtype 'U' marks a user table, and creates it only when absent.
      String createLogErrorMSSql =
          "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='log_error' AND xtype='U') "
              + "BEGIN "
              + "CREATE TABLE log_error ("
              + "log_error_id INT IDENTITY(1,1) PRIMARY KEY, "
              + "org VARCHAR(255), "
              + "app VARCHAR(255), "
              + "log_file VARCHAR(255), "
              + "match_pattern VARCHAR(1250), "
              + "raw_log_line VARCHAR(1250), "
              + "occurred_at DATETIME, "
              + "last_updated_time DATETIME DEFAULT GETDATE()"
              + "); "
              + "END;";
      statement.executeUpdate(createLogErrorMSSql);
      s_logger.info("log_error table created successfully in microsoft sql server");
    } catch (Exception e) {
      // This method logs the brief exception details, while the other methods in this class log
      // the full details.
      s_logger.error(
          "Failed to create log_error table in microsoft sql server: "
              + ExceptionUtil.getBriefDetails(e));
    }
  }

  @Override
  public void createYCIncidentsInfoTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      // BIT stands in for H2's BOOLEAN and DATETIME for TIMESTAMP; the column set matches the H2
      // table.
      String createYCIncidentInfoTable =
          "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='yc_incidents_info' AND xtype='U') "
              + "BEGIN "
              + "CREATE TABLE yc_incidents_info ("
              + "    incident_id INT IDENTITY(1,1) PRIMARY KEY, "
              + "    ou VARCHAR(255), "
              + "    incident_year_month VARCHAR(255), "
              + "    timestamp VARCHAR(255), "
              + "    appname VARCHAR(1250), "
              + "    hostname VARCHAR(1250), "
              + "    tags VARCHAR(1250), "
              + "    hide_incident BIT, "
              + "    filepath VARCHAR(255), "
              + "    summary VARCHAR(2550), "
              + "    created_at DATETIME, "
              + "    timezone VARCHAR(255), "
              + "    is_problematic_incident BIT"
              + "); "
              + "END;";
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

      // Same existence check as the other tables; the batch ends without a semicolon after END,
      // which T-SQL accepts.
      String createKeyValueTable =
          "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='key_value' AND xtype='U') "
              + "BEGIN "
              + "CREATE TABLE key_value ("
              + "    id INT IDENTITY(1,1) PRIMARY KEY, "
              + "    ou VARCHAR(255), "
              + "    is_db_sync_with_fs BIT"
              + "); "
              + "END";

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
      // The lookup matches a unique constraint ('UQ') by name and by parent table, so a same-named
      // constraint on another table does not block this one; without the table the ALTER fails and
      // the error is logged.
      String alterTable =
          "IF NOT EXISTS ("
              + " SELECT *"
              + " FROM sys.objects"
              + " WHERE type = 'UQ'"
              + " AND name = 'UC_Timestamp_CreatedAt'"
              + " AND parent_object_id = OBJECT_ID('yc_incidents_info')"
              + ")"
              + " BEGIN"
              + " ALTER TABLE yc_incidents_info"
              + " ADD CONSTRAINT UC_Timestamp_CreatedAt UNIQUE (timestamp, created_at);"
              + " END";

      statement.executeUpdate(alterTable);
      s_logger.info("Altered yc_incidents_info table successfully.");
    } catch (Exception e) {
      s_logger.error("Failed to alter yc_incidents_info table: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public boolean isConfigPresent() {
    // Checked on every call, unlike isMSSQLConfigured, which keeps its first answer.
    return FileUtil.exists(CONNECTOR_PROPERTIES_LOCATION);
  }

  public static boolean isMSSQLConfigured() {
    // The result is computed on the first call only; a config file added or removed afterwards is
    // not noticed.
    if (isMSSQLConfigured == null) {
      Properties properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
      // Configured means the properties file loads to a non-null result, not that its values are
      // valid or that the server is reachable.
      isMSSQLConfigured = properties != null ? Boolean.TRUE : Boolean.FALSE;
    }
    return isMSSQLConfigured;
  }
}
