/*
 * Sets up and upgrades a PostgreSQL schema from a DDL text file, and serves pooled connections to
 * the rest of the program. The private constructor calls init() and then createDBThroughDDLFile.
 * That method loads the file, drops "##" and blank lines, splits the text into statements that
 * respect dollar quoting, and sends each one through postgresDbCreate. postgresDbCreate picks a
 * handler by regex; the handler checks the catalogs (information_schema, pg_indexes, pg_extension,
 * pg_matviews, timescaledb jobs) and runs the statement only when it would change something. Every
 * connection comes from one static HikariCP pool that is built on first use, and a single daemon
 * timer prints pool counters. getInstance builds the singleton, then seeds roles and backfills
 * user_org.role_id. The remaining overrides either run fixed CREATE TABLE IF NOT EXISTS statements
 * or do nothing.
 */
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
import org.postgresql.util.PSQLException;

/**
 * Lazily created singleton: getInstance is the only way to construct one. The constructor runs the
 * whole DDL file, so the first getInstance call carries the cost of the schema pass and of role
 * seeding.
 */
public class PostgresDBCreator extends EnterpriseDBCreater {

    /**
     * Regex sources of two kinds. Classifiers are anchored with "^\s*" or look for bare keywords,
     * and only choose a branch in postgresDbCreate. Extractors have capture groups that pull out
     * table, column, index, extension or view names for the existence checks. Every entry is
     * compiled below with CASE_INSENSITIVE.
     */
    public enum DBPattern{

        /**
         * Group 1 is the table and group 2 the column. Each name may sit inside backticks or
         * double quotes, and the keywords must be separated by single spaces. "ALTER TABLE orders
         * ADD COLUMN note TEXT" gives orders and note.
         */
        ALTER_TABLE_ADD_COLUMN( "ALTER TABLE [`\"]?(\\w+)[`\"]? ADD COLUMN [`\"]?(\\w+)[`\"]?"),
        /**
         * Group 3 is only the first word after TYPE. "ALTER TABLE t ALTER COLUMN c TYPE bigint
         * USING c::bigint" gives t, c and bigint; "TYPE varchar(50)" gives varchar.
         */
        ALTER_TABLE_ALTER_COLUMN("ALTER TABLE [`\"]?(\\w+)[`\"]?\\s+ALTER COLUMN [`\"]?(\\w+)[`\"]?\\s+TYPE\\s+(\\w+)"),
        /**
         * An optional "IF EXISTS " is skipped, so "ALTER TABLE t DROP COLUMN IF EXISTS c" still
         * yields t and c as groups 1 and 2.
         */
        ALTER_TABLE_DROP_COLUMN("ALTER TABLE [`\"]?(\\w+)[`\"]? DROP COLUMN (?:IF EXISTS )?[`\"]?(\\w+)[`\"]?"),
        /**
         * Unlike the neighbouring entries, this one allows any whitespace between keywords. It is
         * tested before DROP_COLUMN_PATTERN, which matches only the words "drop column".
         */
        ALTER_TABLE_ALTER_COLUMN_DROP_NOT_NULL("ALTER\\s+TABLE\\s+[`\"]?(\\w+)[`\"]?\\s+ALTER\\s+COLUMN\\s+[`\"]?(\\w+)[`\"]?\\s+DROP\\s+NOT\\s+NULL"),
        /**
         * With find() this matches only when the statement starts with the words, after optional
         * leading whitespace. An ALTER TABLE nested inside a DO block therefore does not classify
         * the statement as an ALTER.
         */
        ALTER_TABLE("^\\s*alter\\s+table"),
        /**
         * Start-anchored like ALTER_TABLE. It does not match "CREATE UNLOGGED TABLE" or "CREATE
         * TEMP TABLE", which fall through to the generic executeUpdate path.
         */
        CREATE_TABLE("^\\s*create\\s+table"),
        CREATE_INDEX("^\\s*create\\s+index"),
        /**
         * Start-anchored. Only a statement that begins with DROP TABLE reaches dropTable.
         */
        DROP_TABLE_PATTERN("^\\s*drop\\s+table"),
        /**
         * Whole-word matches of ADD COLUMN and DROP COLUMN, so "address" or "dropped" inside a
         * statement, or ADD CONSTRAINT and DROP DEFAULT, do not count.
         */
        ADD_COLUM_PATTERN("\\badd\\s+column\\b"),
        DROP_COLUMN_PATTERN("\\bdrop\\s+column\\b"),
        /**
         * Group 1 is the first word after "CREATE TABLE ", optionally quoted, and it stops at any
         * non-word character. "CREATE TABLE orders (id INT)" gives orders.
         */
        CREATE_TABLE_EXIST("CREATE TABLE [`\"]?(\\w+)[`\"]?"),
        /**
         * "CREATE INDEX idx_o ON orders (created_at)" gives idx_o, orders and created_at; an IF NOT
         * EXISTS and a USING method are passed over. "CREATE UNIQUE INDEX" fails the CREATE_INDEX
         * classifier, so it takes the generic execute path instead.
         */
        CREATE_INDEX_EXIST("CREATE\\s+INDEX\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[`\"]?(\\w+)[`\"]?\\s+ON\\s+[`\"]?(\\w+)[`\"]?\\s*(?:USING\\s+\\w+\\s*)?\\(([^\\)]+)\\)"),
        /**
         * "DROP TABLE IF EXISTS audit_old" and "DROP TABLE audit_old" both give audit_old in group
         * 1.
         */
        DROP_TABLE_EXIST( "DROP TABLE (?:IF EXISTS )?[`\"]?(\\w+)[`\"]?"),
        /**
         * Start-anchored classifier. It routes the statement to the boolean-returning
         * createExtension, which can switch off TimescaleDB-dependent steps.
         */
        CREATE_EXTENSION("^\\s*create\\s+extension"),
        /**
         * Group 1 is the extension name, and a trailing CASCADE is allowed. "CREATE EXTENSION
         * timescaledb CASCADE" gives timescaledb.
         */
        CREATE_EXTENSION_EXIST ("CREATE\\s+EXTENSION\\s+[`\"]?(\\w+)[`\"]?(?:\\s+CASCADE)?"),
        /**
         * Not anchored, so it matches add_compression_policy( anywhere in a statement, for example
         * inside a SELECT or a DO block. Such a statement is handled as a compression-policy step
         * and is not executed as generic SQL.
         */
        ADD_COMPRESSION_POLICY("add_compression_policy\\s*\\("),
        /**
         * Pulls the hypertable name from literal text such as "config->>'hypertable_name' =
         * 'metrics'", which gives metrics. The statement itself must contain that text: when
         * find() fails, addCompressionPolicy runs nothing.
         */
        ADD_COMPRESSION_POLICY_EXIST ("config->>'hypertable_name'\\s*=\\s*'([^']+)'"),
        CREATE_MATERIALIZED_VIEW("^\\s*create\\s+materialized\\s+view"),
        /**
         * Group 1 is the view name. "CREATE MATERIALIZED VIEW daily_stats WITH (...) AS ..." gives
         * daily_stats.
         */
        CREATE_MATERIALIZED_VIEW_EXIST ("CREATE\\s+MATERIALIZED\\s+VIEW\\s+[`\"]?(\\w+)[`\"]?");

        private String pattern;

        DBPattern(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    private  static final Logger s_logger = LogManager.getLogger(PostgresDBCreator.class);
    /**
     * Classpath resource read through FileUtil.loadProperties. initCredentials reads it, and so
     * does isPostGresConfigured; a null result from either call means PostgreSQL is treated as not
     * configured.
     */
    public static final String CONNECTOR_PROPERTIES_LOCATION  = "connector-postgres.xml";
    /**
     * Key names inside the connector properties, read by initCredentials.
     */
    public final static String SQL_URL = "JDBC_URL";
    public final static String SQL_USER = "JDBC_USER";
    public final static String SQL_PASSWORD = "JDBC_PASSWORD";

    /**
     * System property name. Setting it to true, in any letter case, makes createDBThroughDDLFile
     * return before reading the DDL file.
     */
    public static final String DB_MANUALLY_CREATE  = "createDBManually";

    /**
     * DDL resource that FileUtil.loadPropertiesBF reads as one text block. Lines that start with
     * "##" are treated as comments by postgresDbCreate.
     */
    public static final String DDL_POSTGRES_TXT  = "ddl_postgres_ee.txt";

    public static final String DELIMITTER  = ";";

    public static final String TRUE  = "TRUE";

    /**
     * Set by initCredentials and read by buildDataSource, so they must hold values before the pool
     * is first built. If a key is missing, get returns null and String.valueOf turns it into the
     * four-letter text "null".
     */
    private static String dbURL = null;
    private static String dbUser = null;
    private static String dbPassword = null;

    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed instance
     * written by another thread.
     */
    private static volatile PostgresDBCreator postgresDbCreator=null;

    /**
     * Runs inside getInstance while it holds the class lock, so the DDL pass happens once for each
     * instance that is created. reset makes the next getInstance call build a new instance and run
     * it again.
     */
    private PostgresDBCreator(){
        init();
        createDBThroughDDLFile();
    }

    /**
     * Every exception is logged and swallowed, so the constructor always completes even when the
     * database is unreachable or the file is missing. The DDL is applied only when
     * StringUtil.isValid accepts the loaded text.
     */
    public void createDBThroughDDLFile(){
        try {
            s_logger.info("Request came to createDBThroughDDLFile");
            if(TRUE.equalsIgnoreCase(System.getProperty(DB_MANUALLY_CREATE))){
                s_logger.info("-DcreateDBManually is configured as true . So create DB automation process is skipping...");
                return;
            }
            String ddl  =  FileUtil.loadPropertiesBF(DDL_POSTGRES_TXT);
            if(StringUtil.isValid(ddl)){
                s_logger.info("-DcreateDBManually is configured other than true. so create DB automation process started");
                postgresDbCreate(ddl);
                s_logger.info("DB automation process finishes...");
            }
        }catch(Exception e){
            s_logger.error("Failed to create db in postgres:"+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * The names are lowercased because unquoted identifiers are stored folded to lowercase in
     * PostgreSQL, so "Orders"/"Note" finds orders.note. Only the public schema is searched.
     * COUNT(*) always returns one row, so rs.next() is true and the result depends on the count
     * alone.
     */
    public static boolean columnExists(Connection con, String table, String column) throws SQLException {
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS "
                + "WHERE TABLE_SCHEMA = 'public' "
                + "AND TABLE_NAME = ? "
                + "AND COLUMN_NAME = ?";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, table.toLowerCase());   // PostgreSQL stores lowercase by default
            ps.setString(2, column.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * This overload goes through getInstance(), so the first call on a fresh JVM runs the whole DDL
     * file before checking. Names are not lowercased here, unlike the Connection overload.
     */
    public static boolean columnExists(String table, String column) throws SQLException {
        String sql =
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'public' AND TABLE_NAME = ? AND COLUMN_NAME = ?";
        // Try-with-resources returns the pooled connection on every path. The ResultSet opened
        // below closes with ps, because closing a statement closes its current result set.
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
     * Compiled once when the class loads. Case-insensitive, so "Alter Table", "ALTER TABLE" and
     * "alter table" all classify the same way.
     */
    public static final Pattern alterTablePattern = Pattern.compile(DBPattern.ALTER_TABLE.getPattern(), Pattern.CASE_INSENSITIVE);
    public static final Pattern createTablePattern = Pattern.compile(DBPattern.CREATE_TABLE.getPattern(), Pattern.CASE_INSENSITIVE);

    public static final Pattern createIndexPattern = Pattern.compile(DBPattern.CREATE_INDEX.getPattern(), Pattern.CASE_INSENSITIVE);

    public static final Pattern dropTablePattern = Pattern.compile(DBPattern.DROP_TABLE_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);

    /**
     * Word boundaries keep "add columnar" and "address column" from matching. The ALTER branch
     * tests this before the DROP NOT NULL, TYPE and DROP COLUMN checks.
     */
    public static final Pattern addColumnPattern = Pattern.compile(DBPattern.ADD_COLUM_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);
    public static final Pattern dropColumnPattern = Pattern.compile(DBPattern.DROP_COLUMN_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);
    /**
     * Extractor passed to dropColumn. It pulls out the table and column that decide whether the
     * drop runs.
     */
    public static final Pattern alterTableDropColumn = Pattern.compile(DBPattern.ALTER_TABLE_DROP_COLUMN.getPattern(),Pattern.CASE_INSENSITIVE);
    public static final Pattern alterTableColumn= Pattern.compile(DBPattern.ALTER_TABLE_ALTER_COLUMN.getPattern(),Pattern.CASE_INSENSITIVE);

    public static final Pattern alterTableAlterColumnDropNotNull =Pattern.compile(
                    DBPattern.ALTER_TABLE_ALTER_COLUMN_DROP_NOT_NULL.getPattern(), Pattern.CASE_INSENSITIVE);

    /**
     * Extractor passed to addColumn. When it finds no match, the statement is not executed at all.
     */
    public static final Pattern alterTableAddColumn = Pattern.compile(DBPattern.ALTER_TABLE_ADD_COLUMN.getPattern(),Pattern.CASE_INSENSITIVE);

    /**
     * Extractor used by createTable for the pg catalog check.
     */
    public static final Pattern createTableExist = Pattern.compile(DBPattern.CREATE_TABLE_EXIST.getPattern(),Pattern.CASE_INSENSITIVE);

    /**
     * Extractor used by the static createIndex. Group 1 is the index name, group 2 the table and
     * group 3 the column list.
     */
    public static final Pattern createIndexExist = Pattern.compile(DBPattern.CREATE_INDEX_EXIST.getPattern(),Pattern.CASE_INSENSITIVE);



    public static final Pattern dropTableExist = Pattern.compile(DBPattern.DROP_TABLE_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);
    public static final Pattern createExtension = Pattern.compile(DBPattern.CREATE_EXTENSION.getPattern(), Pattern.CASE_INSENSITIVE);
    public static final Pattern createExtensionExist  = Pattern.compile(DBPattern.CREATE_EXTENSION_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

    /**
     * Classifier for any statement that calls add_compression_policy. Those statements run only
     * while TimescaleDB is considered available.
     */
    public static final Pattern addCompressionPolicy = Pattern.compile(DBPattern.ADD_COMPRESSION_POLICY.getPattern(), Pattern.CASE_INSENSITIVE);
    public static final Pattern addCompressionPolicyExist  = Pattern.compile(DBPattern.ADD_COMPRESSION_POLICY_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

    public static final Pattern createMaterializedView = Pattern.compile(DBPattern.CREATE_MATERIALIZED_VIEW.getPattern(), Pattern.CASE_INSENSITIVE);
    public static final Pattern createMaterializedViewExist  = Pattern.compile(DBPattern.CREATE_MATERIALIZED_VIEW_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

    /**
     * Splits on ';' except between a pair of matching dollar-quote tags. Each kept statement
     * retains its own ';'. "DO $$ BEGIN x; END $$; SELECT 1" gives "DO $$ BEGIN x; END $$;" and
     * "SELECT 1". Only dollar quotes suspend splitting: single-quoted literals and SQL comments
     * are not tracked, so a ';' inside them still splits.
     */
    public static List<String> splitSqlStatements(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();

        // Tracks one open block at a time. dollarTag holds the opening tag, for example "$body$",
        // and only an identical tag closes the block.
        boolean insideDollarBlock = false;
        String dollarTag = null;

        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);

            // Check for dollar-quote start/end
            Matcher matcher;
            // lookingAt anchors the tag regex at position i, so "$$" or "$fn$" starting here
            // matches, while a '$' followed by a digit and no second '$' does not, and that '$' is
            // appended as an ordinary character.
            if (c == '$' && (matcher = Pattern.compile("\\$[A-Za-z0-9_]*\\$").matcher(sql.substring(i))).lookingAt()) {
                String fullTag = matcher.group();

                // While a block is open, a different tag such as $a$ inside $$ … $$ is copied
                // through and leaves the block open.
                if (!insideDollarBlock) {
                    insideDollarBlock = true;
                    dollarTag = fullTag;
                } else if (fullTag.equals(dollarTag)) {
                    insideDollarBlock = false;
                    dollarTag = null;
                }

                current.append(fullTag);
                // Minus one because the for loop adds one: for "$$" at i=10, i becomes 11 and the
                // next character read is at 12.
                i += fullTag.length() - 1;
                continue;
            }

            current.append(c);

            // Split on ; only when not inside a dollar block
            if (c == ';' && !insideDollarBlock) {
                // Trimming and the empty check drop the empty pieces that ";;" or "; ;" would
                // otherwise produce.
                String stmt = current.toString().trim();
                if (!stmt.isEmpty()) {
                    statements.add(stmt);
                }
                current.setLength(0);
            }
        }

        // Append whatever is left
        String remaining = current.toString().trim();
        if (!remaining.isEmpty()) {
            statements.add(remaining);
        }

        return statements;
    }



    /**
     * Runs each statement on its own, so one failure is logged and the loop goes on to the next.
     * The pool's autoCommit default in HikariCP is on, so each statement commits separately and
     * earlier ones stay applied. SQLException is declared, but every error is caught and logged
     * inside.
     */
    public void postgresDbCreate(String ddl) throws SQLException {
        Connection conn = null;
        Statement statement = null;
        try {
            conn = getConnection();
            statement = conn.createStatement();
            StringBuilder cleanedDdl = new StringBuilder();
            // Trimmed lines are joined with single spaces, so a statement spread over several
            // lines becomes one line with single spaces at the joins, which the single-space
            // extractor patterns depend on. Runs of spaces within one line are not collapsed.
            for (String line : ddl.split("\n")) {
                String trimmed = line.trim();
                if (!trimmed.startsWith("##") && !trimmed.isEmpty()) {
                    cleanedDdl.append(trimmed).append(" ");
                }
            }
            List<String> commands = splitSqlStatements(cleanedDdl.toString());
            // The statement count goes to standard output, not to the logger.
            System.out.println(commands.size());
            // Starts true and changes only through createExtension, which returns false once the
            // server reports that the timescaledb extension is unavailable. Compression-policy and
            // materialized-view statements later in the file are then skipped, so the extension
            // statement has to come before them in the file.
            boolean timescaleDbAvailable = true;
            for (String command : commands) {
                String sqlCommand = command.trim();
                if (sqlCommand.isEmpty()) {
                    continue;
                }

                try {
                    // isValid waits up to 2 seconds. A connection that died between statements is
                    // replaced before the next statement, not after it fails.
                    if (conn == null || conn.isClosed() || !conn.isValid(2)) {
                        closeQuietly(statement);
                        closeQuietly(conn);
                        conn = getConnection();
                        statement = conn.createStatement();
                        s_logger.info("Created a new PostgreSQL connection.");
                    }

                    // Added to every statement, including those the splitter already ended with
                    // ';'.
                    sqlCommand = sqlCommand + ";";


                    // Order matters. An ALTER with ADD COLUMN goes to addColumn, which runs it only
                    // when the ADD COLUMN pattern matches; other ALTERs, such as ADD CONSTRAINT or
                    // DROP DEFAULT, are executed as they are. DROP NOT NULL and TYPE changes are
                    // tested before the DROP COLUMN check.
                    if (alterTablePattern.matcher(sqlCommand).find()) {
                        // Any ALTER containing the words ADD COLUMN goes to addColumn. For
                        // example, "ALTER TABLE t ADD COLUMN c INT" runs only when t.c does not
                        // exist yet.
                        if (addColumnPattern.matcher(sqlCommand).find()) {
                            addColumn(conn, statement, sqlCommand, alterTableAddColumn);
                        } else if (alterTableAlterColumnDropNotNull.matcher(sqlCommand).find()) {
                            alterColumnDropNotNull(conn, statement, sqlCommand);
                        } else if (alterTableColumn.matcher(sqlCommand).find()) {
                            if (!timescaleDbAvailable &&sqlCommand.contains("timescaledb.compress") ) {
                                s_logger.info("Time Scale DB Not configured skipping " + sqlCommand);
                            }
                            alterColumn(conn, statement, sqlCommand, alterTableColumn);
                        } else if (dropColumnPattern.matcher(sqlCommand).find()) {
                            dropColumn(conn, statement, sqlCommand, alterTableDropColumn);
                        } else {
                            // One retry on a fresh connection when the error is
                            // connection-related. If the retry fails too, the exception goes to
                            // the per-statement catch below, which logs it.
                            try {
                                statement.execute(sqlCommand);  // Handles other ALTER queries
                                s_logger.info("Executed (unhandled ALTER): " + sqlCommand);
                            } catch (SQLException e) {
                                if (isConnectionException(e)) {
                                    s_logger.warn("Connection lost while executing: " + sqlCommand + ". Reconnecting and retrying.");
                                    closeQuietly(statement);
                                    closeQuietly(conn);
                                    conn = getConnection();
                                    statement = conn.createStatement();
                                    statement.execute(sqlCommand);
                                } else {
                                    // Other errors, such as a syntax error, go to the
                                    // per-statement catch, which logs them and moves on.
                                    throw e;
                                }
                            }
                        }
                    } else if (createExtension.matcher(sqlCommand).find()) {
                        // The overload that opens its own Statement and returns the possibly
                        // updated TimescaleDB flag.
                        timescaleDbAvailable = createExtension(conn,sqlCommand,createExtensionExist,timescaleDbAvailable);
                    } else if (createTablePattern.matcher(sqlCommand).find()) {
                        createTable(conn, statement, sqlCommand, createTableExist);
                    } else if (createIndexPattern.matcher(sqlCommand).find()) {
                        createIndex(conn, statement, sqlCommand, createIndexExist);
                    } else if (dropTablePattern.matcher(sqlCommand).find()) {
                        dropTable(conn, statement, sqlCommand, dropTableExist);
                    } else if (addCompressionPolicy.matcher(sqlCommand).find()) {
                        if (!timescaleDbAvailable) {
                            s_logger.info("Skipping compression policy because TimescaleDB is not available: " + sqlCommand);
                            // continue skips this statement only, and the loop moves to the next
                            // command.
                            continue;
                        }
                        addCompressionPolicy(conn, statement, sqlCommand, addCompressionPolicyExist);
                    } else if (createMaterializedView.matcher(sqlCommand).find()) {
                        if (!timescaleDbAvailable) {
                            s_logger.info("Skipping createMaterializedView because TimescaleDB is not available: " + sqlCommand);
                            continue;
                        }
                        createMaterializedView(conn, statement, sqlCommand, createMaterializedViewExist);
                    } else {
                        // Covers everything the classifiers do not route, for example INSERT seed
                        // rows and CREATE UNIQUE INDEX.
                        try {
                            int affectedRows = statement.executeUpdate(sqlCommand); // Executes all other queries
                            s_logger.info("Executed: " + sqlCommand + " (Affected rows: " + affectedRows + ")");
                        } catch (SQLException ex) {
                            if (isConnectionException(ex)) {
                                s_logger.info("Connection lost while executing: " + sqlCommand + ". Reconnecting and retrying.");
                                closeQuietly(statement);
                                closeQuietly(conn);
                                conn = getConnection();
                                statement = conn.createStatement();
                                // One reconnect and retry. A second failure leaves this block and
                                // is logged by the per-statement catch.
                                int affectedRows = statement.executeUpdate(sqlCommand);
                                s_logger.info("Executed after reconnect: " + sqlCommand + " (Affected rows: " + affectedRows + ")");
                            } else {

                                String msg = ex.getMessage();
                                if (msg != null) {
                                    msg = msg.toLowerCase();
                                } else {
                                    msg = "";
                                }

                                // Re-running seed INSERTs against existing rows is expected. The
                                // match is on message text, so "duplicate key value violates
                                // unique constraint" is logged as a skip. Every other error is
                                // logged at info and the loop continues.
                                if (!msg.contains("duplicate") && !msg.contains("unique constraint")) {
                                    s_logger.info("Error executing command: " + sqlCommand);
                                    s_logger.info("Reason: " + ex.getMessage());
                                } else {
                                    s_logger.info("Skipping duplicate insert: " + sqlCommand);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // The statement that lost its connection is not retried here: the connection
                    // is replaced for the next statement and this statement stays unapplied. If
                    // reconnecting fails, the loop continues with the old, closed handles, and the
                    // validity check at the top of the next iteration tries again.
                    if (isConnectionException(e)) {
                        s_logger.warn("Database connection lost. Creating a new connection.");
                        closeQuietly(statement);
                        closeQuietly(conn);
                        try {
                            conn = getConnection();
                            statement = conn.createStatement();
                            s_logger.info("New PostgreSQL connection created.");
                        } catch (Exception reconnectException) {
                            s_logger.error("Failed to reconnect to PostgreSQL: " + ExceptionUtil.getBriefDetails(reconnectException));
                        }
                    }else{
                        s_logger.error("Failed to execute the "+ command + " " + ExceptionUtil.getBriefDetails(e));
                    }

                }
            }
        } catch (Exception e) {
            // Reached mainly when the first getConnection or createStatement fails, before any
            // statement runs.
            s_logger.error("Failed to create the ddl tables: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        } finally {
            closeQuietly(statement);
            closeQuietly(conn);
        }
    }

    /**
     * A null resource is ignored and close errors are swallowed, so cleanup never hides the
     * exception being handled.
     */
    private static void closeQuietly(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the cause chain. SQLState class "08" is the standard connection-exception class. As
     * soon as a SQLException with a non-null message is reached, the message test decides the
     * result: a state "42P01" error with message "relation x does not exist" returns false without
     * checking deeper causes.
     */
    private static boolean isConnectionException(Exception e) {
        String message;
        String sqlState;
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException) {
                SQLException sqlException = (SQLException) cause;
                sqlState = sqlException.getSQLState();
                message = sqlException.getMessage();
                if (sqlState != null && sqlState.startsWith("08")) {
                    return true;
                }
                if (message != null) {
                    String msg = message.toLowerCase();
                    return msg.contains("connection is closed")
                            || msg.contains("connection has been closed")
                            || msg.contains("connection reset")
                            || msg.contains("broken pipe")
                            || msg.contains("connection refused")
                            || msg.contains("terminating connection")
                            || msg.contains("could not send query")
                            || msg.contains("i/o error");
                }
            }
        }
        return false;
    }


    /**
     * The view is created only when pg_matviews has no view of that lowercase name. Any failure,
     * including a missing TimescaleDB function inside the view, is logged and not rethrown.
     */
    private void createMaterializedView(Connection conn, Statement statement, String sqlCommand, Pattern createMaterializedViewExist) {
        try{
            Matcher matcher = createMaterializedViewExist.matcher(sqlCommand);
            if (matcher.find()) {
                String viewName = matcher.group(1);
                boolean shouldCreate = shouldMaterializedViewCreate(conn, viewName);
                if (shouldCreate) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (CREATE MATERIALIZED VIEW): " + viewName);
                } else {
                    s_logger.info("Skipped (Materialized View exists): " + viewName);
                }
            }
        }catch (Exception e){
            s_logger.error("Failed at createMaterializedView:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    private boolean shouldMaterializedViewCreate(Connection conn, String viewName) throws SQLException {
        return !materializedViewExists(conn,viewName);
    }

    /**
     * pg_matviews is not filtered by schema, so a view of that name in any schema counts as
     * existing.
     */
    private boolean materializedViewExists(Connection conn, String viewName) throws SQLException {
        String sql = "SELECT EXISTS ( " +
                "SELECT 1  FROM pg_matviews  WHERE matviewname = ?)";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, viewName.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }


    /**
     * Runs the statement only when no policy_compression job is registered for the hypertable
     * named in its text. For example, a second pass over the same file finds the job and skips it.
     */
    private void addCompressionPolicy(Connection conn, Statement statement, String sqlCommand, Pattern addCompressionPolicyExist) {
        try{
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
        }catch (Exception e){
            s_logger.error("Failed at addCompressionPolicy: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }


    }

    /**
     * The hypertable name is compared as given, without lowercasing, unlike the other checks. If
     * the timescaledb_information schema is absent, the query throws and addCompressionPolicy logs
     * the error.
     */
    private static boolean compressionPolicyExists(Connection conn, String hypertableName) throws SQLException {
        String sql = "SELECT EXISTS ( " +
                "SELECT 1  FROM timescaledb_information.jobs  " +
                "WHERE proc_name = 'policy_compression'  " +
                "AND config->>'hypertable_name' = ?)";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, hypertableName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    /**
     * Returns the incoming flag unchanged unless the extension statement fails with the server's
     * 'extension "timescaledb" is not available' message, in which case it returns false.
     * PSQLException is caught before Exception because it is the narrower type. The statement runs
     * on a Statement opened and closed here.
     */
    private boolean createExtension(Connection conn, String sqlCommand, Pattern createExtensionExist,boolean timescaleDbAvailable) {
        try{
            Matcher matcher = createExtensionExist.matcher(sqlCommand);
            if (!matcher.find()) {
                return  timescaleDbAvailable;
            }
            String extension = matcher.group(1);
            if (shouldExtensionCreated(conn, extension)) {
                try (Statement statement = conn.createStatement()) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (CREATE EXTENSION): " + extension);
                }
            } else {
                s_logger.info("Skipped (extension exists): " + extension);
            }
            return timescaleDbAvailable;
        }catch (PSQLException e) {
            if (isTimescaleDBUnavailable(e, sqlCommand)) {
                s_logger.warn("TimescaleDB is not available. TimescaleDB dependent operations will be skipped.");
                return false;
            }
            s_logger.error("Failed at createExtension: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            return timescaleDbAvailable;
        }catch (Exception e){
            s_logger.error("Failed at createExtension: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            return timescaleDbAvailable;
        }
    }

    /**
     * Both conditions are required. A failure on CREATE EXTENSION postgis never switches off
     * TimescaleDB steps, and neither does an unrelated error on the timescaledb statement.
     */
    private boolean isTimescaleDBUnavailable(PSQLException e, String sqlCommand) {
        String message = e.getMessage();
        return sqlCommand != null
                && sqlCommand.toLowerCase().contains("timescaledb")
                && message != null
                && message.toLowerCase().contains("extension \"timescaledb\" is not available");
    }

    /**
     * Runs on the caller's Statement and does not report TimescaleDB availability. The boolean
     * overload above is the one postgresDbCreate uses.
     */
    private void createExtension(
            Connection conn, Statement statement, String sqlCommand, Pattern createExtensionExist) {
        try {
            Matcher mCreate = createExtensionExist.matcher(sqlCommand);
            if (mCreate.find()) {
                String extension = mCreate.group(1);
                if (shouldExtensionCreated(conn, extension)) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (CREATE TABLE): " + extension);
                } else {
                    s_logger.info("Skipped (table exists): " + extension);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed at createTable:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Runs the DROP only when the table exists in public, so dropping a table that is already gone
     * is logged as skipped rather than sent to the server.
     */
    public static void dropTable(Connection conn, Statement statement, String sqlCommand, Pattern dropTableExist) {
        try{
            Matcher mDrop = dropTableExist.matcher(sqlCommand);
            if (mDrop.find()) {
                String table = mDrop.group(1);
                Boolean isTablePresent = tableExists(conn,table);
                if(isTablePresent){
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (DROP TABLE): " + table);
                }else{
                    s_logger.info("Skipped (drop table doesn't exists): "  + table);
                }


            }
        }catch(Exception e){
            s_logger.error("Failed at dropTable:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }


    }


    /**
     * Checks pg_indexes by index name and table together, both lowercased, in public. An index of
     * that name on another table does not count as existing.
     */
    public static void createIndex(Connection conn, Statement statement, String sqlCommand, Pattern createIndexExist) throws SQLException {
        try{
            Matcher index = createIndexExist.matcher(sqlCommand);
            if(index.find()){
                String indexName = index.group(1);
                String tableName = index.group(2);
                if(shouldIndexCreated(conn,indexName,tableName)) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (CREATE INDEX): " + indexName);
                }else{
                    s_logger.info("Skipped (index already exists): " + indexName);
                }
            }
        }catch(Exception e){
            s_logger.error("Failed at createIndex:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }




    /**
     * Creates the table only when information_schema.tables has no public table of that lowercase
     * name. Errors are logged and never thrown to postgresDbCreate.
     */
    public static void createTable(Connection conn, Statement statement, String sqlCommand, Pattern createTableExist) throws SQLException {

        try{
            s_logger.info("Failed at createTable:" + sqlCommand);
            Matcher mCreate = createTableExist.matcher(sqlCommand);
            if (mCreate.find()) {
                String table = mCreate.group(1);
                if(shouldTableCreated(conn,table)) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (CREATE TABLE): " + table);
                }else{
                    s_logger.info("Skipped (table exists): " + table);
                }
            }
        }catch(Exception e){
            s_logger.error("Failed at createTable:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Runs the drop only when the column exists, so a repeated pass skips it.
     */
    public static void dropColumn(Connection conn, Statement statement, String sqlCommand, Pattern alterTableDropColumn) throws SQLException {
        try{
            Matcher mDrop = alterTableDropColumn.matcher(sqlCommand);
            if (mDrop.find()) {
                String table = mDrop.group(1);
                String column = mDrop.group(2);
                if(shouldColumnDropped(conn, table, column)) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (DROP COLUMN): " + table);
                }else{
                    s_logger.info("Skipped (Drop column):"+table);
                }
            }
        }catch(Exception e){
            s_logger.error("Failed at dropColumn:"+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Two guards in order. A column that does not exist is skipped, because the server would
     * reject the ALTER. A column whose is_nullable is already YES is skipped, so repeated passes
     * are no-ops.
     */
    public static void alterColumnDropNotNull(Connection conn, Statement statement, String sqlCommand) {
        try {
            Matcher m = alterTableAlterColumnDropNotNull.matcher(sqlCommand);
            if (!m.find()) return;

            String table = m.group(1);
            String column = m.group(2);

            if (!columnExists(conn, table, column)) {
                s_logger.info("Skipped (ALTER COLUMN DROP NOT NULL): column not found "
                        + column + " in " + table);
                return;
            }

            if (isColumnNullable(conn, table, column)) {
                s_logger.info("Skipped (ALTER COLUMN DROP NOT NULL): already nullable "
                        + column + " in " + table);
                return;
            }

            statement.execute(sqlCommand);
            s_logger.info("Executed (ALTER COLUMN DROP NOT NULL): " + table + "." + column);

        } catch (Exception e) {
            s_logger.error("Failed at alterColumnDropNotNull: " +
                    ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }


    /**
     * Returns true only for is_nullable "YES". When no row is found it returns false, which in
     * alterColumnDropNotNull cannot happen because the column was checked just before.
     */
    private static boolean isColumnNullable(Connection conn, String tableName, String columnName)
            throws SQLException {
        String sql = "SELECT is_nullable "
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
        return Boolean.FALSE;
    }


    /**
     * Runs the ALTER only when the column exists and its information_schema data_type differs from
     * the type word in the statement, ignoring case. For example, an integer column with "TYPE
     * bigint" runs, and "TYPE integer" is skipped. A type spelled differently from data_type, such
     * as varchar against character varying, does not count as equal.
     */
    public static void alterColumn(Connection conn, Statement statement, String sqlCommand, Pattern alterTableColumn) throws SQLException {
        try{
            Matcher mAlter = alterTableColumn.matcher(sqlCommand);
            if (mAlter.find()) {
                String table = mAlter.group(1);
                String column = mAlter.group(2);
                String targetType = mAlter.group(3);

                Boolean alterColumn = shouldColumnAltered(conn, table, column,targetType);

                s_logger.info("Alter query - "+ table +":"+column+":"+targetType);

                if(alterColumn) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (ALTER COLUMN): " + column);
                }else{
                    s_logger.info("Skipped (column already has type " + targetType + "): "
                            + column + " in " + table);
                }
            }
        }catch(Exception e){
            s_logger.error("Failed at alterColumn: "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getDetails(e)));        }
    }


    /**
     * Runs the statement only when the extracted column is missing. All errors are logged here and
     * none reaches postgresDbCreate, despite the throws clause.
     */
    public void addColumn(Connection conn, Statement statement, String sqlCommand, Pattern alterTableAddColumn) throws SQLException {
        try{
            Matcher mAdd = alterTableAddColumn.matcher(sqlCommand);
            if (mAdd.find()) {
                String table = mAdd.group(1);
                String column = mAdd.group(2);
                if(shouldColumnAdded(conn, table, column)) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (ADD COLUMN): " + table);
                }else{
                    s_logger.info("Skipped (column exists): " + column + " in " + table);
                }
            }
        }catch(Exception e){
            s_logger.error("Failed in addColumn : "+ ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Unlike addColumn, a failure that is not connection-related is rethrown to the caller. A
     * connection failure is retried once on a newly borrowed pooled connection.
     */
    public void addColumns(Connection conn, Statement statement, String sqlCommand, Pattern alterTableAddColumn) throws SQLException {
        try{
            s_logger.info("sql command add Column" + sqlCommand);
            Matcher mAdd = alterTableAddColumn.matcher(sqlCommand);
            if (mAdd.find()) {
                String table = mAdd.group(1);
                String column = mAdd.group(2);
                if(shouldColumnAdded(conn, table, column)) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (ADD COLUMN): " + table);
                }else{
                    s_logger.info("Skipped (column exists): " + column + " in " + table);
                }
            }
        }catch(Exception e){
            s_logger.error("Failed at addColumn:"+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            if (!isConnectionException(e)) {
                throw e;
            }
            s_logger.warn("Connection lost while executing: " + sqlCommand + ". Reconnecting and retrying.");
            closeQuietly(statement);
            closeQuietly(conn);
            conn = getConnection();
            statement = conn.createStatement();
            statement.execute(sqlCommand);
        }
    }


    public static Boolean shouldColumnDropped(Connection conn, String table, String column) throws SQLException {
        return columnExists(conn,table, column);
    }

    /**
     * False when the column is missing or when data_type could not be read (null). Otherwise true
     * only when the type names differ, ignoring case.
     */
    public static Boolean shouldColumnAltered(Connection conn, String table, String column,String targetType) throws SQLException {
        if(columnExists(conn,table, column)){
            String currentType = getColumnDataType(conn,table,column);
            return currentType!= null && !currentType.equalsIgnoreCase(targetType);
        }
        return Boolean.FALSE;
    }
    public static Boolean shouldColumnAdded(Connection conn, String table, String column) throws SQLException {
        return !columnExists(conn,table, column);
    }

    public static Boolean shouldTableCreated(Connection conn, String  table) throws SQLException {
        return !tableExists(conn,table);
    }

    public static Boolean shouldExtensionCreated(Connection conn, String  extensionName) throws SQLException {
        return !extensionExists(conn,extensionName);
    }
    public static Boolean shouldIndexCreated(Connection conn,String indexName,String tableName) throws SQLException {
        return !indexExists(conn, indexName, tableName);
    }
    /**
     * Scoped to the public schema. Both names are lowercased to match how PostgreSQL stores
     * unquoted identifiers.
     */
    private static boolean indexExists(Connection conn, String indexName, String tableName) throws SQLException {
        String sql = "SELECT EXISTS (" +
                "  SELECT 1 FROM pg_indexes " +
                "  WHERE schemaname = 'public' " +
                "  AND indexname = ? " +
                "  AND tablename = ?" +
                ")";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, indexName.toLowerCase());
            ps.setString(2, tableName.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }
    /**
     * Returns information_schema's data_type spelling, such as "integer" or "character varying",
     * or null when the table or column is not found.
     */
    private static String getColumnDataType(Connection conn, String tableName, String columnName) throws SQLException {
        String sql = "SELECT data_type "
                + "FROM information_schema.columns "
                + "WHERE table_schema = 'public' "
                + "AND table_name = ? "
                + "AND column_name = ?";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName.toLowerCase());
            ps.setString(2, columnName.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("data_type");
                }
            }
        }
        return null;
    }

    /**
     * Scoped to public and lowercased, so tableExists(conn, "Orders") finds orders.
     */
    private static boolean tableExists(Connection conn, String tableName) throws SQLException {
        String sql = "SELECT EXISTS ("
                + "   SELECT FROM information_schema.tables "
                + "   WHERE table_schema = 'public' "
                + "   AND table_name = ?"
                + ")";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName.toLowerCase()); // PostgreSQL stores lowercase by default
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    /**
     * pg_extension is database-wide, so the match is on the lowercased name alone.
     */
    private static boolean extensionExists(Connection conn, String extensionName) throws SQLException {
        String sql = "SELECT EXISTS (SELECT 1 FROM pg_extension WHERE extname = ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, extensionName.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }




    /**
     * Double-checked locking on the volatile field. The first caller runs the constructor's DDL
     * pass, then insertRoles and updateUserOrg, all under the class lock, and other first-time
     * callers wait on that lock.
     */
    public static PostgresDBCreator getInstance() {
        if (postgresDbCreator == null) {
            synchronized (PostgresDBCreator.class) {
                if (postgresDbCreator == null) {
                    postgresDbCreator = new PostgresDBCreator();
                    // createDB skips every step when PostgreSQL is configured, so the roles are
                    // seeded here, after the DDL run and once the instance is set for RoleDAO.
                    postgresDbCreator.insertRoles();
                    postgresDbCreator.updateUserOrg();
                }
            }
        }
        return postgresDbCreator;
    }

    /**
     * Clears the singleton and the cached configured flag, so the next getInstance reruns the DDL
     * file and the next isPostGresConfigured reloads the properties. The pool and the monitor flag
     * are left as they are; closeDataSource shuts the pool.
     */
    public static void reset(){
        postgresDbCreator = null;
        isPostGresConfigured=null;
    }

    /**
     * Null until initCredentials loads the connector file. isConfigPresent reports whether it is
     * set.
     */
    public static Properties postgresConnector = null;

    @Override
    public void initCredentials() {
        // Values are read only when the file loads. Otherwise the static credentials keep whatever
        // they held before.
        postgresConnector = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
        if(postgresConnector!=null){
            dbURL = String.valueOf(postgresConnector.get(SQL_URL));
            dbUser =String.valueOf(postgresConnector.get(SQL_USER));
            dbPassword =String.valueOf(postgresConnector.get(SQL_PASSWORD));
        }
    }

    /**
     * Shared by all instances and all threads. Volatile for the unlocked null and isClosed check
     * in initDataSource.
     */
    private static volatile HikariDataSource postgresDBDataSource = null;

    /**
     * Each call borrows a connection from the pool. The caller must close it to hand it back,
     * which the try-with-resources blocks in this class do.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return initDataSource().getConnection();
    }

    /**
     * Rebuilds the pool when it is null or closed, for example after closeDataSource.
     * startMonitoring is called on every rebuild, but it starts its timer only the first time.
     */
    private static HikariDataSource initDataSource() {
        if (postgresDBDataSource == null || postgresDBDataSource.isClosed()) {
            synchronized (PostgresDBCreator.class) {
                if (postgresDBDataSource == null || postgresDBDataSource.isClosed()) {
                    postgresDBDataSource = buildDataSource();
                    s_logger.info("PostgreSQL: Initialized the connection pool - " + postgresDBDataSource.getPoolName());
                    startMonitoring( postgresDBDataSource);
                }
            }
        }
        return postgresDBDataSource;
    }
    /**
     * Set once under the class lock. It is never cleared, so there is at most one monitor timer
     * per class load.
     */
    private static volatile boolean monitorStarted = Boolean.FALSE;
    /**
     * Null means not checked yet. Once set, it stays cached until reset.
     */
    private static Boolean isPostGresConfigured;

    /**
     * Matches the exact name in any schema, without lowercasing.
     */
    private static final String CHECK_PG_INDEX_QUERY =
            "SELECT COUNT(*) FROM pg_indexes WHERE indexname = ?";

    /**
     * The flag is tested and set under the lock, so two concurrent callers cannot both start a
     * timer. The timer thread is a daemon, so it does not keep the JVM alive. It runs immediately
     * and then every 10000 ms. The counts come from the data source passed to the first call.
     */
    public static void startMonitoring( HikariDataSource dataSource) {
        synchronized (PostgresDBCreator.class) {
            if (monitorStarted) {
                return;
            }
            monitorStarted = Boolean.TRUE;
        }
        Timer timer = new Timer("PostgreSQL-HikariCP-Monitor", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
                    System.out.printf(
                            "PostgreSQL HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
                            postgresDBDataSource.getPoolName(),
                            poolBean.getTotalConnections(),
                            poolBean.getActiveConnections(),
                            poolBean.getIdleConnections(),
                            poolBean.getThreadsAwaitingConnection()
                    );
                } catch (Exception e) {
                    System.err.println("Failed to log HikariCP metrics: " + e.getMessage());
                }
            }
        }, 0, 10000);
    }

    /**
     * Limits: at most 30 connections, 5 kept idle, 10 s to wait for a connection, idle ones
     * retired after 10 min, keepalive every 5 min, none older than 30 min, and a leak warning when
     * one is held over 5 s. The nanoTime suffix gives each rebuilt pool a distinct name, so its
     * registered MBeans do not clash with an earlier pool's.
     */
    private static HikariDataSource buildDataSource() {
        HikariConfig config = new HikariConfig();
        config.setPoolName("PostgreSQL-Pool-" + System.nanoTime());
        config.setDriverClassName("org.postgresql.Driver");
        config.setJdbcUrl(dbURL);
        config.setUsername(dbUser);
        config.setPassword(dbPassword);

        config.setMaximumPoolSize(30);
        config.setMinimumIdle(5);
        config.setConnectionTimeout(10000);
        config.setIdleTimeout(600000);
        config.setKeepaliveTime(300000);
        config.setMaxLifetime(1800000);
        config.setLeakDetectionThreshold(5000);
        config.setRegisterMbeans(Boolean.TRUE);

        return new HikariDataSource(config);
    }

    /**
     * The field is cleared in finally, so even if close throws, the next getConnection builds a
     * fresh pool instead of reusing this one.
     */
    public static void closeDataSource() {
        synchronized (PostgresDBCreator.class) {
            if (postgresDBDataSource != null) {
                try {
                    if (!postgresDBDataSource.isClosed()) {
                        s_logger.info("Closing PostgreSQL connection pool: " + postgresDBDataSource.getPoolName());
                        postgresDBDataSource.close();
                    }
                } finally {
                    postgresDBDataSource = null;
                }
            }
        }
    }


    /**
     * IF NOT EXISTS makes repeated calls no-ops, and errors are only logged. Each of these create
     * methods borrows and returns its own pooled connection.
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

    /**
     * No foreign keys, so it can be created in any order relative to the other tables.
     */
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

    /**
     * The ::regclass cast throws when yc_incidents_info does not exist, so this must run after the
     * table is created. That error is logged here.
     */
    @Override
    public void alterYCIncidentsInfoTable() {
        try (Connection connection = getConnection();
                Statement statement = connection.createStatement()) {

            // Check if the constraint already exists to avoid duplication
            String checkConstraint =
                    "SELECT 1 FROM pg_constraint WHERE conname = 'uc_timestamp_createdat' AND conrelid = 'yc_incidents_info'::regclass";
            ResultSet resultSet = statement.executeQuery(checkConstraint);

            // No row means the constraint is absent. The ALTER then runs on the same Statement,
            // which closes this ResultSet.
            if (!resultSet.next()) {
                // Constraint does not exist, so we can safely add it
                String alterTable =
                        "ALTER TABLE yc_incidents_info ADD CONSTRAINT uc_timestamp_createdat UNIQUE (timestamp, created_at)";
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


    /**
     * Reflects only the last initCredentials call: true once the connector file has loaded.
     */
    @Override
    public boolean isConfigPresent() {
        return postgresConnector != null ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Loads the connector file once and caches the outcome, so later changes to the file are not
     * seen until reset.
     */
    public static boolean isPostGresConfigured() {
        if (isPostGresConfigured==null) {
            Properties properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
            isPostGresConfigured = properties != null ? Boolean.TRUE : Boolean.FALSE;
        }
        return isPostGresConfigured;
    }


    @Override
    public void createM3MetricsTables() {
        // HandLed with ddl files
    }

    /**
     * All steps share one Statement in a fixed order: four tables, four indexes, then the app
     * column. The first failure stops the remaining steps, and the ones already done stay applied.
     */
    public void createGCMetricsTables() {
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

    /**
     * Must exist before yc_analysis_limit, user_org and idp_group_mapper, whose foreign keys
     * reference user_ee(user_id).
     */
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

    /**
     * References user_ee, and org references this table, so creation order is user_ee, then
     * yc_analysis_limit, then org.
     */
    @Override
    public void createYCAnalysisLimitTable() {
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

    /**
     * Depends on yc_analysis_limit existing. user_org, licensee_org and idp_group_mapper depend on
     * org.
     */
    @Override
    public void createOrgTable() {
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

    /**
     * Needs both user_ee and org to exist before it can be created.
     */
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
        // HandLed with ddl files
    }

    /**
     * Only creates the table; insertRoles fills it.
     */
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

    /**
     * Runs only while user_org has no role_id column, so the backfill happens once. The column
     * lookup is not filtered by schema. If user_org itself is missing, the ALTER fails and the
     * failure is logged.
     */
    @Override
    public void updateUserOrg() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String query = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS "
                    + "WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id' LIMIT 1";
            try (ResultSet rs = statement.executeQuery(query)) {
                if (rs.next()) {
                    s_logger.info("Column 'role_id' already exists.");
                } else {
                    String addRoleColumn = "ALTER TABLE user_org ADD COLUMN role_id INT";
                    statement.executeUpdate(addRoleColumn);
                    s_logger.info("role_id column added successfully.");
                    String adminQuery = "SELECT * FROM role WHERE role = 'ADMIN'";
                    String memberQuery = "SELECT * FROM role WHERE role = 'MEMBER'";
                    int adminRoleId = 0;
                    int memberRoleId = 0;

                    // The role ids are read from the role table by name. When RoleResidentDAO.map
                    // yields null, the fixed values 2 and 3 are used instead.
                    try (ResultSet rs1 = statement.executeQuery(adminQuery)) {
                        Role role1 = RoleResidentDAO.map(rs1);
                        adminRoleId = role1 != null ? role1.getRoleId() : 2;
                    }
                    try (ResultSet rs2 = statement.executeQuery(memberQuery)) {
                        Role role2 = RoleResidentDAO.map(rs2);
                        memberRoleId = role2 != null ? role2.getRoleId() : 3;
                    }
                    // The ids are ints concatenated into the SQL. With adminRoleId 2 and
                    // memberRoleId 1, each admin row gets 2 and every other row gets 1.
                    String insertRoleColumn = "UPDATE user_org SET role_id = CASE WHEN is_org_admin THEN "
                            + adminRoleId + " ELSE " + memberRoleId + " END";
                    statement.executeUpdate(insertRoleColumn);
                    s_logger.info("Inserted value in role_id column successfully.");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to update user_org table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Seeds the three roles only when selectAll returns null or an empty list, so a partly filled
     * table is left as it is. One Role object is reused; its name changes before each insert.
     */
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
    public void createIdpGroupMapperTable() {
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

    /**
     * The query runs only when no index of exactly that name exists in any schema. indexName is
     * compared as passed, without lowercasing, so a mixed-case name does not match the folded name
     * stored for an unquoted identifier.
     */
    @Override
    public void createIndex(String indexName, String query) {
        try (Connection connection = getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(CHECK_PG_INDEX_QUERY)) {
                pstmt.setString(1, indexName);
                try (ResultSet rs = pstmt.executeQuery()) {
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

    /**
     * No statements are run for this hook.
     */
    @Override
    public void createAppLogMyPatternTable() {
    }

    /**
     * No statements are run for this hook.
     */
    @Override
    public void alterYCIncidentsInfoTableSummaryColumn() throws SQLException {

    }

    /**
     * No statements are run for this hook.
     */
    @Override
    public void alterYcApplogMyPatternTable() throws SQLException {

    }

    /**
     * No statements are run for this hook.
     */
    @Override
    public void updateOrg() {
    }

    @Override
    public void createConversationsTable() {
        // HandLed with ddl files
    }

    @Override
    public void createMessagesTable() {
        // HandLed with ddl files
    }

    @Override
    public void createDocumentTable() {
        // HandLed with ddl files
    }

    @Override
    public void ybConversationsTableUpdates() {
        // HandLed with ddl files
    }

    @Override
    public void ybMessagesTableUpdates() {
        // HandLed with ddl files
    }

    @Override
    public void updateYbDocumentTable() {
        // HandLed with ddl files
    }

    @Override
    public void createYbMessageReportMetaDataTable() {
        // HandLed with ddl files
    }

    @Override
    public void ybMessagesTableUpdatesForRCA() {
        // HandLed with ddl files
    }

    @Override
    public void createLLMUsageTable() throws SQLException {
        // HandLed with ddl files
    }

    @Override
    public void createLLMUsageIndex() throws SQLException {
        // HandLed with ddl files
    }
}
