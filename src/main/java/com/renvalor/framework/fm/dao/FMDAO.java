/*
 * Records the outcome of one email send as a new fm row holding the user id, the content, a SENT
 * or FAILED status and the database's current time. Insert failures are logged and swallowed, so
 * the caller gets no signal that the row was not written.
 */
package com.renvalor.framework.fm.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FMDAO {
	
	private static final Logger s_logger = LogManager.getLogger(FMDAO.class);
	
	public static final String INSERT_FM = "INSERT INTO fm (user_id, email_content, status, last_updated) VALUES (?, ?, ?, NOW())";	
	public static final String STATUS_SENT = "SENT";
	public static final String STATUS_FAILED = "FAILED";
	
	public void logEmailStatus( int userId, String emailContent, boolean emailSent ) {
		// The boolean maps to one of the two status constants, so no other status value is
		// written.
		final String status = emailSent ? STATUS_SENT : STATUS_FAILED;
		
		try ( Connection conn = JDBCConnector.getConnection();
			  PreparedStatement stmt = conn.prepareStatement( INSERT_FM ) ) {
			stmt.setInt(1, userId);
			stmt.setString(2, emailContent);
			stmt.setString(3, status);
			
			stmt.executeUpdate();
		} catch ( SQLException e ) {
			s_logger.info("Failed to insert in to fm table: " + ExceptionUtil.getDetails(e));
		}
	}
	
}
