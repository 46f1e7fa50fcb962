package com.renvalor.framework.connector;

import com.renvalor.dao.RoleDAO;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.RoleResidentDAO;
import com.renvalor.entity.Role;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostgresDBCreator extends EnterpriseDBCreater {
  /**
   * The anchored "^..." entries only classify a statement. The entries with capture groups pull
   * out the object names checked before executing.
   */
  public enum DBPattern {
    /**
     * Keywords here must be separated by exactly one space. The first word after ADD COLUMN is
     * taken as the column name, so "ADD COLUMN IF NOT EXISTS c" checks a column named "if".
     */
    ALTER_TABLE_ADD_COLUMN("ALTER TABLE [`\"]?(\\w+)[`\"]? ADD COLUMN [`\"]?(\\w+)[`\"]?"),

    ALTER_TABLE_ALTER_COLUMN(
        "ALTER TABLE [`\"]?(\\w+)[`\"]?\\s+ALTER COLUMN [`\"]?(\\w+)[`\"]?\\s+TYPE\\s+(\\w+)"),

    ALTER_TABLE_DROP_COLUMN("ALTER TABLE [`\"]?(\\w+)[`\"]? DROP COLUMN [`\"]?(\\w+)[`\"]?"),

    ALTER_TABLE_ALTER_COLUMN_DROP_NOT_NULL(
        "ALTER\\s+TABLE\\s+[`\"]?(\\w+)[`\"]?\\s+ALTER\\s+COLUMN\\s+[`\"]?(\\w+)[`\"]?\\s+DROP\\s+NOT\\s+NULL"),

    ALTER_TABLE("^\\s*alter\\s+table"),

    CREATE_TABLE("^\\s*create\\s+table"),

    CREATE_INDEX("^\\s*create\\s+index"),

    DROP_TABLE_PATTERN("^\\s*drop\\s+table"),

    ADD_COLUM_PATTERN("\\badd\\b"),

    DROP_COLUMN_PATTERN("\\bdrop\\b"),

    /**
     * With "CREATE TABLE IF NOT EXISTS t", this captures "IF". No table named "if" exists, so the
     * statement always runs and its own IF NOT EXISTS decides. A schema-qualified "public.t"
     * captures "public".
     */
    CREATE_TABLE_EXIST("CREATE TABLE [`\"]?(\\w+)[`\"]?"),

    /**
     * This matches only the plain "CREATE INDEX name ON table (cols)" form. "CREATE UNIQUE INDEX"
     * fails the detection pattern and goes to the generic executeUpdate path. "CREATE INDEX ...
     * USING ..." is detected but does not match here, so it is not run.
     */
    CREATE_INDEX_EXIST(
        "CREATE\\s+INDEX\\s+[`\"]?(\\w+)[`\"]?\\s+ON\\s+[`\"]?(\\w+)[`\"]?\\s*\\(([^\\)]+)\\)"),

    DROP_TABLE_EXIST("DROP TABLE [`\"]?(\\w+)[`\"]?"),

    CREATE_EXTENSION("^\\s*create\\s+extension"),

    CREATE_EXTENSION_EXIST("CREATE\\s+EXTENSION\\s+[`\"]?(\\w+)[`\"]?(?:\\s+CASCADE)?"),

    ADD_COMPRESSION_POLICY("add_compression_policy\\s*\\("),

    /**
     * This pattern is applied to the statement text itself. An add_compression_policy statement is
     * run only if it also contains config->>'hypertable_name' = '<name>', for example in a NOT
     * EXISTS guard. Otherwise addCompressionPolicy skips it without logging.
     */
    ADD_COMPRESSION_POLICY_EXIST("config->>'hypertable_name'\\s*=\\s*'([^']+)'"),

    CREATE_MATERIALIZED_VIEW("^\\s*create\\s+materialized\\s+view"),

    CREATE_MATERIALIZED_VIEW_EXIST("CREATE\\s+MATERIALIZED\\s+VIEW\\s+[`\"]?(\\w+)[`\"]?");

    private String pattern;

    DBPattern(String pattern) {
      this.pattern = pattern;
    }

    public String getPattern() {
      return pattern;
    }
  }

  private static final Logger s_logger = LogManager.getLogger(PostgresDBCreator.class);

  public static final String CONNECTOR_PROPERTIES_LOCATION = "connector-postgres.xml";
  public static final String SQL_URL = "JDBC_URL";
  public static final String SQL_USER = "JDBC_USER";
  public static final String SQL_PASSWORD = "JDBC_PASSWORD";
  public static final String DB_MANUALLY_CREATE = "createDBManually";
  public static final String DDL_POSTGRES_TXT = "ddl_postgres_ee.txt";
  public static final String DELIMITTER = ";";
  public static final String TRUE = "TRUE";

  private static String dbURL;
  private static String dbUser;
  private static String dbPassword;

  /**
   * The constructor runs the full DDL file. The first getInstance() call therefore performs schema
   * creation on the calling thread.
   */
  private PostgresDBCreator() {

    this.init();
    this.createDBThroughDDLFile();
  }

  public void createDBThroughDDLFile() {
    try {
      s_logger.info("Request came to createDBThroughDDLFile");
      // "true" in any case skips the automatic run. An empty or missing DDL file also skips it,
      // without logging.
      if (TRUE.equalsIgnoreCase(System.getProperty(DB_MANUALLY_CREATE))) {
        s_logger.info(
            "-DcreateDBManually is configured as true . So create DB automation process is skipping...");
        return;
      }
      String ddl = FileUtil.loadPropertiesBF(DDL_POSTGRES_TXT);
      if (StringUtil.isValid(ddl)) {
        s_logger.info(
            "-DcreateDBManually is configured other than true. so create DB automation process started");
        postgresDbCreate(ddl);
        s_logger.info("DB automation process finishes...");
      }
    } catch (Exception e) {
      s_logger.error(
          "Failed to create db in postgres:"
              + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  /**
   * This overload goes through getInstance(), so the first call on a fresh JVM runs the whole DDL
   * file before checking. Names are not lowercased here, unlike the private overload.
   */
  public static boolean columnExists(String table, String column) throws SQLException {
    String sql =
        "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'public' AND TABLE_NAME = ? AND COLUMN_NAME = ?";
    try (Connection con = PostgresDBCreator.getInstance().getConnection();
        PreparedStatement ps = con.prepareStatement(sql)) {
      ps.setString(1, table);
      ps.setString(2, column);
      ResultSet rs = ps.executeQuery();
      return rs.next() && rs.getInt(1) > 0;
    } catch (Exception e) {
      s_logger.error(
          "Failed in columnExists:"
              + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  /**
   * The patterns are compiled once and are case-insensitive, so DDL keywords may use any case.
   */
  public static final Pattern alterTablePattern =
      Pattern.compile(DBPattern.ALTER_TABLE.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern createTablePattern =
      Pattern.compile(DBPattern.CREATE_TABLE.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern createIndexPattern =
      Pattern.compile(DBPattern.CREATE_INDEX.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern dropTablePattern =
      Pattern.compile(DBPattern.DROP_TABLE_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern addPattern =
      Pattern.compile(DBPattern.ADD_COLUM_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern dropColumnPattern =
      Pattern.compile(DBPattern.DROP_COLUMN_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern alterTableDropColumn =
      Pattern.compile(DBPattern.ALTER_TABLE_DROP_COLUMN.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern alterTableColumn =
      Pattern.compile(DBPattern.ALTER_TABLE_ALTER_COLUMN.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern alterTableAlterColumnDropNotNull =
      Pattern.compile(
          DBPattern.ALTER_TABLE_ALTER_COLUMN_DROP_NOT_NULL.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern alterTableAddColumn =
      Pattern.compile(DBPattern.ALTER_TABLE_ADD_COLUMN.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern createTableExist =
      Pattern.compile(DBPattern.CREATE_TABLE_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern createIndexExist =
      Pattern.compile(DBPattern.CREATE_INDEX_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern dropTableExist =
      Pattern.compile(DBPattern.DROP_TABLE_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern createExtension =
      Pattern.compile(DBPattern.CREATE_EXTENSION.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern createExtensionExist =
      Pattern.compile(DBPattern.CREATE_EXTENSION_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern addCompressionPolicy =
      Pattern.compile(DBPattern.ADD_COMPRESSION_POLICY.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern addCompressionPolicyExist =
      Pattern.compile(
          DBPattern.ADD_COMPRESSION_POLICY_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern createMaterializedView =
      Pattern.compile(DBPattern.CREATE_MATERIALIZED_VIEW.getPattern(), Pattern.CASE_INSENSITIVE);

  public static final Pattern createMaterializedViewExist =
      Pattern.compile(
          DBPattern.CREATE_MATERIALIZED_VIEW_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

  /**
   * Splits the cleaned DDL on semicolons, except inside dollar-quoted bodies, so a function or DO
   * block stays one statement. Example: "DO $body$ BEGIN x; y; END $body$; INSERT ...;" gives two
   * statements, and each keeps its own trailing ';'.
   */
  public static List<String> splitSqlStatements(String sql) {
    List<String> statements = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean insideDollarBlock = false;
    String dollarTag = null;

    for (int i = 0; i < sql.length(); i++) {
      char ch = sql.charAt(i);

      // Detect start/end of $$ blocks
      if (ch == '$') {
        // A tag is '$', optional letters, digits or underscores, then '$'. So "$$" and "$body$"
        // both count. A lone '$' that is not followed by such a closing '$' is copied as an
        // ordinary character.
        Matcher matcher = Pattern.compile("\\$[A-Za-z0-9_]*\\$").matcher(sql.substring(i));
        if (matcher.lookingAt()) {
          String tag = matcher.group();
          if (!insideDollarBlock) {
            insideDollarBlock = true;
            dollarTag = tag;
          } else if (tag.equals(dollarTag)) {
            insideDollarBlock = false;
            dollarTag = null;
          }
          current.append(tag);
          // The loop's own i++ moves past the last tag character, so one is subtracted here.
          // Example: "$body$" is 6 characters, so i advances 5 here and 1 in the loop.
          i += tag.length() - 1; // skip characters of the tag
          continue;
        }
      }

      // Only dollar-quoted bodies are protected. A ';' inside a single-quoted literal, or after
      // "--", still ends the statement here.
      current.append(ch);

      // If we hit a semicolon outside a dollar block, split the statement
      if (ch == ';' && !insideDollarBlock) {
        String stmt = current.toString().trim();
        if (!stmt.isEmpty()) {
          statements.add(stmt);
        }
        current.setLength(0);
      }
    }

    // Add any leftover text
    String remaining = current.toString().trim();
    // Text after the last ';' is kept as a final statement even without a terminator.
    if (!remaining.isEmpty()) {
      statements.add(remaining);
    }

    return statements;
  }

  /**
   * All statements share one pooled connection and one Statement. A failing statement is caught in
   * its handler, so later statements still run. Only a failure to connect or to split stops the
   * whole run.
   */
  public void postgresDbCreate(String ddl) {
    try (Connection conn = getConnection();
        Statement statement = conn.createStatement()) {
      StringBuilder cleanedDdl = new StringBuilder();
      String[] lines = ddl.split("\n");

      for (String line : lines) {
        String trimmed = line.trim();
        // Comment lines in the DDL file must start with "##". Kept lines are trimmed and joined
        // with one space, so one statement may span several lines.
        if (!trimmed.startsWith("##") && !trimmed.isEmpty()) {
          cleanedDdl.append(trimmed).append(" ");
        }
      }
      System.out.println(cleanedDdl.toString());
      List<String> commands = splitSqlStatements(cleanedDdl.toString());

      System.out.println(commands.size());
      for (String command : commands) {
        String sqlCommand = command.trim();
        if (sqlCommand.isEmpty()) continue;

        // Statements from splitSqlStatements already end in ';', so this usually yields ";;". Only
        // unterminated trailing text gets its single terminator here.
        sqlCommand += DELIMITTER;

        // The branch order matters. The keyword patterns use find(), and "add" and "drop" are bare
        // words, so the first test that matches decides which handler runs.
        if (alterTablePattern.matcher(sqlCommand).find()) {
          // Any ALTER containing the word ADD lands here, including ADD CONSTRAINT. addColumn
          // executes only text that matches "ADD COLUMN <name>"; other ADD forms are logged
          // nowhere and not run.
          if (addPattern.matcher(sqlCommand).find()) {
            addColumn(conn, statement, sqlCommand, alterTableAddColumn);
          } else if (alterTableAlterColumnDropNotNull.matcher(sqlCommand).find()) {
            alterColumnDropNotNull(conn, statement, sqlCommand);
          } else if (alterTableColumn.matcher(sqlCommand).find()) {
            alterColumn(conn, statement, sqlCommand, PostgresDBCreator.alterTableColumn);
          } else if (dropColumnPattern.matcher(sqlCommand).find()) {
            dropColumn(conn, statement, sqlCommand, alterTableDropColumn);
          } else {
            try {
              statement.execute(sqlCommand);
              s_logger.info("Executed (unhandled ALTER): " + sqlCommand);
            } catch (Exception e) {
              s_logger.error("Failed while executing the sql command :" + sqlCommand);
            }
          }
        } else if (createExtension.matcher(sqlCommand).find()) {
          createExtension(conn, statement, sqlCommand, createExtensionExist);
        } else if (createTablePattern.matcher(sqlCommand).find()) {
          createTable(conn, statement, sqlCommand, createTableExist);
        } else if (createIndexPattern.matcher(sqlCommand).find()) {
          createIndex(conn, statement, sqlCommand, createIndexExist);
        } else if (dropTablePattern.matcher(sqlCommand).find()) {
          dropTable(conn, statement, sqlCommand, dropTableExist);
        } else if (addCompressionPolicy.matcher(sqlCommand).find()) {
          addCompressionPolicy(conn, statement, sqlCommand, addCompressionPolicyExist);
        } else if (createMaterializedView.matcher(sqlCommand).find()) {
          createMaterializedView(conn, statement, sqlCommand, createMaterializedViewExist);
        } else {
          try {
            int affectedRows = statement.executeUpdate(sqlCommand);
            s_logger.info("Executed: " + sqlCommand + " (Affected rows: " + affectedRows + ")");
          } catch (SQLException ex) {
            String msg = ex.getMessage().toLowerCase();
            // Duplicate-key errors are expected when seed INSERTs are replayed on a later start.
            // They are logged as skips rather than errors.
            if (msg.contains("duplicate") || msg.contains("unique constraint")) {
              s_logger.info("Skipping duplicate insert: " + sqlCommand);
            } else {
              s_logger.info("Error executing command: " + sqlCommand);
              s_logger.info("Reason: " + ex.getMessage());
            }
          }
        }
      }

    } catch (Exception e) {
      s_logger.error(
          "Failed to create the ddl tables: "
              + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  /**
   * If the name pattern does not match, nothing is executed and nothing is logged. The same holds
   * for every handler below.
   */
  private void createMaterializedView(
      Connection conn, Statement statement, String sqlCommand, Pattern createMaterializedViewExist) {
    try {

      Matcher matcher = createMaterializedViewExist.matcher(sqlCommand);

      if (matcher.find()) {
        String viewName = matcher.group(1);

        boolean shouldCreate =
            shouldMaterializedViewCreate(conn, viewName);

        if (shouldCreate) {
          statement.execute(sqlCommand);
          s_logger.info("Executed (CREATE MATERIALIZED VIEW): " + viewName);
        } else {
          s_logger.info("Skipped (Materialized View exists): " + viewName);
        }
      }
    } catch (Exception e) {
      s_logger.error(
          "Failed at createMaterializedView:"
              + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  private boolean shouldMaterializedViewCreate(Connection conn, String viewName) {
    return !materializedViewExists(conn, viewName);
  }

  private boolean materializedViewExists(Connection conn, String viewName) {
    try {
      String sql =
          "SELECT EXISTS ("
              + " SELECT 1 "
              + " FROM pg_matviews "
              + " WHERE matviewname = ?"
              + ")";

      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        // pg_matviews stores unquoted names folded to lower case, so the captured name is
        // lowercased before comparing. A view created with a quoted mixed-case name is never
        // found.
        ps.setString(1, viewName.toLowerCase());

        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() && rs.getBoolean(1);
        }
      }
    } catch (Exception e) {
      s_logger.error(
          "Failed in materializedViewExists:"
              + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return false;
  }

  private void addCompressionPolicy(
      Connection conn, Statement statement, String sqlCommand, Pattern addCompressionPolicyExist) {
    try {
      Matcher matcher = addCompressionPolicyExist.matcher(sqlCommand);

      if (matcher.find()) {
        String hypertableName = matcher.group(1);

        if (!compressionPolicyExists(conn, hypertableName)) {
          statement.execute(sqlCommand);
          s_logger.info("Executed (Compression Policy): " + hypertableName);
        } else {
          s_logger.info("Skipped (Compression Policy exists): " + hypertableName);
        }
      }
    } catch (Exception e) {
      s_logger.error(
          "Failed at addCompressionPolicy: "
              + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  /**
   * Checks TimescaleDB's job catalog for a compression job on the named hypertable. Any error,
   * including a missing catalog, yields false, so the policy statement is then attempted.
   */
  private static boolean compressionPolicyExists(Connection conn, String hypertableName)
      throws SQLException {
    try {
      String sql =
          "SELECT EXISTS ("
              + " SELECT 1 "
              + " FROM timescaledb_information.jobs "
              + " WHERE proc_name = 'policy_compression' "
              + " AND config->>'hypertable_name' = ?"
              + ")";

      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        ps.setString(1, hypertableName);

        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() && rs.getBoolean(1);
        }
      }

    } catch (Exception e) {
      s_logger.error(
          "Failed in compressionPolicyExists: "
              + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return false;
  }

  private void createExtension(
      Connection conn, Statement statement, String sqlCommand, Pattern createExtensionExist) {
    try {
      Matcher mCreate = createExtensionExist.matcher(sqlCommand);
      if (mCreate.find()) {
        String table = mCreate.group(1);
        Boolean isExtensionCreated = shouldExtensionCreated(conn, table);
        if (isExtensionCreated) {
          statement.execute(sqlCommand);
          s_logger.info("Executed (CREATE TABLE): " + table);
        } else {
          s_logger.info("Skipped (table exists): " + table);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed at createTable:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  /**
   * The DROP runs only when the table exists in the public schema. A failed lookup counts as
   * absent, so the drop is skipped.
   */
  public static void dropTable(
      Connection conn, Statement statement, String sqlCommand, Pattern dropTablePattern) {
    try {
      Matcher mCreate = dropTablePattern.matcher(sqlCommand);
      if (mCreate.find()) {
        String table = mCreate.group(1);
        Boolean isTablePresent = tableExists(conn, table);
        if (isTablePresent) {
          statement.execute(sqlCommand);
          s_logger.info("Executed (DROP TABLE): " + table);
        } else {
          s_logger.info("Skipped (drop table doesn't exists): " + table);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed at dropTable:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  /**
   * The DDL's index name and table name are both lowercased for the lookup. A quoted mixed-case
   * index is therefore recreated on every run.
   */
  public static void createIndex(
      Connection conn, Statement statement, String sqlCommand, Pattern createIndexExist)
      throws SQLException {
    try {
      Matcher index = createIndexExist.matcher(sqlCommand);
      if (index.find()) {
        String indexName = index.group(1);
        String tableName = index.group(2);
        Boolean isIndex = shouldIndexCreated(conn, indexName, tableName);
        if (isIndex) {
          statement.execute(sqlCommand);
          s_logger.info("Executed (CREATE INDEX): " + indexName);
        } else {
          s_logger.info("Skipped (index already exists): " + indexName);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed at createIndex:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  public static void createTable(
      Connection conn, Statement statement, String sqlCommand, Pattern createTableExist)
      throws SQLException {
    try {
      Matcher mCreate = createTableExist.matcher(sqlCommand);
      if (mCreate.find()) {
        String table = mCreate.group(1);
        Boolean isTableExecuted = shouldTableCreated(conn, table);
        if (isTableExecuted) {
          statement.execute(sqlCommand);
          s_logger.info("Executed (CREATE TABLE): " + table);
        } else {
          s_logger.info("Skipped (table exists): " + table);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed at createTable:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  public static void dropColumn(
      Connection conn, Statement statement, String sqlCommand, Pattern alterTableDropColumn)
      throws SQLException {
    try {
      Matcher mDrop = alterTableDropColumn.matcher(sqlCommand);
      if (mDrop.find()) {
        String table = mDrop.group(1);
        String column = mDrop.group(2);
        Boolean dropColumn = shouldColumnDropped(conn, table, column);
        if (dropColumn) {
          statement.execute(sqlCommand);
          s_logger.info("Executed (DROP COLUMN): " + table);
        } else {
          s_logger.info("Skipped (Drop column):" + table);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed at dropColumn:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  /**
   * Runs DROP NOT NULL only for an existing column that is still NOT NULL, so replaying the
   * statement on later starts is a no-op.
   */
  public static void alterColumnDropNotNull(
      Connection conn, Statement statement, String sqlCommand) {

    try {
      Matcher m = alterTableAlterColumnDropNotNull.matcher(sqlCommand);
      if (!m.find()) return;

      String table = m.group(1);
      String column = m.group(2);

      // Check column exists
      if (!columnExists(conn, table, column)) {
        s_logger.info(
            "Skipped (ALTER COLUMN DROP NOT NULL): column not found " + column + " in " + table);
        return;
      }

      // Check nullability
      if (isColumnNullable(conn, table, column)) {
        s_logger.info(
            "Skipped (ALTER COLUMN DROP NOT NULL): already nullable " + column + " in " + table);
        return;
      }

      statement.execute(sqlCommand);
      s_logger.info("Executed (ALTER COLUMN DROP NOT NULL): " + table + "." + column);

    } catch (Exception e) {
      s_logger.error(
          "Failed at alterColumnDropNotNull: "
              + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  /**
   * information_schema reports is_nullable as "YES" or "NO". A missing column reads as not
   * nullable, which is why the caller checks existence first.
   */
  private static boolean isColumnNullable(Connection conn, String tableName, String columnName)
      throws SQLException {

    String sql =
        "SELECT is_nullable "
            + "FROM information_schema.columns "
            + "WHERE table_schema = 'public' "
            + "AND table_name = ? "
            + "AND column_name = ?";

    try (PreparedStatement ps = conn.prepareStatement(sql)) {

      ps.setString(1, tableName.toLowerCase());
      ps.setString(2, columnName.toLowerCase());

      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return "YES".equalsIgnoreCase(rs.getString(1));
        }
      }
    }

    return false;
  }

  /**
   * The type check compares information_schema.data_type with the single word captured after TYPE.
   * Example: "TYPE BIGINT" on a bigint column is skipped. "TYPE VARCHAR(512)" captures "varchar",
   * which never equals "character varying", so it runs on every start.
   */
  public static void alterColumn(
      Connection conn, Statement statement, String sqlCommand, Pattern alterTableColumn)
      throws SQLException {
    try {
      Matcher mAlter = alterTableColumn.matcher(sqlCommand);
      if (mAlter.find()) {
        String table = mAlter.group(1);
        String column = mAlter.group(2);
        String targetType = mAlter.group(3);
        Boolean alterColumn = shouldColumnAltered(conn, table, column, targetType);
        s_logger.info("Alter query - " + table + ":" + column + ":" + targetType);
        if (alterColumn) {
          statement.execute(sqlCommand);
          s_logger.info("Executed (ALTER COLUMN): " + column);
        } else {
          s_logger.info(
              "Skipped (column already has type " + targetType + "): " + column + " in " + table);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed at alterColumn: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getDetails(e)));
    }
  }

  public static void addColumn(
    Connection conn, Statement statement, String sqlCommand, Pattern alterTableAddColumn)
    throws SQLException {
    try {
      Matcher mAdd = alterTableAddColumn.matcher(sqlCommand);
      if (mAdd.find()) {
        String table = mAdd.group(1);
        String column = mAdd.group(2);
        boolean isAltered = shouldColumnAdded(conn, table, column);
        if (isAltered) {
          statement.execute(sqlCommand);
          s_logger.info("Executed (ADD COLUMN): " + table);
        } else {
          s_logger.info("Skipped (column exists): " + column + " in " + table);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed at addColumn:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
  }

  /**
   * A column is dropped only when it is found. A failed lookup counts as not found, so the DROP is
   * skipped.
   */
  public static Boolean shouldColumnDropped(Connection conn, String table, String column)
      throws SQLException {
    try {
      if (columnExists(conn, table, column)) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed to drop the column:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  public static Boolean shouldColumnAltered(
      Connection conn, String table, String column, String targetType) throws SQLException {
    try {
      if (columnExists(conn, table, column)) {
        String currentType = getColumnDataType(conn, table, column);
        if (currentType != null && !currentType.equalsIgnoreCase(targetType)) {
          return Boolean.TRUE;
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed to alter the column:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  /**
   * The should* helpers return FALSE when the check throws. For add and create this rarely
   * happens, because the *Exists helpers already return false on error, which means "attempt it".
   */
  public static Boolean shouldColumnAdded(Connection conn, String table, String column)
      throws SQLException {
    try {
      if (!columnExists(conn, table, column)) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed to add the column: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  public static Boolean shouldTableCreated(Connection conn, String table) throws SQLException {
    try {
      if (!tableExists(conn, table)) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed in to create the table:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  public static Boolean shouldExtensionCreated(Connection conn, String table) throws SQLException {
    try {
      if (!extensionExists(conn, table)) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed in to create the table:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  public static Boolean shouldIndexCreated(Connection conn, String indexName, String tableName)
      throws SQLException {
    try {

      boolean exists = indexExists(conn, indexName, tableName);
      if (!exists) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed at shouldIndexCreated :" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  /**
   * An index counts as present only when both its name and its table match in the public schema.
   */
  private static boolean indexExists(Connection conn, String indexName, String tableName)
      throws SQLException {
    String sql =
        "SELECT EXISTS ("
            + "  SELECT 1 FROM pg_indexes "
            + "  WHERE schemaname = 'public' "
            + "  AND indexname = ? "
            + "  AND tablename = ?"
            + ")";
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, indexName.toLowerCase());
      ps.setString(2, tableName.toLowerCase());
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() && rs.getBoolean(1);
      }
    } catch (Exception e) {
      s_logger.error("Failed at indexExists:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  /**
   * Returns null when the column is missing or the lookup fails. shouldColumnAltered treats null
   * as "do not alter".
   */
  private static String getColumnDataType(Connection conn, String tableName, String columnName)
      throws SQLException {
    String sql =
        "SELECT data_type "
            + "FROM information_schema.columns "
            + "WHERE table_schema = 'public' "
            + "AND table_name = ? "
            + "AND column_name = ?";
    try {
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        ps.setString(1, tableName.toLowerCase());
        ps.setString(2, columnName.toLowerCase());
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            return rs.getString("data_type");
          }
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed to get the columntype:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return null;
  }

  /**
   * Only the public schema is checked. The name is lowercased to match PostgreSQL's folding of
   * unquoted identifiers.
   */
  private static boolean tableExists(Connection conn, String tableName) throws SQLException {
    try {
      String sql =
          "SELECT EXISTS ("
              + "   SELECT FROM information_schema.tables "
              + "   WHERE table_schema = 'public' "
              + "   AND table_name = ?"
              + ")";
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        ps.setString(1, tableName.toLowerCase());
        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() && rs.getBoolean(1);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed in tableExists:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  /**
   * Unlike the table checks, extensions are looked up in every schema.
   */
  private static boolean extensionExists(Connection conn, String extensionName) throws SQLException {
    try {
      String sql = "SELECT EXISTS (SELECT 1 FROM pg_extension WHERE extname = ?)";

      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        ps.setString(1, extensionName.toLowerCase());

        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() && rs.getBoolean(1);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed in extensionExists: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return false;
  }

  private static boolean columnExists(Connection conn, String tableName, String columnName)
      throws SQLException {
    try {
      String sql =
          "SELECT EXISTS ("
              + "   SELECT FROM information_schema.columns "
              + "   WHERE table_schema = 'public' "
              + "   AND table_name = ? "
              + "   AND column_name = ?"
              + ")";
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        ps.setString(1, tableName.toLowerCase());
        ps.setString(2, columnName.toLowerCase());
        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() && rs.getBoolean(1);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed in columnExists :" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
    }
    return Boolean.FALSE;
  }

  /**
   * The first call to getInstance() constructs this and, through the constructor, runs the DDL.
   */
  private static PostgresDBCreator postgresDbCreator = null;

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
   * Clears the instance and the cached config flag but leaves the pool open. The next
   * getInstance() reruns the DDL on the existing pool.
   */
  public static void reset() {
    postgresDbCreator = null;
    isPostGresConfigured = Boolean.FALSE;
  }

  public static Properties postgresConnector = null;

  @Override
  public void initCredentials() {
    postgresConnector = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
    if (postgresConnector != null) {
      // String.valueOf turns a missing key into the text "null", not a null reference.
      dbURL = String.valueOf(postgresConnector.get(SQL_URL));
      dbUser = String.valueOf(postgresConnector.get(SQL_USER));
      dbPassword = String.valueOf(postgresConnector.get(SQL_PASSWORD));
    }
  }

  /**
   * Once built, the pool is shared by every caller until closeDataSource.
   */
  private static volatile HikariDataSource postgresDBDataSource = null;

  @Override
  public Connection getConnection() throws SQLException{
    return initDataSource().getConnection();
  }

  /**
   * Credentials are read only when the pool is first built. Later changes to dbURL, dbUser or
   * dbPassword need closeDataSource() to take effect.
   */
  private static HikariDataSource initDataSource() {
    if (postgresDBDataSource == null) {
      synchronized (PostgresDBCreator.class) {
        if (postgresDBDataSource == null) {
          postgresDBDataSource = buildDataSource();
          s_logger.info("PostgreSQL: Initialized the connection pool - "+postgresDBDataSource.getPoolName());
        }
      }
    }
    return postgresDBDataSource;
  }

  private static volatile boolean monitorStarted = Boolean.FALSE;

  /**
   * Only the first call schedules the timer, and later calls return at once. The timer is a
   * daemon, so it does not keep the JVM alive, and it logs every 10000 ms starting immediately.
   */
  public static void startMonitoring(HikariDataSource dataSource) {
    synchronized (PostgresDBCreator.class) {
      if (monitorStarted) {
        return;
      }
      monitorStarted = true;
    }

    Timer timer = new Timer("PostgreSQL-HikariCP-Monitor", true);
    timer.scheduleAtFixedRate(
        new TimerTask() {
          @Override
          public void run() {
            try {
              HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();

              // The pool name is read from the static pool, while the counts come from the
              // argument. After closeDataSource the static field is null, and each tick prints the
              // error line instead.
              System.out.printf(
                  "PostgreSQL HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
                  postgresDBDataSource.getPoolName(),
                  poolBean.getTotalConnections(),
                  poolBean.getActiveConnections(),
                  poolBean.getIdleConnections(),
                  poolBean.getThreadsAwaitingConnection());
            } catch (Exception e) {
              System.err.println("Failed to log HikariCP metrics: " + e.getMessage());
            }
          }
        },
        0,
        10000);
  }

  private static HikariDataSource buildDataSource() {
    HikariConfig config = new HikariConfig();
    // A nanoTime suffix keeps pool names distinct when the pool is rebuilt. MBeans are registered
    // under the pool name, and a duplicate name would clash.
    config.setPoolName("PostgreSQL-Pool-" + System.nanoTime());
    config.setDriverClassName("org.postgresql.Driver");
    config.setJdbcUrl(dbURL);
    config.setUsername(dbUser);
    config.setPassword(dbPassword);
    // The pool holds at most 10 connections and keeps 5 idle. Idle ones are retired after 30 s,
    // and getConnection waits up to 10 s.
    config.setMaximumPoolSize(10);
    config.setMinimumIdle(5);
    config.setIdleTimeout(30000);
    config.setConnectionTimeout(10000);
    config.setMaxLifetime(1800000);
    // A warning is logged for any connection held longer than 5 s. The DDL run holds one
    // connection for its whole length, so a long run triggers it.
    config.setLeakDetectionThreshold(5000);
    config.setRegisterMbeans(Boolean.TRUE);

    return new HikariDataSource(config);
  }

  /**
   * After this, the next getConnection() builds a fresh pool with a new name.
   */
  public static void closeDataSource() {
    synchronized (PostgresDBCreator.class) {
      if (postgresDBDataSource != null) {
        postgresDBDataSource.close();
        postgresDBDataSource = null;
      }
    }
  }

  @Override
  public void createLogErrorTable() {}

  @Override
  public void createYCIncidentsInfoTable() {}

  @Override
  public void createKeyValueTable() {}

  @Override
  public void alterYCIncidentsInfoTable() {}

  /**
   * This reflects whatever initCredentials last loaded.
   */
  @Override
  public boolean isConfigPresent() {
    return (postgresConnector != null) ? Boolean.TRUE : Boolean.FALSE;
  }

  private static Boolean isPostGresConfigured;

  /**
   * The file is read once and the answer cached until reset().
   */
  public static boolean isPostGresConfigured() {
    if (isPostGresConfigured == null) {
      Properties properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
      isPostGresConfigured = (properties != null) ? Boolean.TRUE : Boolean.FALSE;
    }
    return isPostGresConfigured;
  }

  @Override
  public void createM3MetricsTables() {}

  @Override
  public void createUserTable() {}

  @Override
  public void createYCAnalysisLimitTable() {}

  @Override
  public void createOrgTable() {}

  @Override
  public void createUserOrgTable() {}

  @Override
  public void createLicenseeOrgTable() {}

  @Override
  public void createSeatLicenseTrackerTable() {}

  @Override
  public void createRole() {}

  /**
   * Adds user_org.role_id and fills it from is_org_admin, only on the run where the column is
   * first created. The existence query is not limited to one schema.
   */
  @Override
  public void updateUserOrg() {
    try (Connection connection = this.getConnection();
        Statement statement = connection.createStatement()) {
      String query =
          "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id' LIMIT 1";
      try (ResultSet rs = statement.executeQuery(query)) {
        if (rs.next()) {
          s_logger.info("Column 'role_id' already exists.");
        } else {
          String addRoleColumn = "ALTER TABLE user_org ADD COLUMN role_id INT";
          statement.executeUpdate(addRoleColumn);
          s_logger.info("role_id column added successfully.");
          // Each executeQuery on the shared Statement closes its previous ResultSet. rs is only
          // read before this point.
          String adminQuery = "SELECT * FROM role WHERE role = 'ADMIN'";
          String memberQuery = "SELECT * FROM role WHERE role = 'MEMBER'";
          int adminRoleId = 0;
          int memberRoleId = 0;
          try (ResultSet rs1 = statement.executeQuery(adminQuery)) {
            Role role1 = RoleResidentDAO.map(rs1);
            adminRoleId = (role1 != null) ? role1.getRoleId() : 2;
          }
          try (ResultSet rs2 = statement.executeQuery(memberQuery)) {
            Role role2 = RoleResidentDAO.map(rs2);
            memberRoleId = (role2 != null) ? role2.getRoleId() : 3;
          }
          // CASE sends false and NULL is_org_admin values alike to the member id.
          String insertRoleColumn =
              "UPDATE user_org SET role_id = CASE WHEN is_org_admin THEN "
                  + adminRoleId
                  + " ELSE "
                  + memberRoleId
                  + " END";
          statement.executeUpdate(insertRoleColumn);
          s_logger.info("Inserted value in role_id column successfully.");
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed to update user_org table in DB: " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void insertRoles() {
    try {
      List<Role> roles = RoleDAOFactory.getRoleDAO().selectAll();
      if (roles == null || roles.size() == 0) {
        s_logger.info("Inserting roles");
        RoleDAO dao = RoleDAOFactory.getRoleDAO();
        Role role = new Role();
        role.setRole(RoleEnum.MEMBER.name());
        dao.insert(role);
        role.setRole(RoleEnum.ADMIN.name());
        dao.insert(role);
        role.setRole(RoleEnum.SUPER_ADMIN.name());
        dao.insert(role);
        s_logger.info("Inserted roles");
      }
    } catch (Exception e) {
      s_logger.error("Failed to insert roles - " + ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void createIdpGroupMapperTable() {}

  @Override
  public void createIndex(String indexName, String query) {}

  @Override
  public void createAppLogMyPatternTable() {}

  @Override
  public void alterYCIncidentsInfoTableSummaryColumn() throws SQLException {}

  @Override
  public void alterYcApplogMyPatternTable() throws SQLException {}

  @Override
  public void updateOrg() {}

  @Override
  public void createConversationsTable() {}

  @Override
  public void createMessagesTable() {}

  @Override
  public void createDocumentTable() {}

  @Override
  public void ybConversationsTableUpdates() {}

  @Override
  public void ybMessagesTableUpdates() {}

  @Override
  public void updateYbDocumentTable() {}

  @Override
  public void createYbMessageReportMetaDataTable() {}

  @Override
  public void ybMessagesTableUpdatesForRCA() {}

  @Override
  public void createLLMUsageTable() throws SQLException {}

  @Override
  public void createLLMUsageIndex() throws SQLException {}
}
