/*
 * Keeps log-error records in a log_error table reached through H2DBCreator, taking a fresh
 * connection per call and closing it at the end of the call. Storing a record is a two-step
 * exchange on one connection: a COUNT query over all six fields, then an insert only when that
 * count is zero. Counting filters on org, app, file and pattern plus an inclusive time range, and
 * delete clears every row. Exceptions are logged and swallowed in each method, so results fall
 * back to defaults instead of propagating.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.framework.db.H2DBCreator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.applog.LogError;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogErrorResidentDBDAO implements LogErrorDAO {
    private static final Logger s_logger = LogManager.getLogger(LogErrorResidentDBDAO.class);

    /**
     * Placeholder positions follow this column list; the setX calls in insertIfNotExist must stay
     * in the same order.
     */
    String INSERT_SQL = "INSERT INTO log_error (org, app, log_file, match_pattern, raw_log_line, occurred_at) VALUES (?, ?, ?, ?, ?, ?)";

    @Override
    public void insertIfNotExist(LogError logError) {
        try (Connection connection = H2DBCreator.getInstance().getConnection()) {
            // exists swallows its own errors and answers false, so a failed check still leads to
            // an insert attempt.
            if(!exists (connection, logError))
            {
                try (PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
                    statement.setString(1, logError.getOrg());
                    statement.setString(2, logError.getApp());
                    statement.setString(3, logError.getLogFile());
                    statement.setString(4, logError.getMatchPattern());
                    statement.setString(5, logError.getRawLogLine());
                    // A null occurredAt makes Timestamp.valueOf throw NullPointerException, which
                    // the outer catch logs, so nothing is written.
                    statement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));
                    statement.executeUpdate();
                }
            }
        } catch (Exception exception) {
            s_logger.error("Failed in insertIfNotExist(): " + ExceptionUtil.getDetails(exception));
        }
    }

    /**
     * A row counts as a duplicate only when org, app, file, pattern, raw line and timestamp all
     * match; a change in any one field gives a new row.
     */
    String LOG_ERROR_EXISTS_SQL = "SELECT COUNT(*) FROM log_error WHERE org = ? AND app = ? AND log_file = ? AND match_pattern = ? AND raw_log_line = ? AND occurred_at = ?";
    private boolean exists(Connection connection, LogError logError) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(LOG_ERROR_EXISTS_SQL)) {
            statement.setString(1, logError.getOrg());
            statement.setString(2, logError.getApp());
            statement.setString(3, logError.getLogFile());
            statement.setString(4, logError.getMatchPattern());
            statement.setString(5, logError.getRawLogLine());
            statement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // COUNT(*) always returns a single row, and any positive value reports the
                    // record as already stored.
                    return resultSet.getInt(1) > 0;
                }
            }
        }catch (Exception exception) {
            s_logger.error("Failed in exists(): " + ExceptionUtil.getDetails(exception));
        }
        // Returned both when the query throws and, in principle, when no row comes back.
        return false;
    }

    /**
     * Shared by all instances because it is static; setting it false silences the per-query info
     * line below.
     */
    public static boolean TURN_ON_LOGS = Boolean.TRUE;
    /**
     * Both bounds are inclusive: a window of 09:00 to 09:30 matches a row at 09:30 exactly.
     */
    public static final String SELECT_COUNT_SQL = "SELECT COUNT(*) FROM log_error WHERE org = ? AND app = ? AND log_file = ? AND match_pattern = ? AND occurred_at BETWEEN ? AND ?";

    @Override
    public int selectCount(String org, String app, String logFile, String matchPattern, LocalDateTime startTime, LocalDateTime endTime) {
        // Returned unchanged on any exception, so 0 can mean either no matching rows or a failed
        // query.
        int count = 0;

        try (Connection connection = H2DBCreator.getInstance().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_COUNT_SQL)) {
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

                if (TURN_ON_LOGS) {
                    s_logger.info("org:" + org + ", app: " + app + ", logFile: " + logFile + ", matchPattern: " + matchPattern +
                            ", startTime: " + startTime +
                            ", endTime: " + endTime + ". Selected Records: " + count);
                }
            }
        } catch (Exception exception) {
            s_logger.error("Failed to retrieve count from log_error table: " + ExceptionUtil.getDetails(exception));
        }
        return count;
    }

    /**
     * Unfiltered: empties the whole table for all orgs and apps.
     */
    public static final String DELETE_ALL_SQL = "DELETE FROM log_error";

    @Override
    public void delete() {
        try (Connection connection = H2DBCreator.getInstance().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(DELETE_ALL_SQL)) {
                statement.executeUpdate();
                s_logger.info("All records deleted from log_error table.");
            }
        } catch (Exception exception) {
            s_logger.error("Failed to delete all records from log_error table: " + ExceptionUtil.getDetails(exception));
        }
    }
}
