/*
 * Guards one scheduled run with a one-row table lock. tryAcquireLock first deletes a lock row
 * older than five minutes, then inserts row 1 stamped with this host's name, and reports success
 * only when that insert added a row. releaseLock deletes the row only when it carries the same
 * host-derived owner string, so it belongs after a successful tryAcquireLock.
 */
package com.renvalor.framework.fm.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DistributedLockDAO {

	private static final Logger s_logger = LogManager.getLogger(DistributedLockDAO.class);
	
    /**
     * With id fixed at 1 and INSERT IGNORE, an insert while a row with that id already exists is
     * skipped rather than raising an error, provided id is a unique key, and the skip shows up as
     * zero affected rows.
     */
    public static final String INSERT_LOCK_QUERY = "INSERT IGNORE INTO distributed_lock (id, lock_name, locked_by, locked_at) VALUES (1, \"FM\", ?, NOW())";
    public static final String RELEASE_LOCK_QUERY = "DELETE FROM distributed_lock WHERE id = 1 AND locked_by = ?";
    // A lock is taken at each 10-minute run: one older than 5 minutes is the one of a past run.
    public static final String DELETE_STALE_LOCK_QUERY = "DELETE FROM distributed_lock WHERE id = 1 AND locked_at < NOW() - INTERVAL 5 MINUTE";

    public static boolean tryAcquireLock() {
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stale = conn.prepareStatement(DELETE_STALE_LOCK_QUERY);
             PreparedStatement statement = conn.prepareStatement(INSERT_LOCK_QUERY)) {
            // The stale delete must come before the insert; otherwise a row left behind without a
            // release would make every later attempt see zero rows.
            stale.executeUpdate();
            statement.setString(1, "JVM-" + InetAddress.getLocalHost().getHostName());
            
            int affectedRows = statement.executeUpdate();
            s_logger.info("affectedRows" + affectedRows);
            return affectedRows > 0;
        } catch (SQLException | UnknownHostException e) {
        	s_logger.info("Failed to insert lock query in distributed_lock table: " + ExceptionUtil.getDetails(e));
        }
        // Reached only after a SQL or host-name failure, so errors count as not acquiring the
        // lock.
        return false;
    }

    public static void releaseLock() {
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement statement = conn.prepareStatement(RELEASE_LOCK_QUERY)) {
            // The owner string must be built exactly as in tryAcquireLock, or the delete matches
            // no row and the lock stays until the stale delete removes it.
            statement.setString(1, "JVM-" + InetAddress.getLocalHost().getHostName());
            statement.executeUpdate();
        } catch (SQLException | UnknownHostException e) {
        	s_logger.info("Failed to release lock from distributed_lock table: " + ExceptionUtil.getDetails(e));
        }
    }
}
