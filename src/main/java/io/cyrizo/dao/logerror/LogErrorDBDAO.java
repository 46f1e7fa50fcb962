/*
 * Stores log error matches in the ycc_log_error table through JDBC, taking one connection from
 * JDBCConnector per call. insertIfNotExist first counts rows equal on all six fields and calls
 * insert only when that count is zero, so it never adds a second row identical on those fields.
 * selectCount counts one pattern's matches for an org, app and log file within a time window, and
 * delete empties the table. Except for insert, which throws IllegalStateException, every method
 * logs its failures and carries on, and the count methods then return 0.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.mypattern.MyPatternDBDAO;
import com.renvalor.ycrash.entity.applog.LogError;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public class LogErrorDBDAO implements LogErrorDAO {

    public static final org.apache.logging.log4j.Logger s_logger = org.apache.logging.log4j.LogManager.getLogger(MyPatternDBDAO.class);

    // Column names
    public static final String ORG = "org_name";
    public static final String APP = "app_name";
    public static final String LOG_FILE = "log_file";
    public static final String MATCH_PATTERN = "match_pattern";
    public static final String RAW_LOG_LINE = "raw_log_line";
    public static final String OCCURED_AT = "occurence_at";
    public static final String TIME_STAMP = "last_updated";

    // Table name
    public static final String YCC_LOG_ERROR = "ycc_log_error";

    // SQL Queries
    private static String INSERT_YCC_LOG_ERROR_SQL = "INSERT INTO " + YCC_LOG_ERROR + " (" + ORG + ", " + APP + ", " + LOG_FILE + ", " + MATCH_PATTERN + ", " + RAW_LOG_LINE + "," + OCCURED_AT + ", " + TIME_STAMP + ") VALUES (?, ?, ?, ?, ?, ?, now())";
    /**
     * Matches on every stored field, including the raw line and the exact occurrence time. Two
     * hits on the same line at different times therefore count as different records.
     */
    private static final String LOG_ERROR_EXISTS_SQL =
            "SELECT COUNT(*) FROM " + YCC_LOG_ERROR + " WHERE " +
                    ORG + " = ? AND " +
                    APP + " = ? AND " +
                    LOG_FILE + " = ? AND " +
                    MATCH_PATTERN + " = ? AND " +
                    RAW_LOG_LINE + " = ? AND " +
                    OCCURED_AT + " = ?";

    /**
     * The six parameters fill the columns in order, and last_updated comes from the database's
     * now(). It returns the affected row count, normally 1. Any failure is logged and rethrown as
     * IllegalStateException.
     */
    public int insert( String org, String app, String logFile, String matchPattern, String rawlogLine, Timestamp timestamp) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_YCC_LOG_ERROR_SQL)) {
            statement.setString(1, org);
            statement.setString(2, app);
            statement.setString(3, logFile);
            statement.setString(4, matchPattern);
            statement.setString(5, rawlogLine);
            statement.setTimestamp(6, timestamp);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to insert ycc_log_error data. : " + org + ", because of: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the " + YCC_LOG_ERROR + " data");
        }
    }

    /**
     * The existence check and the insert run on separate connections. Failures are swallowed here,
     * including the IllegalStateException thrown by insert and the NullPointerException that
     * Timestamp.valueOf raises on a null occurrence time.
     */
    @Override
    public void insertIfNotExist(LogError logError) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(LOG_ERROR_EXISTS_SQL)) {
            statement.setString(1, logError.getOrg());
            statement.setString(2, logError.getApp());
            statement.setString(3, logError.getLogFile());
            statement.setString(4, logError.getMatchPattern());
            statement.setString(5, logError.getRawLogLine());
            statement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                int count = resultSet.getInt(1);
                // A zero count means no identical row exists yet, so the record is written with
                // its own occurrence time.
                if (count == 0) {
                    Timestamp timeStamp = Timestamp.valueOf(logError.getOccurredAt());
                    insert(logError.getOrg(), logError.getApp(), logError.getLogFile(), logError.getMatchPattern(), logError.getRawLogLine(), timeStamp);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to check existence of data in " + YCC_LOG_ERROR + " table: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Unlike the existence check, this query does not filter on raw_log_line, so every line
     * matched by the pattern is counted. BETWEEN includes both ends.
     */
    private static String SELECT_COUNT_SQL = "SELECT COUNT(*) FROM " + YCC_LOG_ERROR +
            " WHERE " +
            ORG + " = ? AND " +
            APP + " = ? AND " +
            LOG_FILE + " = ? AND " +
            MATCH_PATTERN + " = ? AND " +
            OCCURED_AT + " BETWEEN ? AND ?";

    /**
     * For example, a window from 10:00 to 10:05 counts rows that occurred at exactly 10:00 or
     * 10:05. A start later than the end matches nothing and yields 0. The result is also 0 when
     * the query fails, so callers cannot tell an error from an empty window.
     */
    @Override
    public int selectCount(String org, String app, String logFile, String matchPattern, LocalDateTime startTime, LocalDateTime endTime) {
        int count = 0;
        try (Connection connection = JDBCConnector.getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_COUNT_SQL)) {
            statement.setString(1, org);
            statement.setString(2, app);
            statement.setString(3, logFile);
            statement.setString(4, matchPattern);
            statement.setTimestamp(5, Timestamp.valueOf(startTime));
            statement.setTimestamp(6, Timestamp.valueOf(endTime));
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve count from " + YCC_LOG_ERROR + " table: " + ExceptionUtil.getDetails(e));
        }
        return count;
    }

    /**
     * With no WHERE clause, this removes every row for every org, app and log file.
     */
    public static final String DELETE_ALL_SQL = "DELETE FROM " + YCC_LOG_ERROR;

    @Override
    public void delete() {
        try (Connection connection = JDBCConnector.getConnection();
             PreparedStatement statement = connection.prepareStatement(DELETE_ALL_SQL)) {
            statement.executeUpdate();
            s_logger.info("All records deleted from log_error table.");
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from " + YCC_LOG_ERROR + " table: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Counts all rows in the table, regardless of org, app or pattern. It is not part of
     * LogErrorDAO and returns 0 on failure.
     */
    public int getLogErrorCount() {
        String rowCountQuery = "SELECT COUNT(*) FROM " + YCC_LOG_ERROR;
        int rowCount = 0;

        try (Connection connection = JDBCConnector.getConnection();
             PreparedStatement statement = connection.prepareStatement(rowCountQuery);
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                rowCount = resultSet.getInt(1);
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve row count from log_error table: " + ExceptionUtil.getDetails(e));
        }

        return rowCount;
    }
}
