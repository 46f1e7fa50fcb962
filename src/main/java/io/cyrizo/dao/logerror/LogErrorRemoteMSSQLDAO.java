/*
 * Stores, checks and counts matched log-error records in a log_error table through a connection
 * from MSSQLDBCreater, which each public method opens and closes itself. insertIfNotExist asks
 * exists, on the same connection, whether an identical row is already present and inserts only if
 * not. selectCount counts one org, app, file and pattern's rows in a time window, and delete
 * empties the table. Every public method catches any exception, logs it and returns normally, so
 * callers never see a failure.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.framework.db.MSSQLDBCreater;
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

public class LogErrorRemoteMSSQLDAO implements LogErrorDAO {
    private static final Logger s_logger = LogManager.getLogger(LogErrorRemoteMSSQLDAO.class);

    /**
     * Column order here fixes parameter indexes 1 to 6 in insertIfNotExist, so adding or
     * reordering a column means changing every matching setX call.
     */
    String INSERT_SQL = "INSERT INTO log_error (org, app, log_file, match_pattern, raw_log_line, occurred_at) VALUES (?, ?, ?, ?, ?, ?)";

    @Override
    public void insertIfNotExist(LogError logError) {
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection()) {
            // A failure inside exists is logged there and reported as false, so control still
            // reaches the insert below.
            if(!exists (connection, logError))
            {
                try (PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
                    statement.setString(1, logError.getOrg());
                    statement.setString(2, logError.getApp());
                    statement.setString(3, logError.getLogFile());
                    statement.setString(4, logError.getMatchPattern());
                    statement.setString(5, logError.getRawLogLine());
                    // Timestamp.valueOf throws NullPointerException for a null occurredAt; the
                    // catch below logs it and the record is not stored.
                    statement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));
                    statement.executeUpdate();
                }
            }
        } catch (Exception exception) {
            s_logger.error("Failed in insertIfNotExist(): " + ExceptionUtil.getDetails(exception));
        }
    }

    /**
     * The duplicate check compares all six inserted columns exactly, so records differing only in
     * raw_log_line or a fraction of a second are both kept.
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
                    // Any count above zero, not just one, means the record is present.
                    return resultSet.getInt(1) > 0;
                }
            }
        }catch (Exception exception) {
            s_logger.error("Failed in exists(): " + ExceptionUtil.getDetails(exception));
        }
        // Reached when the query throws, so the caller treats the record as new.
        return false;
    }

    /**
     * Static, so changing it turns the info log in selectCount on or off for every instance at
     * once.
     */
    public static boolean TURN_ON_LOGS = Boolean.TRUE;
    /**
     * BETWEEN includes both ends: with start 10:00 and end 10:05, rows at exactly 10:00 and at
     * 10:05 are both counted.
     */
    public static final String SELECT_COUNT_SQL = "SELECT COUNT(*) FROM log_error WHERE org = ? AND app = ? AND log_file = ? AND match_pattern = ? AND occurred_at BETWEEN ? AND ?";

    @Override
    public int selectCount(String org, String app, String logFile, String matchPattern, LocalDateTime startTime, LocalDateTime endTime) {
        // Stays 0 if the query fails, so a failed lookup and an empty window return the same
        // value.
        int count = 0;

        try (Connection connection = MSSQLDBCreater.getInstance().getConnection()) {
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
     * No WHERE clause, so delete removes rows for every org and app.
     */
    public static final String DELETE_ALL_SQL = "DELETE FROM log_error";

    @Override
    public void delete() {
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(DELETE_ALL_SQL)) {
                statement.executeUpdate();
                s_logger.info("All records deleted from log_error table.");
            }
        } catch (Exception exception) {
            s_logger.error("Failed to delete all records from log_error table: " + ExceptionUtil.getDetails(exception));
        }
    }
}
