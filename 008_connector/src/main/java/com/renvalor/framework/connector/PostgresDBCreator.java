package com.renvalor.framework.connector;

import com.renvalor.dao.RoleDAO;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.RoleResidentDAO;
import com.renvalor.entity.Role;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.postgresql.Driver;

/**
 * Singleton that creates this application's PostgreSQL tables and hands out pooled connections.
 * The connection settings and the pool are static, so every instance shares them.
 */
public class PostgresDBCreator extends EnterpriseDBCreater {
  private static final Logger s_logger = LogManager.getLogger(PostgresDBCreator.class);

  public static final String CONNECTOR_PROPERTIES_LOCATION = "connector-postgres.xml";
  public static final String SQL_URL = "JDBC_URL";
  public static final String SQL_USER = "JDBC_USER";
  public static final String SQL_PASSWORD = "JDBC_PASSWORD";

  private static String dbURL;
  private static String dbUser;
  private static String dbPassword;

  private static PostgresDBCreator postgresDbCreator = null;

  private PostgresDBCreator() {
    init();
  }

  public static PostgresDBCreator getInstance() {
    if (postgresDbCreator == null) {
      synchronized (PostgresDBCreator.class) {
        if (postgresDbCreator == null) {
          postgresDbCreator = new PostgresDBCreator();
        }
      }
    }

    return postgresDbCreator;
  }

  /**
   * Setting the flag to false rather than null means isPostGresConfigured() keeps returning false
   * without rereading the file. The pool in postgresDBDataSource is not cleared, so the next
   * instance reuses it.
   */
  public static void reset() {
    postgresDbCreator = null;
    isPostGresConfigured = false;
  }

  public static Properties postgresConnector = null;

  @Override
  public void initCredentials() {
    // If the file cannot be loaded, the three credential fields keep whatever values they held
    // before. A missing key becomes the text "null" through String.valueOf, not a Java null.
    postgresConnector = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
    if (postgresConnector != null) {
      dbURL = String.valueOf(postgresConnector.get(SQL_URL));
      dbUser = String.valueOf(postgresConnector.get(SQL_USER));
      dbPassword = String.valueOf(postgresConnector.get(SQL_PASSWORD));
    }
  }

  private static HikariDataSource postgresDBDataSource = null;

  private static Boolean isPostGresConfigured;

  private static final String CHECK_PG_INDEX_QUERY =
      "SELECT COUNT(*) FROM pg_indexes WHERE indexname = ?";

  @Override
  public Connection getConnection() throws SQLException {
    // The first call builds the pool from dbURL, dbUser and dbPassword. initCredentials must have
    // run by then, because later credential changes do not reach a pool that already exists.
    postgresDBDataSource = initDataSource();
    return postgresDBDataSource.getConnection();
  }

  private static HikariDataSource initDataSource() {
    if (postgresDBDataSource != null) return postgresDBDataSource;
    return buildDataSource();
  }

  private static synchronized HikariDataSource buildDataSource() {
    HikariConfig config = new HikariConfig();
    config.setDriverClassName(Driver.class.getName());
    config.setJdbcUrl(dbURL);
    config.setUsername(dbUser);
    config.setPassword(dbPassword);

    // At most 50 connections are open at once. Idle ones are retired after 30 s. A caller waiting
    // 3 s with all 50 busy gets an SQLException from getConnection.
    config.setMaximumPoolSize(50);
    config.setIdleTimeout(30000);
    config.setConnectionTimeout(3000);

    postgresDBDataSource = new HikariDataSource(config);

    return postgresDBDataSource;
  }

  /**
   * Every create and alter method catches and logs its own failure, so the caller carries on
   * without knowing the table is missing. Each DDL statement uses IF NOT EXISTS or an existence
   * check, so the methods can be rerun on every start.
   */
  @Override
  public void createLogErrorTable() {
    try (
        Connection connection = getConnection();
        Statement statement = connection.createStatement()) {

      String createLogErrorPostgres =
          "CREATE TABLE IF NOT EXISTS log_error ("
              + "    log_error_id SERIAL PRIMARY KEY, "
              + "    org VARCHAR(255), "
              + "    app VARCHAR(255), "
              + "    log_file VARCHAR(255), "
              + "    match_pattern VARCHAR(1250), "
              + "    raw_log_line VARCHAR(1250), "
              + "    occurred_at TIMESTAMPTZ, "
              + "    last_updated_time TIMESTAMPTZ DEFAULT CURRENT_TIMESTAMP"
              + ");";
      statement.executeUpdate(createLogErrorPostgres);
      s_logger.info("log_error table created successfully in PostgreSQL");
    } catch (Exception e) {
      s_logger.error("Failed to create log_error table in PostgreSQL: " + ExceptionUtil.getBriefDetails(e));
    }
  }

  @Override
  public void createYCIncidentsInfoTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement(); ) {

      String createYCIncidentInfoTable =
          "CREATE TABLE IF NOT EXISTS yc_incidents_info ("
              + "incident_id SERIAL PRIMARY KEY, "
              + "ou VARCHAR(255), "
              + "incident_year_month VARCHAR(255), "
              + "timestamp VARCHAR(255), "
              + "appname VARCHAR(1250), "
              + "hostname VARCHAR(1250), "
              + "tags VARCHAR(1250), "
              + "hide_incident BOOLEAN, "
              + "filepath VARCHAR(255), "
              + "summary VARCHAR(2550), "
              + "created_at TIMESTAMPTZ, "
              + "timezone VARCHAR(255), "
              + "is_problematic_incident BOOLEAN)";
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
              + "    id SERIAL PRIMARY KEY, "
              + "    ou VARCHAR(255), "
              + "    is_db_sync_with_fs BOOLEAN"
              + ");";
      statement.executeUpdate(createKeyValueTable);
      s_logger.info("key_value table created successfully.");
    } catch (Exception e) {
      s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void alterYCIncidentsInfoTable() {
    // The ::regclass cast fails if yc_incidents_info does not exist yet, so
    // createYCIncidentsInfoTable must run first. Otherwise the failure is only logged.
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {

      // Check if the constraint already exists to avoid duplication
      String checkConstraint =
          "SELECT 1 FROM pg_constraint WHERE conname = 'uc_timestamp_createdat' AND conrelid = 'yc_incidents_info'::regclass";
      ResultSet resultSet = statement.executeQuery(checkConstraint);

      if (!resultSet.next()) {
        // Constraint does not exist, so we can safely add it
        String alterTable =
            "ALTER TABLE yc_incidents_info ADD CONSTRAINT uc_timestamp_createdat UNIQUE (timestamp, created_at)";
        // Adding the constraint fails if existing rows already repeat a (timestamp, created_at)
        // pair. In that case nothing is changed and the error is logged.
        statement.executeUpdate(alterTable);
        s_logger.info(
            "Constraint uc_timestamp_createdat added to yc_incidents_info table successfully.");
      } else {
        s_logger.info(
            "Constraint uc_timestamp_createdat already exists in yc_incidents_info table.");
      }
    } catch (Exception e) {
      s_logger.error("Failed to alter yc_incidents_info table: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public boolean isConfigPresent() {
    // This reflects only the last initCredentials call. isPostGresConfigured() reads the file on
    // its own.
    return postgresConnector != null ? true : false;
  }

  public static boolean isPostGresConfigured() {
    // The file is read once and the answer is cached until reset().
    if (isPostGresConfigured == null) {
      Properties properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
      isPostGresConfigured = properties != null ? true : false;
    }

    return isPostGresConfigured;
  }

  @Override
  public void createGCMetricsTables() {
    // All statements share one Statement object. The first failure skips everything after it,
    // including the indexes and the m3_action column. Rerunning is harmless because every step is
    // guarded by IF NOT EXISTS.
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      // SQL statement to create gc_metrics table
      String createGcMetricsTable =
          "CREATE TABLE IF NOT EXISTS gc_metrics ("
              + "id VARCHAR(255), "
              + "org VARCHAR(255), "
              + "host VARCHAR(255), "
              + "process_id INT, "
              + "app VARCHAR(255), "
              + "time_stamp TIMESTAMP, "
              + "timezone_id VARCHAR(255), "
              + "throughput FLOAT, "
              + "pause_time FLOAT, "
              + "object_creation_rate VARCHAR(255), "
              + "PRIMARY KEY (id, time_stamp))";

      statement.executeUpdate(createGcMetricsTable);
      s_logger.info("gc_metrics table created successfully.");

      // SQL statement to create m3_action table
      String createM3ActionMetricsTable =
          "CREATE TABLE IF NOT EXISTS m3_action ("
              + "id VARCHAR(255), "
              + "org VARCHAR(255), "
              + "host VARCHAR(255), "
              + "action VARCHAR(255), "
              + "time_stamp TIMESTAMP, "
              + "reasons TEXT, "
              + "is_discarded_action BOOLEAN, "
              + "discard_rule_match_string VARCHAR(255), "
              + "PRIMARY KEY (id, time_stamp))";

      statement.executeUpdate(createM3ActionMetricsTable);
      s_logger.info("m3_action table created successfully.");

      // SQL statement to create td_metrics table
      String createTdMetricsTable =
          "CREATE TABLE IF NOT EXISTS td_metrics ("
              + "id VARCHAR(255), "
              + "org VARCHAR(255), "
              + "host VARCHAR(255), "
              + "process_id INT, "
              + "app VARCHAR(255), "
              + "time_stamp TIMESTAMP, "
              + "timezone_id VARCHAR(255), "
              + "runnable INT, "
              + "timed_waiting INT, "
              + "waiting INT, "
              + "blocked_thread INT, "
              + "terminated INT, "
              + "in_native INT, "
              + "thread_blocked INT, "
              + "unable_determine INT, "
              + "PRIMARY KEY (id, time_stamp))";

      statement.executeUpdate(createTdMetricsTable);
      s_logger.info("td_metrics table created successfully.");

      // SQL statement to create top_metrics table
      String createTopMetricsTable =
          "CREATE TABLE IF NOT EXISTS top_metrics ("
              + "id VARCHAR(255), "
              + "org VARCHAR(255), "
              + "host VARCHAR(255), "
              + "process_id INT, "
              + "app VARCHAR(255), "
              + "time_stamp TIMESTAMP, "
              + "timezone_id VARCHAR(255), "
              + "os_type VARCHAR(255), "
              + "cpu FLOAT, "
              + "memory FLOAT, "
              + "PRIMARY KEY (id, time_stamp))";

      statement.executeUpdate(createTopMetricsTable);
      s_logger.info("top_metrics table created successfully.");

      String gcMetricsIndex =
          "CREATE INDEX IF NOT EXISTS idx_gc_metrics_id_timestamp ON gc_metrics(id, time_stamp)";
      String tdMetricsIndex =
          "CREATE INDEX IF NOT EXISTS idx_td_metrics_id_timestamp ON td_metrics(id, time_stamp)";
      String topMetricsIndex =
          "CREATE INDEX IF NOT EXISTS idx_top_metrics_id_timestamp ON top_metrics(id, time_stamp)";
      String m3ActionMetricsIndex =
          "CREATE INDEX IF NOT EXISTS idx_m3_action_id_timestamp ON m3_action(id, time_stamp)";

      // Add the `app` column if it doesn't already exist
      String alterM3ActionTable =
          "ALTER TABLE m3_action ADD COLUMN IF NOT EXISTS app VARCHAR(255)";

      statement.executeUpdate(gcMetricsIndex);
      statement.executeUpdate(tdMetricsIndex);
      statement.executeUpdate(topMetricsIndex);
      statement.executeUpdate(m3ActionMetricsIndex);
      statement.executeUpdate(alterM3ActionTable);
      s_logger.info("Metrics indices created successfully.");

    } catch (Exception e) {
      s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createUserTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String createUserTable =
          "CREATE TABLE IF NOT EXISTS user_ee ("
              + "    user_id SERIAL PRIMARY KEY, "
              + "    email VARCHAR(100), "
              + "    name VARCHAR(250), "
              + "    is_verified BOOLEAN NOT NULL DEFAULT TRUE, "
              + "    last_visited_org_id INT, "
              + "    default_org_id INT, "
              + "    last_updated TIMESTAMPTZ DEFAULT CURRENT_TIMESTAMP"
              + ");";
      statement.executeUpdate(createUserTable);
      s_logger.info("user_ee table created successfully.");
    } catch (Exception e) {
      s_logger.error("Failed to create user_ee table in DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createYCAnalysisLimitTable() {
    // This table references user_ee, so createUserTable must run before this method.
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String createYCAnalysisLimitTable =
          "CREATE TABLE IF NOT EXISTS yc_analysis_limit ("
              + "    yc_analysis_limit_id SERIAL PRIMARY KEY, "
              + "    user_id INT NOT NULL, "
              + "    ac_monthly_limit INT, "
              + "    ic_monthly_limit INT, "
              + "    last_updated TIMESTAMP DEFAULT NOW(), "
              + "    FOREIGN KEY (user_id) REFERENCES user_ee (user_id)"
              + ");";
      statement.executeUpdate(createYCAnalysisLimitTable);
      s_logger.info("yc_analysis_limit table created successfully.");
    } catch (Exception e) {
      s_logger.error(
          "Failed to create yc_analysis_limit table in DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createOrgTable() {
    // This table references yc_analysis_limit, so createYCAnalysisLimitTable must run first. The
    // tables that reference org (user_org, licensee_org, idp_group_mapper) must be created after
    // this one.
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String createOrgTable =
          "CREATE TABLE IF NOT EXISTS org ("
              + "    org_id SERIAL PRIMARY KEY, "
              + "    org_name VARCHAR(100) NOT NULL, "
              + "    yc_analysis_limit_id INT, "
              + "    is_idp_group BOOLEAN NOT NULL DEFAULT FALSE, "
              + "    created_by INT NOT NULL, "
              + "    last_updated TIMESTAMP DEFAULT NOW(), "
              + "    FOREIGN KEY (yc_analysis_limit_id) REFERENCES yc_analysis_limit (yc_analysis_limit_id)"
              + ");";
      statement.executeUpdate(createOrgTable);
      s_logger.info("org table created successfully.");
    } catch (Exception e) {
      s_logger.error("Failed to create org table in DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createUserOrgTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String createUserOrgTable =
          "CREATE TABLE IF NOT EXISTS user_org ("
              + "    user_org_id SERIAL PRIMARY KEY, "
              + "    user_id INT NOT NULL, "
              + "    org_id INT NOT NULL, "
              + "    is_org_admin BOOLEAN NOT NULL DEFAULT FALSE, "
              + "    invitation_status VARCHAR(30), "
              + "    last_updated TIMESTAMP DEFAULT NOW(), "
              + "    FOREIGN KEY (user_id) REFERENCES user_ee (user_id), "
              + "    FOREIGN KEY (org_id) REFERENCES org (org_id)"
              + ");";
      statement.executeUpdate(createUserOrgTable);
      s_logger.info("user_org table created successfully.");
    } catch (Exception e) {
      s_logger.error("Failed to create user_org table in DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createLicenseeOrgTable() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String createLicenseeOrgTable =
          "CREATE TABLE IF NOT EXISTS licensee_org ("
              + "    licensee_org_id SERIAL PRIMARY KEY, "
              + "    org_id INT NOT NULL, "
              + "    licensee_name VARCHAR(100) NOT NULL, "
              + "    last_updated TIMESTAMP DEFAULT NOW(), "
              + "    FOREIGN KEY (org_id) REFERENCES org (org_id)"
              + ");";
      statement.executeUpdate(createLicenseeOrgTable);
      s_logger.info("licensee_org table created successfully.");
    } catch (Exception e) {
      s_logger.error("Failed to create licensee_org table in DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createSeatLicenseTrackerTable() {
  }

  @Override
  public void createRole() {
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String createRoleTable =
          "CREATE TABLE IF NOT EXISTS role ("
              + "    role_id SERIAL PRIMARY KEY, "
              + "    role VARCHAR(30) NOT NULL "
              + ");";
      statement.executeUpdate(createRoleTable);
      s_logger.info("role table created successfully.");

    } catch (Exception e) {
      s_logger.error("Failed to create role table in DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void updateUserOrg() {
    // Adds role_id if it is missing, then sets it on every user_org row from is_org_admin. The
    // role table must already hold ADMIN and MEMBER rows, so createRole and insertRoles come
    // first.
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String query =
          "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id' "
              + "LIMIT 1";
      try (ResultSet rs = statement.executeQuery(query)) {
        if (rs.next()) {
          s_logger.info("Column 'role_id' already exists.");
        } else {
          String addRoleColumn = "ALTER TABLE user_org ADD COLUMN role_id INT";
          statement.executeUpdate(addRoleColumn);
          s_logger.info("role_id column added successfully.");
        }
      }

      String adminQuery = "SELECT * FROM role WHERE role = 'ADMIN'";
      String memberQuery = "SELECT * FROM role WHERE role = 'MEMBER'";

      // These stay 0 if the role lookup yields no id.
      int adminRoleId = 0;
      int memberRoleId = 0;
      // The same Statement is reused for several queries. Each ResultSet is closed before the next
      // query runs.
      try (ResultSet adminResultSet = statement.executeQuery(adminQuery)) {
        Role role = RoleResidentDAO.map(adminResultSet);
        adminRoleId = role.getRoleId();
      }

      try (ResultSet memberResultSet = statement.executeQuery(memberQuery)) {
        Role role = RoleResidentDAO.map(memberResultSet);
        memberRoleId = role.getRoleId();
      }

      // The whole table is rewritten on every run, which replaces any role_id set elsewhere with
      // the admin or member id. For example, with ADMIN id 2 and MEMBER id 1 the SQL becomes "...
      // CASE WHEN is_org_admin THEN 2 ELSE 1 END".
      String insertRoleColumn =
          "UPDATE user_org SET role_id = CASE WHEN is_org_admin THEN "
              + adminRoleId
              + " ELSE "
              + memberRoleId
              + " END";
      statement.executeUpdate(insertRoleColumn);
      s_logger.info("Inserted value in role_id column successfully.");

    } catch (Exception e) {
      s_logger.error("Failed to update user_org table in DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void insertRoles() {
    try {
      List<Role> initialRoles = RoleDAOFactory.getRoleDAO().selectAll();
      // Any existing row skips seeding entirely, so missing roles are not added to a partly filled
      // table.
      if (initialRoles != null && initialRoles.size() != 0) {
        return;
      }
      s_logger.info("Inserting roles");
      RoleDAO roleDao = RoleDAOFactory.getRoleDAO();
      // One Role object is reused, with only its name changed between the three inserts.
      Role role = new Role();
      role.setRole(RoleEnum.MEMBER.name());
      roleDao.insert(role);

      role.setRole(RoleEnum.ADMIN.name());
      roleDao.insert(role);

      role.setRole(RoleEnum.SUPER_ADMIN.name());
      roleDao.insert(role);

      s_logger.info("Inserted roles");
    } catch (Exception e) {
      s_logger.error("Failed to insert roles - " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createIdpGroupMapperTable() {
    // References both org and user_ee, so both tables must exist first.
    try (Connection connection = getConnection();
        Statement statement = connection.createStatement()) {
      String createIdpGroupMapperTable =
          "CREATE TABLE IF NOT EXISTS idp_group_mapper ("
              + "    idp_group_mapper_id SERIAL PRIMARY KEY, "
              + "    idp_group_name VARCHAR(100) NOT NULL, "
              + "    org_id INT NOT NULL, "
              + "    modified_by INT, "
              + "    modified_at TIMESTAMP DEFAULT NOW(), "
              + "    FOREIGN KEY (org_id) REFERENCES org (org_id),"
              + "    FOREIGN KEY (modified_by) REFERENCES user_ee (user_id)"
              + ");";
      statement.executeUpdate(createIdpGroupMapperTable);
      s_logger.info("idp_group_mapper table created successfully.");
    } catch (Exception e) {
      s_logger.error(
          "Failed to create idp_group_mapper table in DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createIndex(String indexName, String query) {
    try (Connection connection = getConnection()) {
      try (PreparedStatement pstmt = connection.prepareStatement(CHECK_PG_INDEX_QUERY)) {
        pstmt.setString(1, indexName);
        try (ResultSet rs = pstmt.executeQuery()) {
          // COUNT(*) always returns one row, so the else branch covers only an existing index.
          // pg_indexes is searched across all schemas, so an index with the same name in another
          // schema also suppresses creation.
          if (rs.next() && rs.getInt(1) == 0) {
            try (Statement stmt = connection.createStatement()) {
              stmt.execute(query);
              s_logger.info("Created index " + indexName + ".");
            }
          } else {
            s_logger.info("Index " + indexName + " already exists.");
          }
        }
      }
    } catch (Exception e) {
      s_logger.error(
          "Failed to create index " + indexName + " due to " + ExceptionUtil.getDetails(e));
    }
  }
}
