package com.renvalor.diamondgc.dao;

import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to the gc_report table, one row per analysed GC log.
 */
public class GCReportDAO {

	private static final Logger s_logger = LogManager.getLogger(GCReportDAO.class);

	/**
	 * WEB reports flagged is_fm that list problems, uploaded in [start, end), the latest first. The
	 * last placeholder is true for BASIC users and false for the paid ones.
	 */
	private static final String SELECT_FOLLOW_UP_CANDIDATES = "SELECT u.user_id, u.email, u.name, u.fm_subscribe, gc.o_file_name, gc.problems "
			+ "FROM user u JOIN gc_report gc ON u.user_id = gc.user_id WHERE gc.uploaded_date >= ? AND gc.uploaded_date < ? "
			+ "AND gc.report_type = 'WEB' AND gc.is_fm = TRUE AND gc.problems != '' AND (u.user_type = 'BASIC') = ? "
			+ "ORDER BY gc.uploaded_date DESC";

	private static final String COUNT_ACTIVE_BY_TYPE = "SELECT COUNT(*) FROM gc_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE";

	/**
	 * The caller picks the window from the sequence's delay, so the query does not name the
	 * sequence. Failures are logged and give the reports read so far.
	 */
	public List<UserReportDetail> getUserReports(FMEmailSequence sequence, UserType userType, LocalDateTime startDate, LocalDateTime endDate) {
		List<UserReportDetail> reports = new ArrayList<UserReportDetail>();
		try (Connection conn = JDBCConnector.getConnection(); PreparedStatement stmt = conn.prepareStatement(SELECT_FOLLOW_UP_CANDIDATES)) {
			stmt.setTimestamp(1, Timestamp.valueOf(startDate));
			stmt.setTimestamp(2, Timestamp.valueOf(endDate));
			stmt.setBoolean(3, UserType.BASIC == userType);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					UserReportDetail report = new UserReportDetail(rs.getInt("user_id"), rs.getString("email"),
							rs.getString("name"), rs.getString("o_file_name"), rs.getString("problems"));
					report.setFmSubscribe(rs.getBoolean("fm_subscribe"));
					reports.add(report);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select follow-up candidates from GC report: " + ExceptionUtil.getDetails(e));
		}
		return reports;
	}

	/**
	 * The user's reports of the type that are not deleted. Failures are thrown to the caller.
	 */
	public int getAllReportsByTypeActiveCount(int userId, String reportType) throws SQLException {
		try (Connection conn = JDBCConnector.getConnection(); PreparedStatement stmt = conn.prepareStatement(COUNT_ACTIVE_BY_TYPE)) {
			stmt.setInt(1, userId);
			stmt.setString(2, reportType);
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
